/*
 * Forwards a send-signal request to SignalRepository and returns its result unchanged.
 */
package ru.privavel.shieldsky.domain

import ru.privavel.shieldsky.domain.repository.SignalRepository

class SendSignalUseCase(
    private val signalRepository: SignalRepository
) {

    suspend fun sendSignal() = signalRepository.sendSignal()

}
