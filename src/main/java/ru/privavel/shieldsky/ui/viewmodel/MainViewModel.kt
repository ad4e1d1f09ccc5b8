/*
 * Backs the main screen with four observable states: the send-signal button, events from the
 * server socket, internet status and location status. sendSignal moves the button from
 * BeforeSendSignal through RequestServerSignal to ServerRespondSignal or ErrorServerRespondSignal,
 * with fixed pauses between steps. The button then stays in that final state until resetBtn is
 * called. startListening collects socket events into uiState and translates direction codes with
 * translateDirection. getInfo refreshes both status flags from a single reading of each.
 */
package ru.privavel.shieldsky.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

import ru.privavel.shieldsky.domain.InfoUseCase
import ru.privavel.shieldsky.domain.SendSignalUseCase
import ru.privavel.shieldsky.domain.WebSocketUseCase
import ru.privavel.shieldsky.domain.dto.ServerEventDom

class MainViewModel (
    private val sendSignalUseCase: SendSignalUseCase,
    private val webSocketUseCase: WebSocketUseCase,
    private val infoUseCase: InfoUseCase
) : ViewModel() {

    // Переключение кнопки "Отправить сигнал"
    private val _btnState = MutableStateFlow<MainState>(MainState.BeforeSendSignal)
    /**
     * sendSignal reads this value to decide whether a new send may start.
     */
    val btnState: StateFlow<MainState> = _btnState.asStateFlow()

    // Главный стейт(поступление сигнала от сервера)
    private val _uiState = MutableStateFlow<MainUiState>(MainUiState.Loading)
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    // Состояние интернета
    private val _infoStateIn = MutableStateFlow<InfoStateIn>(InfoStateIn.DisconnectInternet)
    val infoStateIn: StateFlow<InfoStateIn> = _infoStateIn.asStateFlow()

    // Состояние геолокации
    private val _infoStateLc = MutableStateFlow<InfoStateLc>(InfoStateLc.DisconnectLocation)
    val infoStateLc: StateFlow<InfoStateLc> = _infoStateLc.asStateFlow()


    fun getInfo() {
        // Both flags are reset first, so a false reading leaves them at Disconnect. first()
        // suspends until each status flow emits, and location is only read after the network value
        // arrives.
        viewModelScope.launch {
            // Сбрасываем состояния в начальные значения
            _infoStateIn.value = InfoStateIn.DisconnectInternet
            _infoStateLc.value = InfoStateLc.DisconnectLocation

            // Получаем актуальный статус сети
            val isNetworkAvailable = infoUseCase.observeNetworkStatus().first()
            if (isNetworkAvailable) {
                _infoStateIn.value = InfoStateIn.ConnectInternet
            }

            // Получаем актуальный статус геолокации
            val isLocationEnabled = infoUseCase.observeLocationStatus().first()
            if (isLocationEnabled) {
                _infoStateLc.value = InfoStateLc.ConnectLocation
            }
        }
    }

    fun sendSignal() {
        // Only BeforeSendSignal allows a send. When called on the main thread, viewModelScope's
        // immediate dispatcher sets RequestServerSignal before launch returns, so a second tap is
        // ignored.
        if(btnState.value != MainState.BeforeSendSignal) return

        viewModelScope.launch {

            _btnState.value = MainState.RequestServerSignal

            // The request state is shown for at least 1200 ms. The result appears about 2400 ms
            // plus request time after the tap.
            delay(1200)

            val result = sendSignalUseCase.sendSignal()

            if(result.isSuccess) {
                // сигнал отправлен
                delay(1200)
                _btnState.value = MainState.ServerRespondSignal

                // No state change follows this pause, so the result stays visible until resetBtn.
                delay(1200)

            } else {
                delay(1200)
                // сигнал не отправлен
                _btnState.value = MainState.ErrorServerRespondSignal

                delay(1200)

            }
        }
    }

    /**
     * This is the only path back to BeforeSendSignal.
     */
    fun resetBtn() {
        _btnState.value = MainState.BeforeSendSignal
    }

    // Функция для перевода направления
    fun translateDirection(direction: String): String {
        // Input is uppercased, so "ne" matches "NE". Names are returned in the genitive form. An
        // unknown code such as "nne" is returned with its original casing.
        return when (direction.uppercase()) {
            // Основные направления
            "N" -> "Севера"
            "S" -> "Юга"
            "W" -> "Запада"
            "E" -> "Востока"

            // Диагональные направления
            "NE" -> "Северо-Востока"
            "NW" -> "Северо-Запада"
            "SE" -> "Юго-Востока"
            "SW" -> "Юго-Запада"

            // если пришло неизвестное значение - возвращаем как есть
            else -> direction
        }
    }


    fun startListening() {
        viewModelScope.launch {

            // catch only handles errors from the upstream socket flow. It sets Error, using the
            // fallback text when the message is null, and the flow then completes, so collecting
            // stops. Each call launches a separate collector.
            webSocketUseCase.connectSocket()
                .catch { e ->
                    _uiState.value = MainUiState.Error(e.message ?: "Ошибка соединения")
                }
                .collect { event ->
                    when (event) {
                        // Обработка события "Соединение установлено"
                        is ServerEventDom.Connected -> {
                            _uiState.value = MainUiState.Connected
                        }

                        // Обработка события "Приняли сигнал"
                        is ServerEventDom.Signal -> {
                            // Success carries the raw dist and dur, with dir already translated.
                            _uiState.value = MainUiState.Success(
                                dist = event.dist,
                                dur = event.dur,
                                dir = translateDirection(event.dir)
                            )
                        }
                    }
                }

        }
    }

}
