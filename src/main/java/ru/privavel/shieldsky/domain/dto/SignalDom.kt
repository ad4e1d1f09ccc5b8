/*
 * Data class with the same fields as SettDom, but instances compare by value.
 */
package ru.privavel.shieldsky.domain.dto

data class SignalDom(
    val uuid: String,
    val lat: Double,
    val lon: Double,
)
