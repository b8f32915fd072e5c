/*
 * Starts closing the navigation drawer, then runs the given callback, all as one no-argument
 * function.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseDrawerAndAbrirNotificacoesAction(
    private val escopoDrawer: CoroutineScope,
    private val aoAbrirNotificacoes: () -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        escopoDrawer.launch { drawerState.close() }
        // Called right after launch returns, before the close finishes, so both can overlap.
        aoAbrirNotificacoes()
    }
}
