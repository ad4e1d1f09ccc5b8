/*
 * Stand-in for Play services' FusedLocationProviderClient, which has no host under Robolectric: lastLocation
 * answers the device's last known GPS location from Android's LocationManager; other calls are unsupported.
 * The tests and the start put it into Koin in place of the module's one.
 */
package ru.privavel.shieldsky.stubs

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy

fun fusedLocationStub(context: Context): FusedLocationProviderClient {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader,
        arrayOf(FusedLocationProviderClient::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "getLastLocation" -> Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
            else -> throw UnsupportedOperationException(method.name)
        }
    } as FusedLocationProviderClient
}
