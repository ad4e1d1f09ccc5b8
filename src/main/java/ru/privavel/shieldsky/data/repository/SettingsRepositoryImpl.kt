/*
 * Keeps the user's coordinates and UUID in DataStore preferences and fetches the device's last
 * known location. grabSetts reads the three stored values into a SettDom, setCords writes latitude
 * and longitude, and curLoc writes each fix it gets through setCords, so a later grabSetts returns
 * it.
 */
package ru.privavel.shieldsky.data.repository

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.google.android.gms.location.FusedLocationProviderClient

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

import ru.privavel.shieldsky.data.datastore.editKeyDataStore
import ru.privavel.shieldsky.data.datastore.searchKeyDataStore
import ru.privavel.shieldsky.domain.dto.SettDom
import ru.privavel.shieldsky.domain.repository.SettingsRepository

/**
 * No permission check is made in this class; a SecurityException from the location call is caught
 * in curLoc and becomes null.
 */
@SuppressLint("MissingPermission")
class SettingsRepositoryImpl(
    private val context: Context,
    private val fusedLocationClient: FusedLocationProviderClient
    ) : SettingsRepository {

    companion object {
        val LAT_KEY = doublePreferencesKey("lat")
        val LON_KEY = doublePreferencesKey("lon")
        val USER_UUID_KEY = stringPreferencesKey("user_uuid")
    }

    override suspend fun grabSetts(): SettDom {
        // A missing latitude becomes 0.0 and is only logged; the SettDom is still built, so a
        // stored 0.0 looks the same as an absent value.
        val curLat: Double = searchKeyDataStore(context, LAT_KEY) ?: 0.0
        if (curLat == 0.0)
        {
            Log.d("e", "cant found latitude, return")
        }
        val curLon = searchKeyDataStore(context, LON_KEY) ?: 0.0
        if (curLon == 0.0){
            Log.d("e", "cant found longitude, return")
        }
        // A missing UUID likewise falls back to an empty string.
        val curUuid = searchKeyDataStore(context, USER_UUID_KEY) ?: ""
        if (curUuid == ""){
            Log.d("e", "cant found UUID, return")
        }
        return SettDom(curUuid, curLat, curLon)

    }

    override suspend fun setCords(lat: Double, lon: Double) {
        editKeyDataStore(context, LAT_KEY, lat)
        editKeyDataStore(context, LON_KEY, lon)
    }


    // Stores the last known location before returning it; null when unavailable
    override suspend fun curLoc(): Pair<Double, Double>? {
    return try {
        // await suspends until the task completes; lastLocation is null when no cached fix exists.
        val location = fusedLocationClient.lastLocation.await()
        if (location != null) {
            setCords(location.latitude, location.longitude)
            return Pair(location.latitude, location.longitude)
        } else {
            return null
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating; this clause must stay above the
        // generic one because CancellationException is itself an Exception.
        throw e
    } catch (e: Exception) {
        Log.e("SettingsRepo", "Ошибка получения GPS координат", e)
        return null
        }
    }
}
