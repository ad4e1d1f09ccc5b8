/*
 * Declares a suspending POST to user-register that sends the uuid and public key as a JSON body.
 */
package ru.privavel.shieldsky.data.network.retrofit.api

import retrofit2.http.Body
import retrofit2.http.POST

import ru.privavel.shieldsky.data.network.dto.UserRegisterRequest
import ru.privavel.shieldsky.data.network.dto.UserRegisterResponse

interface UserApi {

    @POST("user-register")
    suspend fun registerUser(@Body user: UserRegisterRequest): UserRegisterResponse

}
