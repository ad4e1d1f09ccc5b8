/*
 * Sealed hierarchy with two server event kinds, so `when` over them can be exhaustive.
 */
package ru.privavel.shieldsky.domain.dto

sealed class ServerEventDom {
    data object Connected : ServerEventDom()
    data class Signal(val dist: Int, val dur: Long, val dir: String) : ServerEventDom()
}
