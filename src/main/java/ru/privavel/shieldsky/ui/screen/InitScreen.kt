package ru.privavel.shieldsky.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel
import ru.privavel.shieldsky.data.uuid.initUUID
import ru.privavel.shieldsky.ui.theme.Blue80
import ru.privavel.shieldsky.ui.theme.Graphite10
import ru.privavel.shieldsky.ui.viewmodel.InitState
import ru.privavel.shieldsky.ui.viewmodel.InitViewModel

@Composable
fun InitScreen(
    toMainScreen: () -> Unit,
    toErrorScreen: (String) -> Unit,
    viewModel: InitViewModel = koinViewModel(),
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Runs each time Init enters composition, so a return from Error tries again.
    LaunchedEffect(Unit) {
        // UserRepositoryImpl registers only a stored id; it is read on the main thread, where the
        // navigation below must run
        withContext(Dispatchers.Main.immediate) { initUUID(context) }
        // An earlier try's result stands until initUser's coroutine starts, so the wait skips it
        val earlier = viewModel.state.value
        viewModel.initUser()
        when (val result = viewModel.state.first { it != InitState.Loading && it !== earlier }) {
            is InitState.Error -> toErrorScreen(result.errorMessage)
            else -> toMainScreen()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Graphite10),
        contentAlignment = Alignment.Center
    ) {
        if (state == InitState.Loading) {
            CircularProgressIndicator(color = Blue80)
        }
    }
}
