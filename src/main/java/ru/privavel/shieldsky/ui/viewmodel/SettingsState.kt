/*
 * Either no settings (noth) or loaded settings wrapped in settVal.
 */
package ru.privavel.shieldsky.ui.viewmodel

import ru.privavel.shieldsky.domain.dto.SettDom

sealed interface SettingsState {
    object noth : SettingsState
    data class settVal(val settings: SettDom) : SettingsState
}
