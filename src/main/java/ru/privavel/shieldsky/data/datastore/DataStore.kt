/*
 * Reads and writes single typed keys in one preferences DataStore named settings, which every
 * Context reaches through the same delegated property.
 */
package ru.privavel.shieldsky.data.datastore

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.first

// Единое хранилище настроек приложения
private val Context.dataStore by preferencesDataStore(name = "settings")

suspend fun <T> searchKeyDataStore(context: Context, key: Preferences.Key<T>): T? {
    // first() takes the current snapshot and stops collecting, so a key that was never written
    // gives null.
    return context.dataStore.data.first()[key]
}

suspend fun <T> editKeyDataStore(context: Context, key: Preferences.Key<T>, value: T) {
    context.dataStore.edit { it[key] = value }
}
