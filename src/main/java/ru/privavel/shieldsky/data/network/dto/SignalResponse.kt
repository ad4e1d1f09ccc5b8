/*
 * Reply to a signal post, holding only the server's numeric code.
 */
package ru.privavel.shieldsky.data.network.dto

class SignalResponse(val code: Int) {
}
