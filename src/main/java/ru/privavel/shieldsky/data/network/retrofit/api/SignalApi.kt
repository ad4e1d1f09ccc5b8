/*
 * Declares a suspending POST to send-signal that takes the X-Signature header value from the
 * caller and sends the signal as the JSON body.
 */
package ru.privavel.shieldsky.data.network.retrofit.api

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

import ru.privavel.shieldsky.data.network.dto.SignalRequest
import ru.privavel.shieldsky.data.network.dto.SignalResponse

interface SignalApi {

    @POST("send-signal")
    suspend fun sendSignal(
        @Header("X-Signature") signature: String,
        @Body signal: SignalRequest
    ): SignalResponse

}
