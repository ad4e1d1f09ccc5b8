/*
 * Exposes a single suspending check of whether the internet is available.
 */
package ru.privavel.shieldsky.domain.repository

interface NetworkRepository {
    suspend fun isInternetAvailable(): Boolean
}
