/*
 * Plain holder for a uuid and lat/lon values; it compares by reference, not by value.
 */
package ru.privavel.shieldsky.domain.dto

class SettDom(
    val uuid: String,
    val lat: Double,
    val lon: Double
)
