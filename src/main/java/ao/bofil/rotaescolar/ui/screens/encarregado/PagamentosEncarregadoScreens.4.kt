package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.model.SituacaoAluno
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.theme.AmberWarn
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.GreenTrust
import ao.bofil.rotaescolar.ui.theme.PaperDim
import ao.bofil.rotaescolar.ui.theme.Steel

@Composable
fun SituacaoPagamentosScreen(
    repository: BofilRepository,
    aoVoltar: () -> Unit,
    aoEnviarComprovativo: (Int, String) -> Unit,
    aoAbrirColetivo: (() -> Unit)? = null,
) {
    // remember keeps the result across recompositions but not across a configuration change, which
    // starts again from Carregando.
    var carga by remember {
        mutableStateOf<Carga<List<SituacaoAluno>>>(Carga.Carregando)
    }
    // Keyed on Unit, so the fetch runs once each time the screen enters composition, not on
    // recomposition. There is no retry; leaving and coming back fetches again.
    LaunchedEffect(Unit) {
        // Pendente is shown the same way as an error, with its own message, because this screen
        // has no pending state.
        carga = when (val r = repository.situacaoPagamentos()) {
            is Resultado.Sucesso -> Carga.Ok(r.dados)
            is Resultado.Erro -> Carga.Falha(r.mensagem)
            is Resultado.Pendente -> Carga.Falha(r.mensagem)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = aoVoltar) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Voltar")
                    }
                },
            )
        },
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(PaperDim),
        ) {
            when (val c = carga) {
                is Carga.Carregando -> CarregandoTelaCompleta()
                is Carga.Falha -> EcraMensagem(c.mensagem)
                is Carga.Ok -> if (c.dados.isEmpty()) {
                    // An empty list gets a message instead of an empty column, so the collective
                    // payment button is not offered when there are no children.
                    EcraMensagem("Ainda não tem nenhum filho inscrito.")
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The button appears only when a callback is given. It sits as the first
                        // list item, so it scrolls with the cards.
                        if (aoAbrirColetivo != null) {
                            item {
                                OutlinedButton(
                                    onClick = aoAbrirColetivo,
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Pagamento coletivo")
                                }
                            }
                        }
                        items(c.dados) { aluno ->
                            CartaoSituacaoAluno(aluno, aoEnviarComprovativo)
                        }
                    }
                }
            }
        }
    }
}

/** Cor da linha a partir do nome da cor; qualquer outro nome dá a cor neutra. */
private fun corDaLinha(cor: String): Color = when (cor) {
    "vermelho" -> BofilRed
    "laranja" -> AmberWarn
    "verde" -> GreenTrust
    else -> Steel
}
