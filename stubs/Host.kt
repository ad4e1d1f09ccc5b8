/*
 * Readies this host (Robolectric, in place of a device) for the app before MainActivity starts: the backend
 * stand-in, the keystore stand-in, the fused location stand-in, and an active network with internet.
 * Used by the tests and the start.
 */
package ru.privavel.shieldsky.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.FusedLocationProviderClient
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

fun prepareHost() {
    BackendStub.start()
    AndroidKeyStoreStub.install()
    val context = ApplicationProvider.getApplicationContext<Context>()
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val internet = ShadowNetworkCapabilities.newInstance()
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
    loadKoinModules(module { single<FusedLocationProviderClient> { fusedLocationStub(context) } })
}
