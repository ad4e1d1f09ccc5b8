/*
 * Registration reply carrying only the numeric code the server returns.
 */
package ru.privavel.shieldsky.data.network.dto

data class UserRegisterResponse(val code: Int)
