/*
 * Hosts the app's Compose UI in a forced dark theme and wires its four screens into one navigation
 * graph with typed routes. Control starts at the init screen, which reports either success or an
 * error message through two callbacks. Each callback pushes the next route, while the settings and
 * error screens leave by popping the back stack.
 */
package ru.privavel.shieldsky.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import ru.privavel.shieldsky.ui.screen.ErrorScreen
import ru.privavel.shieldsky.ui.screen.InitScreen
import ru.privavel.shieldsky.ui.screen.MainScreen
import ru.privavel.shieldsky.ui.screen.SettingsScreen
import ru.privavel.shieldsky.ui.theme.AppTheme
import ru.privavel.shieldsky.utils.screens.Routers

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Night mode is fixed to dark at the AppCompat level, matching the true passed to AppTheme
        // below, whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_YES
        )

        setContent {
            AppTheme(true) {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = Routers.Init) {
                    composable<Routers.Init> {
                        InitScreen(
                            {
                                // Init screen is removed from the back stack once done
                                navController.navigate(Routers.Main) {
                                    popUpTo(Routers.Init) { inclusive = true }
                                }
                            },
                            { errorText ->
                                navController.navigate(Routers.Error(errorText))
                            }
                        )
                    }
                    composable<Routers.Main> {
                        MainScreen({ navController.navigate(Routers.Settings) })
                    }
                    composable<Routers.Settings> {
                        // Popping to Main non-inclusively keeps Main on top, even if more than one
                        // destination sits above it.
                        SettingsScreen({ navController.popBackStack(Routers.Main, inclusive = false) })
                    }
                    composable<Routers.Error> { backStackEntry ->
                        val errorRoute = backStackEntry.toRoute<Routers.Error>()
                        // The message is rebuilt from the entry's typed arguments. Init stays on
                        // the stack along the error path, so going back returns to the init
                        // screen.
                        ErrorScreen(errorRoute.message) { navController.popBackStack() }
                    }
                }
            }
        }
    }
}
