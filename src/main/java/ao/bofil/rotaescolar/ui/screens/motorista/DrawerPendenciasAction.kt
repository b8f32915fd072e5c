package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ação do item de pendências do drawer: fecha o drawer e abre as pendências. */
internal class DrawerPendenciasAction(
    private val escopoDrawer: CoroutineScope,
    private val aoAbrirPendencias: () -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // The close is only started here; pendências open without waiting for the drawer animation
        // to finish.
        escopoDrawer.launch { drawerState.close() }
        aoAbrirPendencias()
    }
}
