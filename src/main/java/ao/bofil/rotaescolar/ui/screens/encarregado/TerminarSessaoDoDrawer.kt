/*
 * Wraps a drawer entry as a no-argument function that starts closing the drawer, then calls
 * aoTerminarSessao.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TerminarSessaoDoDrawer(
    private val escopoDrawer: CoroutineScope,
    private val aoTerminarSessao: () -> Unit,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so the session-ending callback runs without waiting for the
        // close animation.
        escopoDrawer.launch { drawerState.close() }
        aoTerminarSessao()
    }
}
