/*
 * Starts Koin once when the Android application is created, handing it the application context and
 * the appModule definitions.
 */
package ru.privavel.shieldsky

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import ru.privavel.shieldsky.di.appModule

class ShieldskyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@ShieldskyApp)
            modules(appModule)
        }
    }

}
