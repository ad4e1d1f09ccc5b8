/*
 * Draws the main screen: a large round button whose colour, label, glow, ripple and error stripes
 * follow the view model's btnState, two top-bar indicators for internet and location that open
 * system settings, and a lower panel that renders uiState. MainScreen collects four flows from
 * MainViewModel. It calls startListening and getInfo when it enters composition, calls getInfo
 * again on each ON_RESUME, and calls resetBtn 1.5 s after the button reaches its success or error
 * state. A tap bumps a local counter that restarts the ripple animation and then calls sendSignal,
 * so every state change comes from the view model and the screen only reacts. InfoRow and
 * StatusIndicator are stateless helpers, and openSystemSettings starts a settings activity from an
 * action string.
 */
package ru.privavel.shieldsky.ui.screen

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import ru.privavel.shieldsky.R
import ru.privavel.shieldsky.ui.theme.Blue80
import ru.privavel.shieldsky.ui.theme.Error80
import ru.privavel.shieldsky.ui.theme.Graphite10
import ru.privavel.shieldsky.ui.theme.Graphite20
import ru.privavel.shieldsky.ui.theme.Graphite30
import ru.privavel.shieldsky.ui.theme.Graphite95
import ru.privavel.shieldsky.ui.theme.GraphiteVariant80
import ru.privavel.shieldsky.ui.theme.GraphiteVariant90
import ru.privavel.shieldsky.ui.theme.SignalGreen
import ru.privavel.shieldsky.ui.theme.SignalOrange
import ru.privavel.shieldsky.ui.theme.SignalRed
import ru.privavel.shieldsky.ui.theme.SignalYellow
import ru.privavel.shieldsky.ui.viewmodel.InfoStateIn
import ru.privavel.shieldsky.ui.viewmodel.InfoStateLc
import ru.privavel.shieldsky.ui.viewmodel.MainState
import ru.privavel.shieldsky.ui.viewmodel.MainUiState
import ru.privavel.shieldsky.ui.viewmodel.MainViewModel
import kotlin.math.sqrt

/**
 * toSettingsScreen runs only from the top-left icon button. The view model defaults to one
 * resolved through Koin, so a caller can pass its own instance instead.
 */
