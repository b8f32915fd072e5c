/*
 * Wraps a drawer entry as a no-argument function that starts closing the drawer, then calls
 * aoAbrirPendencias.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AbrirPendenciasDoDrawer(
    private val escopoDrawer: CoroutineScope,
    private val aoAbrirPendencias: () -> Unit,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so the callback runs without waiting for the close animation.
        escopoDrawer.launch { drawerState.close() }
        aoAbrirPendencias()
    }
}
