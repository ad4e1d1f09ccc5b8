/*
 * Drives the whole app under Robolectric. Each test launches MainActivity, waits for texts on
 * screen while stepping both the main looper and the Compose clock, and checks what landed in the
 * settings DataStore. After each test the activity is closed and Koin is stopped, so the next
 * test's application can call startKoin again. The tests register users and watch WebSocket
 * clients through BackendStub, which lives in the process for all tests. They supply keys through
 * AndroidKeyStoreStub and switch connectivity with setInternet.
 */
package ru.privavel.shieldsky

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import java.security.KeyPairGenerator
import java.security.Security
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.privavel.shieldsky.data.crypto.Keys
import ru.privavel.shieldsky.data.datastore.editKeyDataStore
import ru.privavel.shieldsky.data.datastore.searchKeyDataStore
import ru.privavel.shieldsky.data.network.dto.SignalRequest
import ru.privavel.shieldsky.data.network.dto.UserRegisterRequest
import ru.privavel.shieldsky.data.network.retrofit.RetrofitClient
import ru.privavel.shieldsky.data.network.websocket.WebSocketClient
import ru.privavel.shieldsky.data.repository.SettingsRepositoryImpl
import ru.privavel.shieldsky.stubs.AndroidKeyStoreStub
import ru.privavel.shieldsky.stubs.BackendStub
import ru.privavel.shieldsky.stubs.prepareHost
import ru.privavel.shieldsky.stubs.setInternet
import ru.privavel.shieldsky.ui.MainActivity
import ru.privavel.shieldsky.ui.viewmodel.InfoStateIn
import ru.privavel.shieldsky.ui.viewmodel.InfoStateLc
import ru.privavel.shieldsky.ui.viewmodel.MainViewModel

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1000dp")
class AppTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val lat = SettingsRepositoryImpl.LAT_KEY
    private val lon = SettingsRepositoryImpl.LON_KEY
    private val uuid = SettingsRepositoryImpl.USER_UUID_KEY
    /**
     * Built from the name here, so it matches the app's flag only while that string stays the
     * same.
     */
    private val registered = booleanPreferencesKey("is_user_reg")
    /**
     * Lets tearDown close the activity. It stays null in tests that never launch one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() = prepareHost()

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    // Robolectric's and Compose's clocks stand still unless moved: both go on 100 ms a turn
    private fun await(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Runs the main-thread tasks that are due, including delayed posts up to 100 ms ahead.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        rule.mainClock.advanceTimeBy(100)
        // The check runs after each step, and waitUntil fails once the 10 000 ms timeout passes
        // without it holding.
        condition()
    }

    /**
     * Substring match, so a fragment such as a unit or the end of an error message is enough.
     */
    private fun waitFor(text: String) = await { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * runBlocking reads DataStore synchronously; a key never written gives null.
     */
    private fun <T> stored(key: Preferences.Key<T>) = runBlocking { searchKeyDataStore(context, key) }

    private fun <T> store(key: Preferences.Key<T>, value: T) = runBlocking { editKeyDataStore(context, key, value) }

    private fun openSettings() {
        launch()
        waitFor("Информационный блок")
        // The account icon on Main opens the settings screen.
        rule.onNodeWithContentDescription("Account").performClick()
        // The stored settings have arrived in the fields
        waitFor("Ваш UUID: ${stored(uuid)}")
    }

    /**
     * With the flag false the app must register. No internet, then a missing keystore provider,
     * each lead to the error screen, and Back returns to Init for another try. After success the
     * uuid and the flag are stored, and a later offline launch goes straight to Main.
     */
    @Test
    fun firstStartRegistersAfterErrorsAndNeverTwice() {
        store(registered, false)
        setInternet(false)
        launch()
        waitFor("нету интернета")

        // Back to Init, which tries again: now the key is missing
        setInternet(true)
        // With the provider gone, KeyStore.getInstance fails inside Keys.getPublicKey, which then
        // returns null.
        Security.removeProvider("AndroidKeyStore")
        rule.onNodeWithText("Назад").performClick()
        waitFor("Не удалось найти ключ безопасности пользователя")

        // Putting the stub back lets the third try get a key and register.
        AndroidKeyStoreStub.install()
        rule.onNodeWithText("Назад").performClick()
        waitFor("Информационный блок")
        assertNotNull(stored(uuid))
        assertEquals(true, stored(registered))

        // A registered user starts without the server
        scenario!!.close()
        setInternet(false)
        launch()
        waitFor("Информационный блок")
    }

    /**
     * One press goes through SENDING and SUCCESS back to SEND. The server then gets another key
     * for this uuid, so the same press ends in ERROR.
     */
    @Test
    fun sendSignalShowsEachStage() {
        launch()
        waitFor("SEND\nSIGNAL")
        rule.onNodeWithText("SEND\nSIGNAL").performClick()
        waitFor("SIGNAL\nSENDING")
        waitFor("SUCCESS!")
        waitFor("SEND\nSIGNAL")

        // The server holds another key for this user: the signature is refused
        val id = stored(uuid)!!
        // A fresh EC public key, X.509-encoded and Base64 like Keys.getPublicKey, so the stub
        // accepts it and then rejects the app's signatures.
        val foreign = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("EC").generateKeyPair().public.encoded)
        runBlocking { RetrofitClient.userApi.registerUser(UserRegisterRequest(id, foreign)) }
        rule.onNodeWithText("SEND\nSIGNAL").performClick()
        waitFor("ERROR!")
        waitFor("SEND\nSIGNAL")
        // Restores the app's own key, because BackendStub keeps registrations for the rest of the
        // process.
        runBlocking { RetrofitClient.userApi.registerUser(UserRegisterRequest(id, Keys.getPublicKey()!!)) }
    }

    @Test
    fun receivesSignalsOfOtherClientsAndReachesThem() {
        // The app stands at 55,37. A sender at 56,37 is one degree of latitude away, 6371·π/180 ≈
        // 111.2 km, which gives 111 km and, at the stub's 60 km/h, 111 min, to the north.
        store(lat, 55.0)
        store(lon, 37.0)
        launch()
        waitFor("Ждем сигнал")

        // Another client, one degree north, with its own key
        val other = UUID.randomUUID().toString()
        val keys = KeyPairGenerator.getInstance("EC").generateKeyPair()
        runBlocking { RetrofitClient.userApi.registerUser(UserRegisterRequest(other, Base64.getEncoder().encodeToString(keys.public.encoded))) }
        val received = CopyOnWriteArrayList<String>()
        val socket = WebSocketClient()
        // received collects what the last callback is given, that is, the raw messages this second
        // client gets.
        socket.start(other, 56.0, 37.0, {}, { received.add(it) })
        // Waits until the stub has marked this client active and the app's own socket is present
        // as well.
        await { BackendStub.active.values.any { it.uuid == other } && BackendStub.active.size >= 2 }

        fun send(latitude: Double, longitude: Double) {
            val request = SignalRequest(other, latitude, longitude)
            // Signs the Gson body, which only verifies if Retrofit sends exactly these bytes,
            // because the stub checks the raw body.
            val signature = Signature.getInstance(Keys.SIGNATURE_ALGORITHM).run {
                initSign(keys.private)
                update(Gson().toJson(request).toByteArray())
                Base64.getEncoder().encodeToString(sign())
            }
            assertEquals(200, runBlocking { RetrofitClient.signalApi.sendSignal(signature, request) }.code)
        }
        send(56.0, 37.0)
        waitFor("111 км")
        waitFor("111 мин.")
        waitFor("Севера")

        // A broken message is dropped and the next one still shows
        BackendStub.active.keys.forEach { it.send("{\"dist\":5}") }
        // A sender at 55,38 is one degree of longitude away at latitude 55°:
        // 2·6371·asin(cos55°·sin0.5°) ≈ 63.8 km, which gives 64 km, with a bearing of about 89.6°,
        // so E.
        send(55.0, 38.0)
        waitFor("64 км")
        waitFor("Востока")

        // The app's own signal reaches the other client
        rule.onNodeWithText("SEND\nSIGNAL").performClick()
        await { received.any { it.contains("dir") } }
        // Now the app at 55,37 is the sender and the other client at 56,37 receives it: 111 km,
        // 111 min, and to the south.
        assertEquals("""{"dist":111,"dur":111,"dir":"S"}""", received.single { it.contains("dir") })

        // A client stopped while it waits to reconnect stays closed
        fun cancel(client: WebSocketClient) = (WebSocketClient::class.java.getDeclaredField("webSocket").apply { isAccessible = true }.get(client) as WebSocket).cancel()
        // The test treats a child coroutine of the client's scope job as a pending reconnect.
        val pending = (WebSocketClient::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(socket) as CoroutineScope).coroutineContext.job
        cancel(socket)
        await { pending.children.any() }
        socket.stop()
        await { pending.children.none() }

        // A lost connection is opened again
        val before = BackendStub.active.keys.toSet()
        // Cancels the app's own socket, taken from Koin. The wait then needs a new stub connection
        // that carries the stored uuid.
        cancel(GlobalContext.get().get<WebSocketClient>())
        await { BackendStub.active.any { (socket, active) -> socket !in before && active.uuid == stored(uuid) } }
        // The other client was stopped, so it must not have come back as active.
        assertTrue(BackendStub.active.values.none { it.uuid == other })
    }

    @Test
    fun directionsReadAsWords() {
        val viewModel = GlobalContext.get().get<MainViewModel>()
        // Expects case-insensitive matching of the eight compass codes, as "ne" shows, and
        // anything else to come back unchanged.
        val words = listOf("N", "ne", "E", "SE", "S", "SW", "W", "NW", "UP").map(viewModel::translateDirection)
        assertEquals(
            listOf("Севера", "Северо-Востока", "Востока", "Юго-Востока", "Юга", "Юго-Запада", "Запада", "Северо-Запада", "UP"),
            words
        )
    }

    @Test
    fun statusIndicatorsFollowDeviceAndOpenSystemSettings() {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val viewModel = GlobalContext.get().get<MainViewModel>()
        shadowOf(locationManager).setLocationEnabled(true)
        // getInfo is called again after each switch, and the test polls until both flows show the
        // new state.
        viewModel.getInfo()
        await { viewModel.infoStateIn.value == InfoStateIn.ConnectInternet && viewModel.infoStateLc.value == InfoStateLc.ConnectLocation }
        setInternet(false)
        shadowOf(locationManager).setLocationEnabled(false)
        viewModel.getInfo()
        await { viewModel.infoStateIn.value == InfoStateIn.DisconnectInternet && viewModel.infoStateLc.value == InfoStateLc.DisconnectLocation }

        setInternet(true)
        launch()
        waitFor("Информационный блок")
        // The shadow application records started intents, so each click's settings action can be
        // read in order.
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        rule.onNodeWithContentDescription("Интернет").performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.nextStartedActivity.action)
        rule.onNodeWithContentDescription("Геопозиция").performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.nextStartedActivity.action)
    }

    @Test
    fun settingsOpensFromMainShowsStoredValuesAndReturns() {
        store(lat, 55.5)
        store(lon, 37.25)
        openSettings()
        rule.onNodeWithText("55.5").assertExists()
        rule.onNodeWithText("37.25").assertExists()
        // The back arrow in settings is found by its content description, not by text.
        rule.onNodeWithContentDescription("Назад").performClick()
        waitFor("Информационный блок")
        // Main is the only screen left: Back leaves the app
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
    }

    @Test
    fun typedCoordinatesAreFilteredAndSavedWhenBothParse() {
        store(lat, 1.0)
        store(lon, 2.0)
        openSettings()
        // Clearing the latitude field leaves the rest of the form as it was.
        rule.onNodeWithText("1.0").performTextClearance()
        // The x is filtered out and a lone "-" does not parse, so Save must keep the stored
        // latitude.
        rule.onNodeWithText("Широта").performTextInput("x")
        rule.onNodeWithText("Широта").performTextInput("-")
        rule.onNodeWithText("Сохранить").performClick()
        rule.waitForIdle()
        assertEquals(1.0, stored(lat))

        // The field now shows only "-", so it is found by that text; appending gives -10.25.
        rule.onNodeWithText("-").performTextInput("10.25")
        rule.onNodeWithText("Сохранить").performClick()
        waitFor("Координаты сохранены")
        await { stored(lat) == -10.25 }
        // The longitude field was left alone, so its parsed 2.0 is written back unchanged.
        assertEquals(2.0, stored(lon))
    }

    @Test
    fun currentLocationAsksPermissionAndStoresLastLocation() {
        store(lat, 1.0)
        openSettings()
        rule.onNodeWithText("Текущее местоположение").performClick()
        // Robolectric shows no dialog, so the test grants the permission and delivers the result
        // to the activity itself.
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
            shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // No location known yet: nothing is stored
        rule.waitForIdle()
        assertEquals(1.0, stored(lat))

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Becomes the last known GPS location that the second press reads.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.85
            longitude = 2.35
        })
        rule.onNodeWithText("Текущее местоположение").performClick()
        waitFor("48.85")
        await { stored(lat) == 48.85 && stored(lon) == 2.35 }
    }

    @Test
    fun mapTapPicksAndSavesPoint() {
        store(lat, 55.0)
        store(lon, 37.0)
        openSettings()
        var map: MapView? = null
        scenario!!.onActivity { activity ->
            fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
            map = find(activity.window.decorView)
        }
        val view = map!!
        val x = view.width / 4f
        val y = view.height / 4f
        // A point a quarter in from the top-left, turned into coordinates by the map's own
        // projection before the tap, so the saved values can be checked against it.
        val point = view.projection.fromPixels(x.toInt(), y.toInt())
        val time = SystemClock.uptimeMillis()
        scenario!!.onActivity {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
            // Down and up 50 ms apart at one spot make a tap. Idling a full second lets the
            // detector confirm it as a single tap and not the first half of a double tap.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        waitFor("Координаты сохранены")
        // Compared within 1e-6, because the stored doubles come through the projection.
        await { abs(stored(lat)!! - point.latitude) < 1e-6 && abs(stored(lon)!! - point.longitude) < 1e-6 }
        rule.onNodeWithText(stored(lat).toString()).assertExists()
    }

}
