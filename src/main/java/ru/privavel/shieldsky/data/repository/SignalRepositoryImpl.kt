/*
 * Builds a signal from the stored UUID and coordinates and posts it with a signature to the signal
 * API. getSignal reads the same preference keys the settings repository writes, and sendSignal
 * signs the JSON form of that data and sends the signature with the request.
 */
package ru.privavel.shieldsky.data.repository

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.google.gson.Gson

import ru.privavel.shieldsky.data.crypto.Keys
import ru.privavel.shieldsky.data.datastore.searchKeyDataStore
import ru.privavel.shieldsky.data.network.dto.SignalRequest
import ru.privavel.shieldsky.data.network.retrofit.api.SignalApi
import ru.privavel.shieldsky.domain.dto.SignalDom
import ru.privavel.shieldsky.domain.repository.SignalRepository

class SignalRepositoryImpl(
    private val context: Context,
    private val signalApi: SignalApi
) : SignalRepository {

    companion object {
        val LAT_KEY = doublePreferencesKey("lat")
        val LON_KEY = doublePreferencesKey("lon")
        val USER_UUID_KEY = stringPreferencesKey("user_uuid")
    }
    override suspend fun getSignal(): SignalDom {
        val curLat = searchKeyDataStore(context, LAT_KEY) ?: 0.0
        val curLon = searchKeyDataStore(context, LON_KEY) ?: 0.0
        // Missing values fall back to 0.0 and an empty string without logging, so a signal can
        // still go out with them.
        val curUuid = searchKeyDataStore(context, USER_UUID_KEY) ?: ""
        return SignalDom(curUuid,curLat,curLon)
    }
    override suspend fun sendSignal(): Result<Unit>  {
        // Any exception from reading, serializing, signing, the call or the status check becomes
        // Result.failure; otherwise the result is Unit.
        return runCatching {

            val curSignal: SignalDom = getSignal()
            val curSignalRequest = SignalRequest(curSignal.uuid, curSignal.lat, curSignal.lon)


            // The signature covers Gson's JSON of the same request object that is passed to the
            // API.
            val signatureJson  = Gson().toJson(curSignalRequest)
            val signSig: String = Keys.signData(signatureJson)
            val response = signalApi.sendSignal(signSig, curSignalRequest)

            // Any status other than 200, including other 2xx codes, counts as a failure.
            if(response.code != 200)
            {
                Log.d("se", "~Cant send signal!")
                throw Exception("Не удалось отправить сигнал")
            }
        }
    }
}
