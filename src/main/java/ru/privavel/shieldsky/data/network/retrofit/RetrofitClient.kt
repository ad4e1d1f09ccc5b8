/*
 * Builds one shared Retrofit instance over plain HTTP to SERVER_ADDRESS, with Gson converting
 * bodies, and exposes the user and signal API proxies created from it.
 */
package ru.privavel.shieldsky.data.network.retrofit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.privavel.shieldsky.data.network.retrofit.api.SignalApi
import ru.privavel.shieldsky.data.network.retrofit.api.UserApi

// Адрес сервера (хост:порт), общий для HTTP и WebSocket; системное свойство shieldsky.server его заменяет
val SERVER_ADDRESS: String = System.getProperty("shieldsky.server", "192.168.1.67:9140")

object RetrofitClient {

    private val retrofit = Retrofit.Builder()
        .baseUrl("http://$SERVER_ADDRESS/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val userApi: UserApi = retrofit.create(UserApi::class.java)
    val signalApi: SignalApi = retrofit.create(SignalApi::class.java)

}
