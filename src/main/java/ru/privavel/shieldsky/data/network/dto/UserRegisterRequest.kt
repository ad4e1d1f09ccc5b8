/*
 * Registration body pairing the user uuid with a public key string.
 */
package ru.privavel.shieldsky.data.network.dto

data class UserRegisterRequest (

    val uuid: String,
    val pubKey: String,

)
