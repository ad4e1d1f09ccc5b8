/*
 * sendSignal reports its outcome as Result<Unit>; getSignal suspends and returns a SignalDom.
 */
package ru.privavel.shieldsky.domain.repository

import ru.privavel.shieldsky.domain.dto.SignalDom

interface SignalRepository {
    suspend fun sendSignal(): Result<Unit>
    suspend fun getSignal(): SignalDom
}