@Composable
fun MainScreen(
    toSettingsScreen: () -> Unit,
    viewModel: MainViewModel = koinViewModel<MainViewModel>()
) {

    // btnState uses plain collectAsState, which keeps collecting while the composable is in
    // composition even if the lifecycle is stopped.
    val btnState by viewModel.btnState.collectAsState()
    // uiState uses collectAsStateWithLifecycle, which pauses collection while the lifecycle is
    // below STARTED and resumes it afterwards.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    
    // A Unit key runs this once each time MainScreen enters composition, so navigating away and
    // back calls startListening again.
    LaunchedEffect(Unit) {
        viewModel.startListening()
    }

  
    // The effect is keyed on btnState, so any state change cancels a pending delay. For example,
    // if the success state gives way to another state 800 ms in, resetBtn is never called for that
    // success.
    LaunchedEffect(btnState) {
        // Only the two result states reset on a timer. The idle and waiting states stay until the
        // view model changes them.
        if (btnState == MainState.ServerRespondSignal || btnState == MainState.ErrorServerRespondSignal) {
            delay(1500)
            viewModel.resetBtn()
        }
    }

    // Both connectivity flows feed only the two StatusIndicator calls in the top bar.
    val infoStateIn by viewModel.infoStateIn.collectAsState()
    val infoStateLc by viewModel.infoStateLc.collectAsState()
    val context = LocalContext.current
    
    // An observer added to a lifecycle that is already resumed receives ON_RESUME at once. So on
    // first display getInfo usually runs both here and from the observer below.
    LaunchedEffect(Unit) {
        viewModel.getInfo()
    }
    
    // Обновление статуса при возврате на экран
    val lifecycleOwner = LocalLifecycleOwner.current
    // The key is lifecycleOwner, so a new owner removes the old observer and registers a fresh
    // one. onDispose also removes it when the screen leaves composition, so the lifecycle stops
    // holding the callback and the view model.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.getInfo()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }


    // This one interaction source is passed to the main button's clickable, so pressing the button
    // drives mainButtonIsPressed.
    val mainButtonInteractionSource = remember { MutableInteractionSource() }
    val mainButtonIsPressed by mainButtonInteractionSource.collectIsPressedAsState()
    // While the button is pressed the scale moves to 0.92, and on release it returns to 1, over
    // 100 ms each way. The same value scales both the glow box and the button.
    val mainButtonScale by
    animateFloatAsState(
        targetValue = if (mainButtonIsPressed) 0.92f else 1f,
        animationSpec = tween(durationMillis = 100),
        label = "button_scale"
    )


    // The counter only serves as an effect key. Each tap increments it, which restarts the ripple
    // effect below. It starts at 0, and the effect skips 0, so no ripple plays on first
    // composition.
    var rippleTrigger by remember { mutableStateOf(0) }
    val rippleRadius = remember { Animatable(0f) }
    val rippleAlpha = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

  
    // A new rippleTrigger value cancels this effect's coroutine together with both child launches.
    // A quick second tap therefore restarts the ring from 90 dp instead of stacking a second ring.
    LaunchedEffect(rippleTrigger) {
        if (rippleTrigger > 0) {
            // snapTo stops any animation still running on this Animatable before jumping. Radius
            // values here are dp, from the 90 dp edge of the button outwards.
            rippleRadius.snapTo(90f)
            // Alpha starts at 0.4, and the Canvas halves it, so the ring appears at 0.2 opacity
            // and fades to nothing over 850 ms.
            rippleAlpha.snapTo(0.4f)
            // The radius and alpha animations run in parallel, so the ring grows from 90 to 260 dp
            // while it fades.
            launch { rippleRadius.animateTo(260f, tween(850, easing = LinearOutSlowInEasing)) }
            launch { rippleAlpha.animateTo(0f, tween(850, easing = LinearOutSlowInEasing)) }
        }
    }

    // stripeAlpha fades over 400 ms in both directions when btnState enters or leaves the error
    // state.
    val isErrored = btnState == MainState.ErrorServerRespondSignal
    val stripeAlpha by animateFloatAsState(
        targetValue = if (isErrored) 1f else 0f,
        animationSpec = tween(400, easing = FastOutSlowInEasing),
        label = "stripe_alpha"
    )

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // The icon button has a 48 dp touch target around a 26 dp drawable.
                IconButton(onClick = toSettingsScreen, modifier = Modifier.size(48.dp)) {
                    Icon(
                        painterResource(id = R.drawable.login_img),
                        modifier = Modifier.size(26.dp),
                        contentDescription = "Account"
                    )
                }


                // Top alignment keeps the two 40 dp indicators level in the right-hand corner
                // while the title row centres them against the account button.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {

                    // Only the exact ConnectInternet value counts as active. Any other InfoStateIn
                    // value shows the red WifiOff icon.
                    StatusIndicator(
                        isActive = infoStateIn == InfoStateIn.ConnectInternet,
                        activeIcon = Icons.Default.Wifi,
                        inactiveIcon = Icons.Default.WifiOff,
                        contentDescription = "Интернет",
                        onClick = { openSystemSettings(context, Settings.ACTION_WIFI_SETTINGS) }
                    )


                    // The same rule applies to location: only ConnectLocation shows the green
                    // LocationOn icon.
                    StatusIndicator(
                        isActive = infoStateLc == InfoStateLc.ConnectLocation,
                        activeIcon = Icons.Default.LocationOn,
                        inactiveIcon = Icons.Default.LocationOff,
                        contentDescription = "Геопозиция",
                        onClick = { openSystemSettings(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS) }
                    )
                }
            }
        }
    ) { paddingValues ->
        val signalColor = when (btnState) {
            // This when has no else branch, so adding a MainState value will not compile until it
            // gets a colour here and a label in the text when further down.
            MainState.BeforeSendSignal -> SignalRed
            MainState.RequestServerSignal -> SignalYellow
            MainState.ServerRespondSignal -> SignalGreen
            MainState.ErrorServerRespondSignal -> SignalOrange
        }

        // Height is shared by weight: the button area gets 1/2.2 and the info panel 1.2/2.2. With
        // 880 dp available, that is 400 dp and 480 dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Graphite10),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Область кнопки ──
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // 💫 Ripple drawn behind the button
                Canvas(modifier = Modifier.matchParentSize()) {
                    // drawCircle without a centre uses the Canvas centre, which matches the button
                    // centre because the parent Box centres its content. The 0.01 threshold draws
                    // no ring while idle, since alpha starts at 0.
                    if (rippleAlpha.value > 0.01f) {
                        drawCircle(
                            color = signalColor.copy(alpha = rippleAlpha.value * 0.5f),
                            radius = rippleRadius.value.dp.toPx(),
                            style = Stroke(width = 2.dp.toPx())
                        )
                    }
                }

                // 🌟 Glow блок
                Box(
                    modifier = Modifier
                        .size(260.dp)
                        .scale(mainButtonScale),
                    contentAlignment = Alignment.Center
                ) {
                    // Two blurred discs are stacked to make the glow: a wide faint one (180 dp,
                    // blur 40) and a tighter, brighter one (150 dp, blur 20). Unbounded stops the
                    // blur from being cut off at each disc's own bounds.
                    Box(
                        modifier = Modifier
                            .size(180.dp)
                            .blur(40.dp, BlurredEdgeTreatment.Unbounded)
                            .background(signalColor.copy(alpha = 0.35f), CircleShape)
                    )

                    // The inner disc draws over the outer one, so the centre of the glow is the
                    // strongest.
                    Box(
                        modifier = Modifier
                            .size(150.dp)
                            .blur(20.dp, BlurredEdgeTreatment.Unbounded)
                            .background(signalColor.copy(alpha = 0.4f), CircleShape)
                    )
                }

                // 🔘 Основная кнопка (матовый + полосатый режим + ripple trigger)
                Box(
                    modifier = Modifier
                        .size(180.dp)
                        .scale(mainButtonScale)
                        .shadow(
                            elevation = 6.dp,
                            shape = CircleShape,
                            ambientColor = Color.Black.copy(alpha = 0.2f),
                            spotColor = Color.Black.copy(alpha = 0.2f)
                        )
                        .clip(CircleShape)
                        .background(signalColor)
                        .drawBehind {
                            // 1. Мягкий градиент для "медового"/матового эффекта
                            drawRect(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color.White.copy(alpha = 0.07f),
                                        Color.Transparent,
                                        Color.Black.copy(alpha = 0.07f)
                                    )
                                )
                            )

                            // 2. Тонкий контурный блик по краю
                            drawCircle(
                                color = Color.White.copy(alpha = 0.14f),
                                radius = size.minDimension / 2f - 1.dp.toPx(),
                                style = Stroke(width = 1.dp.toPx())
                            )

                            // 3. Полосатый режим ошибки

                            if (stripeAlpha > 0.01f && btnState == MainState.ErrorServerRespondSignal) {
                                // Stripes need both conditions, so they vanish as soon as btnState
                                // leaves the error state and do not fade out with stripeAlpha.
                                // Width and gap are raw pixels, not dp, so the stripes look denser
                                // on low-density screens.
                                val stripeWidth = 8f
                                val stripeGap = 22f
                                // The bound is the button's diagonal. At 3x density the 180 dp
                                // button is 540 px square, giving about 763.7 px. x then runs from
                                // −763.7 to just under 1527.4 in 30 px steps, which draws 77
                                // stripes.
                                val maxOffset = sqrt(size.width * size.width + size.height * size.height)

                                // Rotating by −45° around the centre turns the vertical rectangles
                                // into diagonal stripes. withTransform restores the untransformed
                                // canvas after the block.
                                withTransform({
                                    rotate(degrees = -45f, pivot = Offset(size.width / 2f, size.height / 2f))
                                }) {
                                    // Starting a diagonal left of zero and ending two diagonals
                                    // right means the rotated stripes still cover every corner of
                                    // the clipped circle.
                                    var x = -maxOffset
                                    while (x < maxOffset * 2) {
                                        // Each stripe spans from −height to 2×height, three times
                                        // the button's height, so its ends stay outside the circle
                                        // after rotation.
                                        drawRect(
                                            color = Color.Black.copy(alpha = 0.15f * stripeAlpha),
                                            topLeft = Offset(x, -size.height),
                                            size = Size(stripeWidth, size.height * 3)
                                        )
                                        // Each pass advances one period, 8 px of stripe plus a 22
                                        // px gap.
                                        x += stripeWidth + stripeGap
                                    }
                                }
                            }
                        }
                        .clickable(
                            interactionSource = mainButtonInteractionSource,
                            indication = null
                        ) {
                            // indication is null, so this counter-driven ring replaces the default
                            // press ripple. The click does not check btnState, so a tap in any
                            // state restarts the ring and calls sendSignal.
                            rippleTrigger++
                            viewModel.sendSignal()
                        }
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // When btnState changes, the incoming label fades in over 250 ms while scaling
                    // up from 0.94, and the outgoing label fades out in 150 ms.
                    AnimatedContent(
                        targetState = btnState,
                        transitionSpec = {
                            (fadeIn(tween(250)) + scaleIn(initialScale = 0.94f, animationSpec = tween(250)))
                                .togetherWith(fadeOut(tween(150)))
                        },
                        label = "button_text_animation"
                    ) { state ->
                        val textStyle = MaterialTheme.typography.titleMedium.copy(
                            color = if (state == MainState.ErrorServerRespondSignal) Graphite10 else Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        // The labels cover the same four states as signalColor. The error label
                        // uses dark Graphite10 text on orange, and the other three use white.
                        Text(
                            text = when (state) {
                                MainState.BeforeSendSignal -> "SEND\nSIGNAL"
                                MainState.RequestServerSignal -> "SIGNAL\nSENDING"
                                MainState.ServerRespondSignal -> "SUCCESS!"
                                MainState.ErrorServerRespondSignal -> "ERROR!"
                            },
                            style = textStyle,
                            lineHeight = 24.sp
                        )
                    }
                }
            }

            // ── Инфо-блок снизу ──
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1.2f)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                color = Graphite20,
                tonalElevation = 8.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Информационный блок",
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = GraphiteVariant90,
                            fontWeight = FontWeight.SemiBold
                        ),
                        modifier = Modifier.padding(bottom = 20.dp)
                    )

                    // Binding uiState to a local val lets each branch smart-cast it and read that
                    // subtype's fields, such as dist or message.
                    when (val state = uiState) {
                        is MainUiState.Loading -> {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = Blue80,
                                    strokeWidth = 3.dp
                                )
                                Spacer(modifier = Modifier.width(16.dp))
                                Text(
                                    text = "Подключение к серверу...",
                                    color = GraphiteVariant80,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                        is MainUiState.Connected -> {
                            Text(
                                text = "Соединение установлено! Ждем сигнал...",
                                color = SignalGreen,
                                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium)
                            )
                        }
                        is MainUiState.Success -> {
              
                            // A distance of 0 shows the same waiting text as the Connected branch
                            // instead of a "0 км" row.
                            if (state.dist == 0) {
                                Text(
                                    text = "Соединение установлено! Ждем сигнал...",
                                    color = SignalGreen,
                                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium)
                                )
                            } else {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(16.dp),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // Distance is shown in kilometres and duration in minutes. dir
                                    // is printed as it comes, followed by a space.
                                    InfoRow("Дистанция", "${state.dist} км")
                                    Divider(thickness = 1.dp, color = Graphite30)
                                    InfoRow("Время в пути", "${state.dur} мин.")
                                    Divider(thickness = 1.dp, color = Graphite30)
                                    InfoRow("Сигнал с", "${state.dir} ")
                                }
                            }
                        }
                        is MainUiState.Error -> {
                            Row(
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // The warning sign has its own Text so that the message wraps
                                // beside it and not under it.
                                Text(
                                    text = "⚠️", 
                                    style = MaterialTheme.typography.titleLarge, 
                                    modifier = Modifier.padding(end = 8.dp)
                                )
                                // The message is interpolated straight into the prefix, so
                                // whatever string the view model supplies is shown in full.
                                Text(
                                    text = "Ошибка: ${state.message}",
                                    color = Error80,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * fillMaxWidth together with SpaceBetween pins the label to the left edge and the value to the
 * right edge of the panel.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = GraphiteVariant80,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = value,
            color = Graphite95,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}

/**
 * Green or red comes only from isActive. The 40 dp circle uses that colour at 15 % opacity behind
 * a full-strength 20 dp icon, and the whole circle is clickable.
 */
@Composable
private fun StatusIndicator(
    isActive: Boolean,
    activeIcon: ImageVector,
    inactiveIcon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit
) {
    val color = if (isActive) SignalGreen else SignalRed
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.15f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = if (isActive) activeIcon else inactiveIcon,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = color
        )
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets this work from a Context that is not an Activity. Adding CLEAR_TASK
 * clears any existing task for the settings activity before it starts.
 */
private fun openSystemSettings(context: Context, action: String) {
    val intent = Intent(action).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }
    // If no activity handles the action, startActivity throws ActivityNotFoundException, and
    // nothing here catches it.
    context.startActivity(intent)
}
