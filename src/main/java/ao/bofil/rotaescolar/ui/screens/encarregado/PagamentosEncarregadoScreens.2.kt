package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.model.AreaPagamentosResponse
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.theme.PaperDim

/** Carrega a área de pagamentos uma vez e mostra o carregamento, o erro, o vazio ou a lista de alunos. */
@Composable
fun AreaPagamentosScreen(
    repository: BofilRepository,
    aoVoltar: () -> Unit,
    aoPagarMensalidade: (Int, String) -> Unit,
    aoPagarAdiantado: (Int) -> Unit,
    aoAbrirColetivo: () -> Unit
) {
    // Starts as loading so the first frame shows the spinner before the request returns; remember
    // keeps the result across recompositions.
    var carga by remember { mutableStateOf<Carga<AreaPagamentosResponse>>(Carga.Carregando) }
    // Keyed on Unit, so the request runs once when the screen enters composition, not on
    // recomposition; a failure stays on screen until the screen is left and reopened.
    LaunchedEffect(Unit) {
        carga = when (val r = repository.areaPagamentos()) {
            is Resultado.Sucesso -> Carga.Ok(r.dados)
            is Resultado.Erro -> Carga.Falha(r.mensagem)
            // Um pagamento pendente também é mostrado como mensagem.
            is Resultado.Pendente -> Carga.Falha(r.mensagem)
        }
    }
    Scaffold(
        topBar = { TopAppBar(title = {},
            navigationIcon = { IconButton(onClick = aoVoltar) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(PaperDim)) {
            // Copying the delegated state into a local lets the branches smart-cast it and read
            // one consistent value.
            when (val c = carga) {
                is Carga.Carregando -> CarregandoTelaCompleta()
                is Carga.Falha -> EcraMensagem(c.mensagem)
                is Carga.Ok -> {
                    // An empty student list gets its own message instead of a blank list.
                    if (c.dados.alunos.isEmpty()) {
                        EcraMensagem("Ainda não tem nenhum filho inscrito.")
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            AlunosItems(c.dados.alunos, aoPagarMensalidade, aoPagarAdiantado, aoAbrirColetivo)
                        }
                    }
                }
            }
        }
    }
}
