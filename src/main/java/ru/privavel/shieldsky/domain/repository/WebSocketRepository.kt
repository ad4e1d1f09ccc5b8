/*
 * connectAndObserve takes a uuid and lat/lon and yields a Flow of ServerEventDom, such as
 * Connected or Signal; disconnect is a separate, non-suspending call.
 */
package ru.privavel.shieldsky.domain.repository

import kotlinx.coroutines.flow.Flow
import ru.privavel.shieldsky.domain.dto.ServerEventDom

interface WebSocketRepository {
    fun connectAndObserve(uuid: String, lat: Double, lon: Double): Flow<ServerEventDom>
    fun disconnect()
}
