package ru.privavel.shieldsky.data.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature

/**
 * One EC P-256 key pair of the user, made on first use and kept in the Android Keystore.
 */
object Keys {

    const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

    private const val KEY_STORE = "AndroidKeyStore"
    private const val ALIAS = "user_key"

    private fun keyStore(): KeyStore {
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        if (!keyStore.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE).apply {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
            }.generateKeyPair()
        }
        return keyStore
    }

    // Открытый ключ в Base64 или null, если хранилище ключей недоступно
    fun getPublicKey(): String? {
        return try {
            Base64.encodeToString(keyStore().getCertificate(ALIAS).publicKey.encoded, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e("Keys", "Не удалось получить открытый ключ", e)
            null
        }
    }

    // Подпись строки закрытым ключом, в Base64
    fun signData(data: String): String {
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM).apply {
            initSign(keyStore().getKey(ALIAS, null) as PrivateKey)
            update(data.toByteArray())
        }
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

}
