/*
 * Builds a Material 3 top app bar with a menu button that opens the navigation drawer and two
 * action buttons for notifications and ending the session. Opening the drawer goes through a
 * coroutine in the caller's scope, while the two actions just forward to the caller's callbacks.
 * The context is used only to look up the exit button's label.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ao.bofil.rotaescolar.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in is required because the Material 3 TopAppBar API is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MotoristaTopBarContent(
    escopoDrawer: CoroutineScope,
    drawerState: DrawerState,
    aoAbrirNotificacoes: () -> Unit,
    aoTerminarSessao: () -> Unit,
    context: Context,
) {
    // DrawerState.open suspends until the drawer animation finishes, so it is launched in
    // escopoDrawer rather than called directly from the click handler.
    TopAppBar(
        title = { Text("App Debug") },
        navigationIcon = {
            IconButton(onClick = { escopoDrawer.launch { drawerState.open() } }) {
                Icon(Icons.Default.Menu, "Menu")
            }
        },
        actions = {
            IconButton(onClick = aoAbrirNotificacoes) {
                Icon(Icons.Default.Notifications, "Notificações")
            }
            IconButton(onClick = aoTerminarSessao) {
                // Unlike the two labels above, this accessibility description comes from string
                // resources, so it follows the device language.
                Icon(Icons.AutoMirrored.Filled.ExitToApp, context.getString(R.string.sair))
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.White
        )
    )
}
