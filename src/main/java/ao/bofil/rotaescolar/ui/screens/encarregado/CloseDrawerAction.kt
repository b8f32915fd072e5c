/*
 * Closes a navigation drawer when called as a plain no-argument function.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseDrawerAction(
    private val escopoDrawer: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // close() suspends, so launch runs it in the given scope and invoke returns at once.
        escopoDrawer.launch { drawerState.close() }
    }
}
