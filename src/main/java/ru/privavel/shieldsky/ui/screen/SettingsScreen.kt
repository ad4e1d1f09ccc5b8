/*
 * Renders the settings screen, where a user picks a saved location from a map, by typing
 * coordinates, or from the device location, and sees their UUID. Settings are requested from
 * SettingsViewModel once on entry, and each new SettingsState.settVal emission copies lat, lon and
 * uuid into local text state. The typed text drives the map, the caption under it and the Save
 * button, so the map, the fields and the caption all read from the same two strings. Every save
 * path sets showSaveSuccess, and a keyed effect clears it after 2.5 seconds to hide the bottom
 * notice.
 */
package ru.privavel.shieldsky.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import ru.privavel.shieldsky.ui.components.OsmMapView
import ru.privavel.shieldsky.ui.theme.Blue40
import ru.privavel.shieldsky.ui.theme.Blue80
import ru.privavel.shieldsky.ui.theme.Graphite10
import ru.privavel.shieldsky.ui.theme.Graphite20
import ru.privavel.shieldsky.ui.theme.Graphite30
import ru.privavel.shieldsky.ui.theme.GraphiteVariant60
import ru.privavel.shieldsky.ui.theme.GraphiteVariant80
import ru.privavel.shieldsky.ui.theme.GraphiteVariant90
import ru.privavel.shieldsky.ui.viewmodel.SettingsState
import ru.privavel.shieldsky.ui.viewmodel.SettingsViewModel
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    toMainScreen: () -> Unit,
    viewModel: SettingsViewModel = koinViewModel(),
) {
    // Read during composition so the button's click lambda can check the location permission
    // without needing an Activity reference.
    val context = LocalContext.current

    // Registered during composition because an activity-result launcher has to exist before it is
    // launched; the button below only launches it when ACCESS_FINE_LOCATION is not yet granted.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // This grant path calls curLoc without setting showSaveSuccess, so no saved notice
            // appears after a first-time grant, unlike the already-granted branch of the button.
            viewModel.curLoc()
        } else {
            // A denial is only logged; the fields and the map keep their current values.
            Log.d("GPS", "Разрешение не получено")
        }
    }

    // Keyed on Unit, so grabSett runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.grabSett()
    }

    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // updates arriving in the background appear once the screen is visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Coordinates are kept as raw strings so partial input such as "-" or "12." can sit in the
    // fields; they are parsed to numbers only where a Double is needed.
    var latText by remember { mutableStateOf("") }
    var lonText by remember { mutableStateOf("") }
    // Shows the literal "uuid" until a settVal state supplies the real value.
    var uuid by remember { mutableStateOf("uuid") }

    // Reruns on every new state value; each settVal overwrites both fields, so unsaved typing is
    // replaced whenever the view model emits fresh settings.
    LaunchedEffect(state) {
        // Any other SettingsState leaves the current text untouched, and the explicit cast is
        // needed because state is a delegated property that the compiler cannot smart-cast.
        if (state is SettingsState.settVal) {
            val settings = (state as SettingsState.settVal).settings
            latText = settings.lat.toString()
            lonText = settings.lon.toString()
            uuid = settings.uuid
        }
    }

    // An empty or unparsable field falls back to these constants; for example, "-" gives null and
    // so 55.7558, while "12." parses to 12.0. The map and the caption use these values, so they
    // can differ from what the field shows.
    val safeLat = latText.toDoubleOrNull() ?: 55.7558
    val safeLon = lonText.toDoubleOrNull() ?: 37.6173

    // Shared by every save path below; it controls the AnimatedVisibility notice at the bottom of
    // the Box.
    var showSaveSuccess by remember { mutableStateOf(false) }
    // Because the effect is keyed on the flag, setting it to true again while it is already true
    // does not restart the timer; the notice still hides 2500 ms after the first set.
    LaunchedEffect(showSaveSuccess) {
        if (showSaveSuccess) {
            delay(2500)
            showSaveSuccess = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = {
                    IconButton(onClick = toMainScreen) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Назад"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Graphite10,
                    navigationIconContentColor = GraphiteVariant90,
                    titleContentColor = GraphiteVariant90
                )
            )
        },
        containerColor = Graphite10
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // The map panel has a fixed 280 dp height, and the form column below takes the
            // remaining height through weight(1f) and scrolls inside it.
            Column(modifier = Modifier.fillMaxSize()) {

                // Карта с координатами на найстройках
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp),
                    shape = RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp),
                    color = Graphite20,
                    border = BorderStroke(1.dp, Graphite30)
                ) {
                    Column {
                        // A location reported by the map is written into both text fields and
                        // saved right away through saveCords with the numeric values, so the map
                        // path does not wait for the Save button.
                        OsmMapView(
                            lat = safeLat,
                            lon = safeLon,
                            onLocationChange = { lat, lon ->
                                latText = lat.toString()
                                lonText = lon.toString()
                                viewModel.saveCords(lat, lon)
                                showSaveSuccess = true
                            },
                            modifier = Modifier.fillMaxWidth().weight(1f)
                        )

                        // The caption strip takes its own height, and the map's weight(1f) fills
                        // what is left of the 280 dp panel.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Graphite30.copy(alpha = 0.6f))
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.PinDrop,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Blue80
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // Prints safeLat and safeLon rather than the raw text, so an invalid
                            // field shows the fallback constant here.
                            Text(
                                text = "Выбрано: $safeLat, $safeLon",
                                color = GraphiteVariant90,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }

                // Основной контент
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // Ручной ввод
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            text = "Ручной ввод координат",
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = GraphiteVariant80,
                                fontWeight = FontWeight.Medium
                            )
                        )

                        // The regex allows an optional leading minus, digits and at most one dot,
                        // so "-", "." and "12.5" are kept while "1.2.3", "1e5", "+5" and "12,5"
                        // are rejected and the field keeps its old text. It checks form only, so
                        // 999 is accepted. An empty string also matches the pattern.
                        OutlinedTextField(
                            value = latText,
                            onValueChange = { newValue ->
                                if (newValue.isEmpty() || newValue.matches(Regex("^-?\\d*\\.?\\d*$"))) {
                                    latText = newValue
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Широта") },
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Default.PinDrop,
                                    contentDescription = null
                                )
                            },
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = Blue40,
                                unfocusedBorderColor = GraphiteVariant60,
                                focusedLabelColor = Blue40,
                                unfocusedLabelColor = GraphiteVariant60,
                                cursorColor = Blue40
                            )
                        )

                        // Uses the same filter as latitude; an edit here also moves the map,
                        // because safeLon is recomputed from lonText on recomposition.
                        OutlinedTextField(
                            value = lonText,
                            onValueChange = { newValue ->
                                if (newValue.isEmpty() || newValue.matches(Regex("^-?\\d*\\.?\\d*$"))) {
                                    lonText = newValue
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Долгота") },
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Default.PinDrop,
                                    contentDescription = null
                                )
                            },
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = Blue40,
                                unfocusedBorderColor = GraphiteVariant60,
                                focusedLabelColor = Blue40,
                                unfocusedLabelColor = GraphiteVariant60,
                                cursorColor = Blue40
                            )
                        )
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // If the permission is already granted, curLoc is called and the notice is
                        // shown at once, before any location result arrives. Otherwise the system
                        // prompt is launched, and the launcher callback above handles the answer.
                        OutlinedButton (
                            onClick = {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    viewModel.curLoc()
                                    showSaveSuccess = true
                                } else {
                                    // Launching again after the user chose not to be asked again
                                    // returns a denial without a dialog, which reaches the Log.d
                                    // branch.
                                    locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, GraphiteVariant60),
                            contentPadding = PaddingValues(vertical = 14.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.MyLocation,
                                contentDescription = null,
                                tint = Blue80
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "Текущее местоположение",
                                color = GraphiteVariant90
                            )
                        }

                        // Checks only that the fields are not empty, so "-" or "." still enables
                        // the button.
                        val canSave = latText.isNotEmpty() && lonText.isNotEmpty()
                        // Passes the raw strings, not safeLat and safeLon, so parsing invalid text
                        // such as "-" is left to saveCoordinatesFromUI, and the notice is shown
                        // regardless of its outcome.
                        Button(
                            onClick = {
                                viewModel.saveCoordinatesFromUI(latText, lonText)
                                showSaveSuccess = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = canSave,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Blue40,
                                contentColor = GraphiteVariant90,
                                disabledContainerColor = Graphite30,
                                disabledContentColor = GraphiteVariant60
                            ),
                            contentPadding = PaddingValues(vertical = 14.dp)
                        ) {
                            Text(text = "Сохранить")
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Reflects only the uuid copied in the settVal effect; nothing on this
                        // screen changes it.
                        Text(
                                text = "Ваш UUID: $uuid",
                            color = GraphiteVariant60,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Extra bottom space so the end of the scrolling column is not hidden behind
                    // the notice, which is drawn over the content at the bottom of the Box.
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }

            // Уведомление о сохранении
            AnimatedVisibility(
                visible = showSaveSuccess,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp),
                enter = slideInVertically(initialOffsetY = { it }) + fadeIn(animationSpec = tween(300)),
                exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(animationSpec = tween(300)),
            ) {
                // The enter and exit slides use the notice's own height as the offset, so it moves
                // in from just below its resting place, 32 dp above the bottom edge, while fading
                // over 300 ms.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Blue40
                ) {
                    Text(
                        text = "Координаты сохранены",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = GraphiteVariant90
                    )
                }
            }
        }
    }
}
