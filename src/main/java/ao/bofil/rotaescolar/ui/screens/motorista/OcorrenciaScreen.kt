/*
 * Shows a form for recording an incident on the route given by rotaId, then a result view once it
 * has been sent. State flows one way: the view model's estado is collected here, and user actions
 * go back through onTipoChange, onDescricaoChange and submeter. The screen keeps no state of its
 * own, so every field, selection, error and loading flag shown comes from estado. The result view
 * appears once estado.sucesso is set.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.screens.comum.FaixaPendente
import ao.bofil.rotaescolar.ui.screens.comum.FaixaSucesso

/**
 * The first item of each pair is the value stored through onTipoChange and compared with
 * estado.tipo; the second is only the label shown. If estado.tipo matches no value, no radio
 * button is selected.
 */
private val TIPOS = listOf(
    "aluno_ausente" to "Aluno ausente no ponto",
    "aluno_sem_passe" to "Aluno sem passe",
    "avaria_viatura" to "Avaria na viatura",
    "outro" to "Outro"
)

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OcorrenciaScreen(repository: BofilRepository, rotaId: Int, aoVoltar: () -> Unit) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // factory and its repository are used only when that instance is first created. rotaId is not
    // part of the factory and is passed to submeter instead.
    val viewModel: OcorrenciaViewModel = viewModel(factory = OcorrenciaViewModel.Factory(repository))
    // Each new value emitted by estado recomposes the screen with the latest form state.
    val estado by viewModel.estado.collectAsState()

    Scaffold(
        topBar = { TopAppBar(title = { Text("Registar Ocorrência") }, navigationIcon = { IconButton(onClick = aoVoltar) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") } }) },
        content = { padding ->
            Column(Modifier.fillMaxSize().padding(padding).padding(20.dp)) {
                // A non-null sucesso replaces the whole form with the result view. The form stays
                // hidden for as long as sucesso stays set.
                if (estado.sucesso != null) {
                    // pendenteLocal only chooses which banner shows the message, the pending one
                    // or the success one. The text is the same sucesso string in both cases.
                    if (estado.pendenteLocal) FaixaPendente(estado.sucesso!!, Modifier.padding(bottom = 16.dp))
                    else FaixaSucesso(estado.sucesso!!, Modifier.padding(bottom = 16.dp))
                    Spacer(Modifier.height(20.dp))
                    BotaoPrimario("Voltar", onClick = aoVoltar)
                } else {
                    Text("Tipo de Ocorrência", style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(10.dp))
                    TIPOS.forEach { (valor, rotulo) ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The selection comes only from view model state, so a tap shows after
                            // onTipoChange updates estado.
                            RadioButton(selected = estado.tipo == valor, onClick = { viewModel.onTipoChange(valor) })
                            Text(rotulo)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Each keystroke is forwarded to the view model. The field shows only the
                    // descricao it stores, so input it does not keep will not appear.
                    OutlinedTextField(value = estado.descricao, onValueChange = viewModel::onDescricaoChange, modifier = Modifier.fillMaxWidth(), label = { Text("Descrição (opcional)") }, minLines = 4)
                    Spacer(Modifier.height(20.dp))
                    // The error banner sits just above the submit button and is shown only while
                    // erro is non-null.
                    if (estado.erro != null) FaixaErro(estado.erro!!, Modifier.padding(bottom = 14.dp))
                    // carregando is passed to the button so it can reflect an ongoing submission.
                    BotaoPrimario("Registar Ocorrência", carregando = estado.carregando, onClick = { viewModel.submeter(rotaId) })
                }
            }
        }
    )
}
