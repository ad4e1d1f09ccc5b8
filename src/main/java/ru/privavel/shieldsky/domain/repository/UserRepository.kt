/*
 * Suspending registration check plus registerUser, which reports its outcome as Result<Unit>.
 */
package ru.privavel.shieldsky.domain.repository

interface UserRepository {
    suspend fun isRegistered(): Boolean
    suspend fun registerUser(): Result<Unit>
}
