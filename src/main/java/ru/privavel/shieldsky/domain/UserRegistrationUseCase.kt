/*
 * Registers the user only when needed: an already registered user gets success at once, otherwise
 * internet access is checked before UserRepository does the registration.
 */
package ru.privavel.shieldsky.domain

import android.util.Log

import ru.privavel.shieldsky.domain.repository.NetworkRepository
import ru.privavel.shieldsky.domain.repository.UserRepository

class UserRegistrationUseCase(
    private val userRepository: UserRepository,
    private val networkRepository: NetworkRepository
) {

    suspend fun checkRegister(): Boolean {
        return userRepository.isRegistered()
    }

    suspend fun checkInternet(): Boolean {
        return networkRepository.isInternetAvailable()
    }

    suspend fun registerUser(): Result<Unit> {
        if (checkRegister()) {
            return Result.success(Unit)
        }
        // Checked after the registration status, so an offline user who is already registered
        // still gets success.
        if (!checkInternet()) {
            Log.d("Reg", "No avalible internet connection")
            // The Russian message says the user could not be registered because there is no
            // internet.
            return Result.failure(Exception("Не удалось зарегистрировать пользователя, нету интернета"))
        }
        return userRepository.registerUser()
    }
}
