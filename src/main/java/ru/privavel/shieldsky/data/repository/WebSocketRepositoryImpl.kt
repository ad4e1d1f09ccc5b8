/*
 * Turns WebSocketClient callbacks into a Flow of ServerEventDom events. Each collection of
 * connectAndObserve starts the client with the given uuid and coordinates. It emits Connected when
 * the client reports a connection and a Signal for each message that parses. It stops the client
 * when collection ends. disconnect stops the same client directly, outside any flow.
 */
package ru.privavel.shieldsky.data.repository

import android.util.Log

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import org.json.JSONObject

import ru.privavel.shieldsky.data.network.websocket.WebSocketClient
import ru.privavel.shieldsky.domain.dto.ServerEventDom
import ru.privavel.shieldsky.domain.repository.WebSocketRepository

class WebSocketRepositoryImpl(
    private val webSocketClient: WebSocketClient,
) : WebSocketRepository {

    override fun connectAndObserve(uuid: String, lat: Double, lon: Double): Flow<ServerEventDom> = callbackFlow {

        // callbackFlow позволяет нам перекинуть колбэки клиента в стандартный Kotlin Flow. trySend - это безопасная отправка сообщения в поток.

        webSocketClient.start(
            uuid = uuid,
            lat = lat,
            lon = lon,
            onConnected = {
                trySend(ServerEventDom.Connected)
            },
            onMessage = { jsonString ->
                try {
                    // A message that is not JSON, or lacks dist, dur or dir, throws here and is
                    // only logged, so the flow keeps running.
                    val json = JSONObject(jsonString)

                    val dist: Int = json.getInt("dist")
                    val dur: Long = json.getLong("dur")
                    val dir: String = json.getString("dir")

                    trySend(ServerEventDom.Signal(dist = dist, dur = dur, dir = dir))
                } catch (e: Exception) {
                    // Если сервер прислал битый JSON
                    Log.e("WS", "Не удалось распарсить JSON: ${e.message}")
                }
            }
        )

        // Этот блок выполнится, когда поток перестанут слушать
        awaitClose {
            // Говорим WebSocketClient закрыть соединение
            webSocketClient.stop()
        }

    }

    override fun disconnect() {
        webSocketClient.stop()
    }

}
