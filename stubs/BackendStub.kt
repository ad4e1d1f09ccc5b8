/*
 * Stand-in for the app's backend (the real server is not to be had here), on OkHttp's MockWebServer at
 * 127.0.0.1 on a free port, started in-process by the tests and by the start:
 *  - POST user-register {uuid, pubKey}: keeps the key for that uuid;
 *  - POST send-signal, X-Signature over the exact body, checked with the uuid's key (Keys.SIGNATURE_ALGORITHM);
 *    a good signal goes to every other active client of /ws as {dist, dur, dir};
 *  - WebSocket /ws: {"action":"ACTIVE", uuid, latitude, longitude} marks a client active at that point.
 * Answers {"code":200}, or 400 for a malformed body and 403 for an unknown uuid or a bad signature.
 */
package ru.privavel.shieldsky.stubs

import java.net.InetAddress
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import ru.privavel.shieldsky.data.crypto.Keys

object BackendStub {

    /** Travel speed behind "dur", km/h. */
    const val SPEED_KMH = 60.0

    class Client(val uuid: String, val lat: Double, val lon: Double)

    private val keys = ConcurrentHashMap<String, PublicKey>()
    val active = ConcurrentHashMap<WebSocket, Client>()

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = JSONObject(text)
            if (json.optString("action") == "ACTIVE") {
                active[webSocket] = Client(json.getString("uuid"), json.getDouble("latitude"), json.getDouble("longitude"))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            active.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            active.remove(webSocket)
        }
    }

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/user-register" -> register(request.body.readUtf8())
                "/send-signal" -> signal(request.getHeader("X-Signature"), request.body.readUtf8())
                "/ws" -> MockResponse().withWebSocketUpgrade(listener)
                else -> MockResponse().setResponseCode(404)
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Starts the stub once and points the app's server setting at it. */
    fun start() {
        System.setProperty("shieldsky.server", "127.0.0.1:${server.port}")
    }

    private fun answer(code: Int) = MockResponse().setBody("""{"code":$code}""")

    private fun register(body: String): MockResponse {
        val json = JSONObject(body)
        val uuid = json.optString("uuid")
        if (uuid.isEmpty()) return answer(400)
        keys[uuid] = try {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(json.getString("pubKey"))))
        } catch (e: Exception) {
            return answer(400)
        }
        return answer(200)
    }

    private fun signal(signature: String?, body: String): MockResponse {
        val json = JSONObject(body)
        val uuid = json.getString("uuid")
        val valid = try {
            Signature.getInstance(Keys.SIGNATURE_ALGORITHM).run {
                initVerify(keys[uuid] ?: return answer(403))
                update(body.toByteArray())
                verify(Base64.getDecoder().decode(signature))
            }
        } catch (e: Exception) {
            false
        }
        if (!valid) return answer(403)
        val lat = json.getDouble("lat")
        val lon = json.getDouble("lon")
        active.forEach { (socket, client) -> if (client.uuid != uuid) socket.send(event(client, lat, lon)) }
        return answer(200)
    }

    // Distance, travel time and direction from the receiver towards the sender
    private fun event(to: Client, lat: Double, lon: Double): String {
        val f1 = Math.toRadians(to.lat)
        val f2 = Math.toRadians(lat)
        val dl = Math.toRadians(lon - to.lon)
        val a = sin((f2 - f1) / 2).let { it * it } + cos(f1) * cos(f2) * sin(dl / 2).let { it * it }
        val km = 2 * 6371.0 * asin(sqrt(a))
        val bearing = (Math.toDegrees(atan2(sin(dl) * cos(f2), cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl))) + 360) % 360
        val dir = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[((bearing + 22.5) / 45).toInt() % 8]
        return JSONObject().put("dist", km.roundToInt()).put("dur", (km / SPEED_KMH * 60).roundToLong()).put("dir", dir).toString()
    }

}
