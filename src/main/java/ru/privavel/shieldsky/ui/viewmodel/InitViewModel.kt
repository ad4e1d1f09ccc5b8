/*
 * Runs user registration when initUser is called and publishes the outcome through a read-only
 * state flow that starts at Loading.
 */
package ru.privavel.shieldsky.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.privavel.shieldsky.domain.UserRegistrationUseCase

class InitViewModel(
    private val registrationUseCase: UserRegistrationUseCase,
) : ViewModel() {
    /**
     * Stays Loading until initUser's coroutine finishes, and only this class writes to it.
     */
    private val _state = MutableStateFlow<InitState>(InitState.Loading)
    val state = _state.asStateFlow()

    fun initUser() {
        viewModelScope.launch {
            // Reset to Loading so that a repeated call shows progress again.
            _state.value = InitState.Loading

            registrationUseCase.registerUser()
                .onSuccess {
                    Log.d("Reg", "Пользователь зарегистрирован")
                    _state.value = InitState.Success
                }.onFailure { error ->
                    Log.d("Reg", "Не удалось зарегистрировать пользователя ${error.message}")
                    // A failure without a message still produces non-null error text.
                    _state.value = InitState.Error(error.message ?: "Неизвестная ошибка")
                }
        }
    }
}
