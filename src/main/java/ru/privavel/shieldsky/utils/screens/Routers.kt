/*
 * Defines the navigation destinations as serializable route types. Error carries its message as a
 * route argument.
 */
package ru.privavel.shieldsky.utils.screens

import kotlinx.serialization.Serializable

/**
 * Маршрутизатор глобальной навигации
 */
sealed interface Routers {
    @Serializable
    object Init: Routers

    @Serializable
    object Main: Routers

    @Serializable
    object Settings: Routers

    @Serializable
    data class Error(val message: String): Routers
}
