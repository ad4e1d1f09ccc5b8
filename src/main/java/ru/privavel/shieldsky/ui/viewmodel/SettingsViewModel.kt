/*
 * Exposes settings to the UI through a StateFlow. Each public call launches a coroutine in
 * viewModelScope that asks SettingsUseCase for the location or the settings and publishes the
 * result as SettingsState.settVal. Coordinate saves return their Job so that curLoc can wait on
 * them. Failures handled here are only logged and are never put into the state.
 */
package ru.privavel.shieldsky.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.privavel.shieldsky.domain.SettingsUseCase

class SettingsViewModel(
    private val settingsUseCase: SettingsUseCase
) : ViewModel() {
    /**
     * Starts as SettingsState.noth until the first settings read completes.
     */
    private val _state = MutableStateFlow<SettingsState>(SettingsState.noth)
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    /**
     * Запрос и сохранение текущей локации пользователя
     */
    fun curLoc() {
        viewModelScope.launch {
            val cords = settingsUseCase.curLoc()

            // A null result from the use case ends the coroutine without touching the state, so
            // the UI keeps its previous value.
            if (cords == null) {
                Log.e("Settings", "Не удалось определить координаты через GPS")
                return@launch
            }

            // The save is joined so the settings read below hold the new coordinates.
            saveCords(cords.first, cords.second).join()
            _state.value = SettingsState.settVal(settingsUseCase.grabSett())
        }
    }

    /**
     * Запрос настроек
     */
    fun grabSett() {
        viewModelScope.launch {
            val value = settingsUseCase.grabSett()
            _state.value = SettingsState.settVal(value)
        }
    }

    /**
     * Сохранение координат пользователя
     * @param lat координаты широты
     */
    fun saveCords(lat: Double, lon: Double): Job {
        // Returning the Job lets curLoc join it. Exceptions from setCords are caught and logged,
        // so the Job completes normally.
        return viewModelScope.launch {
            try {
                settingsUseCase.setCords(lat, lon)
                Log.d("Settings", "Координаты успешно сохранены: $lat, $lon")
            } catch (e: Exception) {
                Log.e("Settings", "Ошибка сохранения в DataStore", e)
            }
        }
    }

    /**
     * Сохранение координат пользователя с конвертацией строки в Double
     * @param latStr координаты широты
     */
    fun saveCoordinatesFromUI(latStr: String, lonStr: String) {
        val lat = latStr.toDoubleOrNull()
        val lon = lonStr.toDoubleOrNull()

        if (lat != null && lon != null) {
            saveCords(lat, lon)
            Log.d("Settings", "Координаты успешно сохранены: $lat, $lon")
        } else {
            Log.e("Settings", "Неверный формат ввода координат")
        }
    }
}
