/*
 * Value-compared pair of a uuid string and a pubKey string.
 */
package ru.privavel.shieldsky.domain.dto

data class UserRegisterDom(
    val uuid: String,
    val pubKey: String,
)
