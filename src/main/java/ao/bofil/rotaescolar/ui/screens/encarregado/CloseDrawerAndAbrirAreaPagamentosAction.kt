/*
 * Starts closing the navigation drawer, then runs the given callback, all as one no-argument
 * function.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseDrawerAndAbrirAreaPagamentosAction(
    private val escopoDrawer: CoroutineScope,
    private val aoAbrirAreaPagamentos: () -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        escopoDrawer.launch { drawerState.close() }
        // This does not wait for the launched close, so it runs while the drawer may still be
        // animating shut.
        aoAbrirAreaPagamentos()
    }
}
