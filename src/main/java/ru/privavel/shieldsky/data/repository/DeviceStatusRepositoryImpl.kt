/*
 * Turns connectivity and location-provider changes into cold Boolean flows. Each collector gets
 * the current state first, then one value per system callback or broadcast. The callback or
 * receiver is registered when collection starts and removed in awaitClose when the collector is
 * cancelled, so each collector has its own registration.
 */
package ru.privavel.shieldsky.data.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network

import androidx.core.location.LocationManagerCompat

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import ru.privavel.shieldsky.domain.repository.DeviceStatusRepository

class DeviceStatusRepositoryImpl(private val context: Context) : DeviceStatusRepository {

    // Текущее состояние сети, затем его изменения
    override fun observeNetworkStatus(): Flow<Boolean> = callbackFlow {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        // The first value comes from NetworkRepositoryImpl's internet-capability check. Later ones
        // come from default-network availability alone, which does not check that capability.
        trySend(NetworkRepositoryImpl(context).isInternetAvailable())
        manager.registerDefaultNetworkCallback(callback)
        // callbackFlow needs the block to suspend here. Unregistering on close stops the system
        // from keeping the callback after the collector is gone.
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }

    // Текущее состояние геолокации, затем его изменения
    override fun observeLocationStatus(): Flow<Boolean> = callbackFlow {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Every PROVIDERS_CHANGED broadcast re-reads the overall location switch rather
                // than the provider named in the intent.
                trySend(LocationManagerCompat.isLocationEnabled(manager))
            }
        }
        trySend(LocationManagerCompat.isLocationEnabled(manager))
        context.registerReceiver(receiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        // Unregistering ties the receiver's lifetime to the collection.
        awaitClose { context.unregisterReceiver(receiver) }
    }

}
