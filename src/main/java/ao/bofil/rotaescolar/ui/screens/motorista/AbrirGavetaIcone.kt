/*
 * Draws a menu icon button that opens the navigation drawer when tapped.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AbrirGavetaIcone(
    escopoDrawer: CoroutineScope,
    drawerState: DrawerState,
) {
    // open() suspends while the drawer animates, so the click launches it in the given scope
    // instead of calling it from the non-suspending handler.
    IconButton(onClick = { escopoDrawer.launch { drawerState.open() } }) {
        Icon(Icons.Default.Menu, contentDescription = "Abrir menu lateral")
    }
}
