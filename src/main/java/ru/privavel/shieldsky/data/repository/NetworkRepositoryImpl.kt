/*
 * Reports whether the active network has internet capability. No active network, or no
 * capabilities for it, gives false, because the null-safe chain is compared with true.
 */
package ru.privavel.shieldsky.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import ru.privavel.shieldsky.domain.repository.NetworkRepository

class NetworkRepositoryImpl(private val context: Context) : NetworkRepository {

    override suspend fun isInternetAvailable(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

}
