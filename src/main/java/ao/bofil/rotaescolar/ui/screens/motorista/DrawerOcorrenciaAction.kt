package ao.bofil.rotaescolar.ui.screens.motorista

import ao.bofil.rotaescolar.data.model.Rota
import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ação do item de ocorrência do drawer: fecha o drawer e pede a rota para abrir a ocorrência. */
internal class DrawerOcorrenciaAction(
    private val escopoDrawer: CoroutineScope,
    private val escolherRota: ((Rota) -> Unit) -> Unit,
    private val aoAbrirOcorrencia: (Rota) -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so the route choice starts while the drawer is still animating
        // closed, not after.
        escopoDrawer.launch { drawerState.close() }
        escolherRota(aoAbrirOcorrencia)
    }
}
