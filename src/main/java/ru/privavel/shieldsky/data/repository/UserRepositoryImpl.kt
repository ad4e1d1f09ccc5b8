/*
 * Reads and sets a local "is user registered" flag and registers the user with the server.
 * registerUser sends the stored UUID and the public key from Keys through UserApi. It sets the
 * "is_user_reg" flag that isRegistered reads, and only when the server returns code 200. Every
 * failure is thrown inside runCatching and comes back as a failed Result rather than escaping the
 * call.
 */
package ru.privavel.shieldsky.data.repository

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import ru.privavel.shieldsky.data.crypto.Keys
import ru.privavel.shieldsky.data.datastore.editKeyDataStore
import ru.privavel.shieldsky.data.datastore.searchKeyDataStore
import ru.privavel.shieldsky.data.network.dto.UserRegisterRequest
import ru.privavel.shieldsky.data.network.dto.UserRegisterResponse
import ru.privavel.shieldsky.data.network.retrofit.api.UserApi
import ru.privavel.shieldsky.domain.repository.UserRepository

class UserRepositoryImpl(private val context: Context, private val userApi: UserApi): UserRepository {

    override suspend fun isRegistered(): Boolean {
        val key = booleanPreferencesKey("is_user_reg")
        // A key that was never written gives null, which becomes false, so a fresh install reads
        // as unregistered.
        val isRegOrNot = searchKeyDataStore(context, key) ?: false
        Log.d("reg_key", "$isRegOrNot")

        return isRegOrNot

    }

    override suspend fun registerUser(): Result<Unit> {

        return runCatching {
            // 1. Берем уникальный идентификатор пользователя (UUID)
            val userUUID = searchKeyDataStore(context, stringPreferencesKey("user_uuid")) ?: ""

            // A missing UUID has already become an empty string, so this one check covers both an
            // absent and an empty stored value.
            if (userUUID == "") {
                Log.d("e", "cant found UUID, return")
                throw Exception("Не удалось найти UUID пользователя")
            }

            // 2. Берем открытый ключ из хранилища Keys
            val pubKey = Keys.getPublicKey()

            if (pubKey == null) {
                Log.d("e", "cant found public key, return")
                throw Exception("Не удалось найти ключ безопасности пользователя")
            }

            // 3. Формируем DTO запроса
            val request = UserRegisterRequest(
                uuid = userUUID,
                pubKey = pubKey
            )

            val response: UserRegisterResponse = userApi.registerUser(request)

            // Any other code, for example 500, fails the Result and leaves the flag untouched, so
            // isRegistered keeps returning false.
            if (response.code != 200) {
                throw Exception("Не удалось зарегистрировать пользователя, сервер вернул ошибку: ${response.code}")
            } else {
                // если ответ был ок, то меняем флаг на true
                editKeyDataStore(context, booleanPreferencesKey("is_user_reg"), true)
            }
        }

    }
}
