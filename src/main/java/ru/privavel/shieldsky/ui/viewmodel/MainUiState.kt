/*
 * Screen states. Only Success carries values (dist Int, dur Long, dir String), and Error carries a
 * message.
 */
package ru.privavel.shieldsky.ui.viewmodel

sealed interface MainUiState {
    data object Loading : MainUiState
    data object Connected : MainUiState
    data class Success (
        val dist: Int,
        val dur: Long,
        val dir: String,
    ) : MainUiState

    data class Error(val message: String) : MainUiState
}
