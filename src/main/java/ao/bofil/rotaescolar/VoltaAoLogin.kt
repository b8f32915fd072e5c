/*
 * When the session is invalid, confirms the return with the repository, then navigates to login.
 */
package ao.bofil.rotaescolar

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.navigation.Rotas

suspend fun voltaAoLogin(
    repository: BofilRepository,
    navController: NavHostController,
    sessaoValidaState: State<Boolean>
) {
    if (!sessaoValidaState.value) {
        repository.confirmarVoltaAoLogin()

        navController.navigate(Rotas.LOGIN) {
            // Pops back-stack entries so Back does not lead into the expired session.
            popUpTo(0) {
                inclusive = true
            }
        }
    }
}
