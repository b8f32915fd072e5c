package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ação do item de notificações do drawer: fecha o drawer e abre as notificações. */
internal class DrawerNotificacoesAction(
    private val escopoDrawer: CoroutineScope,
    private val aoAbrirNotificacoes: () -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // The close is only started here; notifications open without waiting for the drawer
        // animation to finish.
        escopoDrawer.launch { drawerState.close() }
        aoAbrirNotificacoes()
    }
}
