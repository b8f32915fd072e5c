/*
 * Adds one route card per entry to a lazy list, taking the routes from a Compose State. Each item
 * binds the three per-route callbacks to its route and follows the card with a fixed gap.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import ao.bofil.rotaescolar.data.model.Rota
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun LazyListScope.RotasLazyListContent(
    rotasState: State<List<Rota>>,
    aoAbrirManifesto: (Rota) -> Unit,
    aoAbrirScanner: (Rota) -> Unit,
    aoAbrirOcorrencia: (Rota) -> Unit,
) {
    val rotas by rotasState
    // With a null key, items are identified by position, so inserting or removing a route moves
    // remembered state to whichever route now sits at that index.
    items(
        count = rotas.size,
        key = null,
        contentType = { null }
    ) { index ->
        val rota = rotas[index]
        // Keying on both the callback and the route rebuilds the lambda only when either changes,
        // so CartaoRota keeps getting the same instance across recompositions.
        val manifesto = remember(aoAbrirManifesto, rota) {
            { aoAbrirManifesto(rota) }
        }
        val scanner = remember(aoAbrirScanner, rota) {
            { aoAbrirScanner(rota) }
        }
        val ocorrencia = remember(aoAbrirOcorrencia, rota) {
            { aoAbrirOcorrencia(rota) }
        }
        CartaoRota(rota, manifesto, scanner, ocorrencia)
        // The 14 dp gap follows every card, the last one included.
        Spacer(Modifier.height(14.dp))
    }
}
