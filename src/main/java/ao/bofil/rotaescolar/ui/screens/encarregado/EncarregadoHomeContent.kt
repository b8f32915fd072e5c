/*
 * Renders the body of the guardian's home panel, picking one of four views from its parameters: a
 * full-screen loading indicator, an error message, an empty-list notice, or a scrolling list. The
 * list opens with a collective-payment shortcut and then shows one card per student. Each student
 * card gets callbacks already bound to that student, so the caller learns which child was tapped.
 * No state is kept here, and every view comes from the arguments.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ao.bofil.rotaescolar.data.model.Aluno
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.theme.PaperDim

// ── Corpo do painel ───────────────────────────────────────────────────────────

@Composable
private fun EncarregadoHomeContent(
    padding: PaddingValues,
    alunos: List<Aluno>,
    carregando: Boolean,
    erro: String?,
    aoAbrirPagamentoColetivo: () -> Unit,
    aoAbrirPasse: (Aluno) -> Unit,
    aoAbrirMensalidades: (Aluno) -> Unit,
    aoAbrirHistorico: (Aluno) -> Unit,
    aoAbrirLocalizacao: (Aluno) -> Unit,
) {
    // Padding comes before the background, so the PaperDim fill stays inside the area the caller
    // leaves free.
    Box(modifier = Modifier.padding(padding).fillMaxSize().background(PaperDim)) {
        // Branch order sets priority. Loading hides an error, and an error hides any students, so
        // carregando=true with erro set still shows only the loading view.
        when {
            carregando -> CarregandoTelaCompleta()

            erro != null -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(erro, color = Color.Gray)
            }

            // Reached only with no loading and no error, so the collective-payment shortcut shows
            // only when at least one student exists.
            alunos.isEmpty() -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // A null content description marks the icon as decorative, and the text below
                    // carries the meaning.
                    Icon(Icons.Default.ChildCare, null, modifier = Modifier.size(64.dp), tint = Color.Gray)
                    Spacer(Modifier.height(12.dp))
                    Text("Ainda não tem nenhum filho inscrito.", color = Color.Gray)
                }
            }

            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                content = {
                    item(key = "_pagto_coletivo") {
                        // The fixed key keeps this header stable while students use their id as
                        // key, so ids in alunos must be unique, because LazyColumn rejects
                        // duplicate keys.
                        PagamentoColetivoCard(aoAbrir = aoAbrirPagamentoColetivo)
                    }

                    items(items = alunos, key = { it.id }) { aluno ->
                        // perfil do filho e atalhos dos servicos
                        CartaoAluno(
                            aluno = aluno,
                            onAbrirPasse = { aoAbrirPasse(aluno) },
                            onAbrirMensalidades = { aoAbrirMensalidades(aluno) },
                            onAbrirHistorico = { aoAbrirHistorico(aluno) },
                            onAbrirLocalizacao = { aoAbrirLocalizacao(aluno) }
                        )

                        // The spacer sits inside each item, so the gap also follows the last card
                        // and adds to the 16dp bottom padding.
                        Spacer(Modifier.height(16.dp))
                    }
                }
            )
        }
    }
}

/** Atalho para o pagamento coletivo, por cima dos cartões dos filhos. */
@Composable
private fun PagamentoColetivoCard(aoAbrir: () -> Unit) {
    // The button fills the list width, which sits inside the list's 16dp content padding.
    OutlinedButton(onClick = aoAbrir, modifier = Modifier.fillMaxWidth()) {
        Text("Pagamento Coletivo")
    }
}
