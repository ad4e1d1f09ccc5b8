/*
 * Signal payload; timestamp defaults to epoch milliseconds at the moment the object is built.
 */
package ru.privavel.shieldsky.data.network.dto

import java.time.Instant

data class SignalRequest(
    val uuid: String,
    val lat: Double,
    val lon: Double,
    val timestamp: Long = Instant.now().toEpochMilli()
)
