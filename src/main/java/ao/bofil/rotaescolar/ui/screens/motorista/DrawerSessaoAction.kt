package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ação do item de terminar sessão do drawer: fecha o drawer e termina a sessão. */
internal class DrawerSessaoAction(
    private val escopoDrawer: CoroutineScope,
    private val aoTerminarSessao: () -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // The close is only started here; the session ends without waiting for the drawer
        // animation to finish.
        escopoDrawer.launch { drawerState.close() }
        aoTerminarSessao()
    }
}
