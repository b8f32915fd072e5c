/*
 * Starts closing the navigation drawer, then runs the given callback as one no-argument function.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseDrawerAndNovoAlunoAction(
    private val escopoDrawer: CoroutineScope,
    private val aoNovoAluno: () -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        escopoDrawer.launch { drawerState.close() }
        // This runs without waiting for the drawer to finish closing.
        aoNovoAluno()
    }
}
