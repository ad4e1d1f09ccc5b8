/*
 * Keeps a WebSocket to the server's /ws path open for one user. start opens the socket and, once
 * it is open, calls onConnected and then sends an ACTIVE message with the uuid and coordinates;
 * each text frame from the server goes to onMessage. A failure schedules a fresh start after five
 * seconds, and stop cancels any pending retry and closes the socket.
 */
package ru.privavel.shieldsky.data.network.websocket

import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import ru.privavel.shieldsky.data.network.retrofit.SERVER_ADDRESS

class WebSocketClient {

    /**
     * OkHttp pings every 30 seconds, so a dead connection surfaces as onFailure and leads to a
     * retry.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()

    private var webSocket: WebSocket? = null

    /**
     * SupervisorJob keeps one failed retry coroutine from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var reconnectJob: Job? = null

    fun start(uuid: String, lat: Double, lon: Double, onConnected: () -> Unit, onMessage: (String) -> Unit
    ) {

        val request = Request.Builder().url("ws://$SERVER_ADDRESS/ws").build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {

                Log.d("WS", "Соединение открыто! Отправляем стартовые данные...")

                onConnected()

                val initJson = """
                    {
                        "action": "ACTIVE",
                        "uuid": "$uuid",
                        "latitude": $lat,
                        "longitude": $lon
                    }
                """.trimIndent()

                webSocket.send(initJson)

            }

            override fun onMessage(webSocket: WebSocket, text: String) {

                Log.d("WS", "Пришло от сервера: $text")

                onMessage(text)

            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {

                Log.e("WS", "Ошибка связи: ${t.message}")

                // Retries with the same uuid, coordinates and callbacks, so onConnected runs again
                // after every successful reconnect.
                reconnect(uuid, lat, lon, onConnected, onMessage)

            }

            // A close from the server does not lead to a reconnect; only onFailure does.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {

                Log.d("WS", "Соединение закрыто сервером")

            }

        })

    }

    // Retries the connection after a 5 second pause, unless stop is called first
    private fun reconnect(uuid: String, lat: Double, lon: Double, onConnected: () -> Unit, onMessage: (String) -> Unit) {

        reconnectJob = scope.launch {

            delay(5000)

            start(uuid, lat, lon, onConnected, onMessage)

        }

    }

    fun stop() {

        // Cancelling first keeps a pending delayed retry from opening a new socket.
        reconnectJob?.cancel()

        webSocket?.close(1000, "App closed")

    }

}
