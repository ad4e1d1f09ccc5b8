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
    setInternet(true)
    loadKoinModules(module { single<FusedLocationProviderClient> { fusedLocationStub(context) } })
}

/** Gives the active network internet, or takes it away. */
fun setInternet(on: Boolean) {
    val connectivity = ApplicationProvider.getApplicationContext<Context>()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}
