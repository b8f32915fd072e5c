/*
 * Renders NovoAlunoScreen as a navigation destination, handing it the shared repository and
 * returning to the previous back-stack entry when its aoVoltar callback fires.
 */
package ao.bofil.rotaescolar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.encarregado.NovoAlunoScreen

internal class NovoAlunoDestination(
    private val repository: BofilRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        NovoAlunoScreen(
            repository = repository,
            aoVoltar = { navController.popBackStack() }
        )
    }
}
