/*
 * Two Boolean flows, one for location status and one for network status, for callers to collect.
 */
package ru.privavel.shieldsky.domain.repository

import kotlinx.coroutines.flow.Flow

interface DeviceStatusRepository {
    fun observeLocationStatus(): Flow<Boolean>
    fun observeNetworkStatus(): Flow<Boolean>
}
