/*
 * Adds a lazy list's content of student cards to a caller's LazyListScope, with an optional
 * collective-payment button at the top. Each card's actions are passed back to the caller as
 * callbacks, with the tapped student as the argument.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.model.Aluno

fun LazyListScope.encarregadoHomeScreenLazyContent(
    alunos: State<List<Aluno>>,
    aoAbrirPagamentoColetivo: () -> Unit,
    aoAbrirPasse: (Aluno) -> Unit,
    aoAbrirMensalidades: (Aluno) -> Unit,
    aoAbrirHistorico: (Aluno) -> Unit,
    aoAbrirLocalizacao: (Aluno) -> Unit
) {
    // The collective button is shown only for two or more students; for example, a list of 1
    // student shows just that card, and an empty list shows nothing.
    if (alunos.value.size >= 2) {
        item {
            OutlinedButton(
                onClick = aoAbrirPagamentoColetivo,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(999.dp)
            ) {
                Text("Pagar Mensalidades de Todos")
            }
            // Sits inside the same item as the button, so the gap appears only when the button
            // does.
            Spacer(Modifier.height(12.dp))
        }
    }

    // Each card's lambdas capture their own aluno, so the caller's callback gets the student whose
    // card was tapped.
    items(alunos.value) { aluno ->
        CartaoAluno(
            aluno = aluno,
            onAbrirPasse = { aoAbrirPasse(aluno) },
            onAbrirMensalidades = { aoAbrirMensalidades(aluno) },
            onAbrirHistorico = { aoAbrirHistorico(aluno) },
            onAbrirLocalizacao = { aoAbrirLocalizacao(aluno) }
        )
        // Added after every card, the last one included, giving a 12 dp gap below each.
        Spacer(Modifier.height(12.dp))
    }
}
