/*
 * Exposes whether the network and location are available as Boolean flows, passing each call
 * straight to DeviceStatusRepository without changing it.
 */
package ru.privavel.shieldsky.domain

import kotlinx.coroutines.flow.Flow

import ru.privavel.shieldsky.domain.repository.DeviceStatusRepository

class InfoUseCase(
    private val deviceRepo: DeviceStatusRepository
) {

    suspend fun observeNetworkStatus(): Flow<Boolean> {
        return deviceRepo.observeNetworkStatus()
    }

    suspend fun observeLocationStatus(): Flow<Boolean> {
        return deviceRepo.observeLocationStatus()
    }

}
