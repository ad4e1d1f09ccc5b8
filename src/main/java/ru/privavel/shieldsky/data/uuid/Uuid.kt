/*
 * Makes sure a random UUID is stored in DataStore under the key user_uuid. The first call creates
 * and saves it, and later calls reuse the stored value.
 */
package ru.privavel.shieldsky.data.uuid

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.stringPreferencesKey

import java.util.UUID

import ru.privavel.shieldsky.data.datastore.editKeyDataStore
import ru.privavel.shieldsky.data.datastore.searchKeyDataStore

/**
 * Returns 1 when a UUID was already stored and 0 when a new one was generated and saved. Either
 * way the UUID is logged.
 */
suspend fun initUUID(context: Context): Int{
    val USER_UUID_KEY = stringPreferencesKey("user_uuid")
    val uuid = searchKeyDataStore(context,USER_UUID_KEY)
    if (uuid != null) {
        Log.d("UUID", uuid)
        return 1
    } else {
        val uuid = UUID.randomUUID().toString()
        editKeyDataStore(context, USER_UUID_KEY, uuid)
        Log.d("UUID", uuid)
        return 0
    }
}
