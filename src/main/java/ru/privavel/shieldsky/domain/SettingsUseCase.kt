/*
 * A thin wrapper over SettingsRepository that reads the stored settings as SettDom, saves a
 * latitude and longitude pair, and fetches the current location.
 */
package ru.privavel.shieldsky.domain

import ru.privavel.shieldsky.domain.dto.SettDom
import ru.privavel.shieldsky.domain.repository.SettingsRepository

class SettingsUseCase(
    private val settingsRepository: SettingsRepository,
) {

    suspend fun grabSett(): SettDom {

        return settingsRepository.grabSetts()

    }

    suspend fun setCords(lat: Double, lon: Double) {

        settingsRepository.setCords(lat, lon)

    }

    /**
     * Returns null when the repository has no location to give.
     */
    suspend fun curLoc(): Pair<Double, Double>? {

        return settingsRepository.curLoc()

    }

}
