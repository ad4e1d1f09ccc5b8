/*
 * Suspending settings access: grabSetts returns a SettDom, setCords takes coordinates, and curLoc
 * may return null, so callers must handle that case.
 */
package ru.privavel.shieldsky.domain.repository

import ru.privavel.shieldsky.domain.dto.SettDom

interface SettingsRepository {
    suspend fun grabSetts(): SettDom
    suspend fun setCords(lat: Double, lon: Double)
    suspend fun curLoc(): Pair<Double, Double>?
}
