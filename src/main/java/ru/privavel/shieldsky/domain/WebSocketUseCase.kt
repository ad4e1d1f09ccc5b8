/*
 * Opens the server event stream from the stored settings: it reads SettDom once, then passes its
 * uuid and coordinates to WebSocketRepository, which returns a flow of ServerEventDom.
 */
package ru.privavel.shieldsky.domain

import kotlinx.coroutines.flow.Flow

import ru.privavel.shieldsky.domain.dto.ServerEventDom
import ru.privavel.shieldsky.domain.dto.SettDom
import ru.privavel.shieldsky.domain.repository.SettingsRepository
import ru.privavel.shieldsky.domain.repository.WebSocketRepository

class WebSocketUseCase(
    private val webSocketRepository: WebSocketRepository,
    private val settingsRepository: SettingsRepository,
) {

    suspend fun connectSocket(): Flow<ServerEventDom> {

        // Values are taken at call time, so coordinates saved later reach the repository only
        // through another connectSocket call.
        val setts: SettDom = settingsRepository.grabSetts()
        return webSocketRepository.connectAndObserve(setts.uuid, setts.lat, setts.lon)

    }

}
