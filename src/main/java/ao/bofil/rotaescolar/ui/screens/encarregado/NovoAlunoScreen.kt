/*
 * Renders the enrollment form a guardian uses to register a new student, reading every field
 * value, list, loading flag and message from the view-model's `estado` and sending each edit back
 * through that view-model's callbacks. A non-null success message swaps the whole form for a
 * confirmation view, and `pendenteLocal` then picks between a pending banner and a success banner
 * with a follow-up note. The two dropdowns share a generic private selector that keeps its own
 * open/closed flag and will not open while the lists are loading. Leaving the screen is always
 * left to the caller through `aoVoltar`.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.screens.comum.FaixaPendente
import ao.bofil.rotaescolar.ui.screens.comum.FaixaSucesso

/**
 * NOVO ALUNO — formulário de inscrição para o Encarregado.
 *
 * FLUXO: preenchimento → submissão → confirmação. A inscrição fica pendente
 * de validação pela administração pelo que o passe digital NÃO é ativado
 * imediatamente — a nota na confirmação explica isto ao Encarregado.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NovoAlunoScreen(
    repository: BofilRepository,
    aoVoltar: () -> Unit
) {
    // `viewModel` returns the instance already held by the current ViewModelStoreOwner when there
    // is one, so the factory and the `repository` it captures are used only the first time.
    // Recompositions and later calls with a different repository keep the same view-model.
    val vm: NovoAlunoViewModel = viewModel(factory = NovoAlunoViewModel.Factory(repository))
    // Collecting the state here makes the screen recompose on every new `estado`, which is the
    // only path by which the typed text, the lists and the messages reach the UI.
    val estado by vm.estado.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title  = { Text("Inscrição de Novo Aluno") },
                navigationIcon = {
                    IconButton(onClick = aoVoltar) { Icon(Icons.Outlined.ArrowBack, "Voltar") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Once a success message exists the form is no longer composed at all, so the fields
            // and the submit button vanish and only the confirmation and the "Voltar" button
            // remain.
            if (estado.mensagemSucesso != null) {
                // The `pendenteLocal` flag chooses the pending banner and skips the explanatory
                // note below. For example, a message with `pendenteLocal = true` shows just the
                // pending banner, the spacer and the back button.
                if (estado.pendenteLocal) {
                    FaixaPendente(
                        mensagem = estado.mensagemSucesso!!,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )
                } else {
                    FaixaSucesso(
                        mensagem = estado.mensagemSucesso!!,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )
                    // This note only appears in the non-pending branch, next to the success
                    // banner.
                    Text(
                        "Pode voltar à lista de filhos. A administração vai validar os dados e ativar o passe digital em breve.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(Modifier.height(20.dp))
                // This button calls the same `aoVoltar` as the top-bar arrow, so both ways out
                // behave identically.
                BotaoPrimario(texto = "Voltar", onClick = aoVoltar)
            } else {
                Text(
                    "Dados do Aluno",
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(16.dp))

                // Each text field is controlled: its `value` comes from `estado`, so a keystroke
                // shows up only after the view-model publishes a new state containing it.
                OutlinedTextField(
                    value         = estado.nome,
                    onValueChange = vm::onNomeChange,
                    label         = { Text("Nome Completo do Aluno") },
                    singleLine    = true,
                    modifier      = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))

                // The date is free text. The label only hints at the AAAA-MM-DD format, and
                // nothing on this screen checks what is typed.
                OutlinedTextField(
                    value         = estado.dataNascimento,
                    onValueChange = vm::onDataNascimentoChange,
                    label         = { Text("Data de Nascimento (AAAA-MM-DD)") },
                    singleLine    = true,
                    modifier      = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))

                OutlinedTextField(
                    value         = estado.numeroDocumento,
                    onValueChange = vm::onNumeroDocumentoChange,
                    label         = { Text("Número do Documento") },
                    singleLine    = true,
                    modifier      = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))

                OutlinedTextField(
                    value         = estado.morada,
                    onValueChange = vm::onMoradaChange,
                    label         = { Text("Morada / Endereço de Residência") },
                    singleLine    = true,
                    modifier      = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))

                // Both selectors take the same `carregandoListas` flag, so the neighbourhoods and
                // the schools show "A carregar..." and stay closed together until the lists have
                // loaded.
                SeletorDropdown(
                    rotulo = "Bairro / Localidade",
                    itens = estado.bairros,
                    itemSelecionado = estado.bairroSelecionado,
                    rotuloItem = { it.nome },
                    carregando = estado.carregandoListas,
                    onSelecionar = vm::onBairroChange
                )
                Spacer(Modifier.height(12.dp))

                SeletorDropdown(
                    rotulo = "Escola",
                    itens = estado.escolas,
                    itemSelecionado = estado.escolaSelecionada,
                    rotuloItem = { it.nome },
                    carregando = estado.carregandoListas,
                    onSelecionar = vm::onEscolaChange
                )
                Spacer(Modifier.height(12.dp))

                OutlinedTextField(
                    value         = estado.turmaTurno,
                    onValueChange = vm::onTurmaTurnoChange,
                    label         = { Text("Turma / Turno (ex: 6ª Classe, Manhã)") },
                    singleLine    = true,
                    modifier      = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))

                OutlinedTextField(
                    value         = estado.parentesco,
                    onValueChange = vm::onParentescoChange,
                    label         = { Text("Parentesco com o Encarregado Principal") },
                    singleLine    = true,
                    modifier      = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))

                // This is the only multi-line field, shown at least two lines tall. Its label
                // marks it as optional.
                OutlinedTextField(
                    value         = estado.condicaoEspecial,
                    onValueChange = vm::onCondicaoEspecialChange,
                    label         = { Text("Condição de Saúde / Necessidades Especiais (opcional)") },
                    singleLine    = false,
                    minLines      = 2,
                    modifier      = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(20.dp))

                // The error banner sits just above the submit button and is visible only while the
                // form itself is shown.
                if (estado.erro != null) {
                    FaixaErro(
                        mensagem = estado.erro!!,
                        modifier = Modifier.padding(bottom = 14.dp)
                    )
                }

                // Submission goes straight to `vm::submeter`. The `carregando` state is handed to
                // the button, and any blocking of repeated taps is up to `BotaoPrimario`.
                BotaoPrimario(
                    texto     = "Submeter Inscrição",
                    carregando = estado.carregando,
                    onClick   = vm::submeter
                )

                Text(
                    "Após a submissão, a nossa equipa valida os documentos e ativa o passe digital do aluno.",
                    modifier = Modifier.padding(top = 14.dp),
                    style    = MaterialTheme.typography.bodySmall,
                    color    = Color.Gray
                )
            }
        }
    }
}

/**
 * Generic read-only dropdown. The caller supplies the items, the current selection and a function
 * that turns an item into its label. The caller keeps the selection, and this composable only
 * reports picks through `onSelecionar`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> SeletorDropdown(
    rotulo: String,
    itens: List<T>,
    itemSelecionado: T?,
    rotuloItem: (T) -> String,
    carregando: Boolean,
    onSelecionar: (T) -> Unit
) {
    // The open/closed flag lives only in this composable and is remembered per call site, so each
    // selector opens on its own. The flag resets to closed if the selector leaves the composition.
    var expandido by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expandido,
        onExpandedChange = { expandido = it && !carregando }
    ) {
        // Loading takes priority over any selection: with `carregando` true the field reads "A
        // carregar..." even if an item is already selected. With no selection and not loading, the
        // field is empty.
        val valorExibido = when {
            carregando        -> "A carregar..."
            itemSelecionado != null -> rotuloItem(itemSelecionado)
            else              -> ""
        }
        // The field is read-only and its `onValueChange` does nothing, so the text changes only
        // through the selection. `menuAnchor` ties the menu's position and the tap-to-open
        // behaviour to this field.
        OutlinedTextField(
            value         = valorExibido,
            onValueChange = {},
            readOnly      = true,
            label         = { Text(rotulo) },
            trailingIcon  = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            modifier      = Modifier
                .fillMaxWidth()
                .menuAnchor()
        )
        // Tapping outside the menu closes it without calling `onSelecionar`, so the previous
        // selection stays.
        ExposedDropdownMenu(
            expanded = expandido,
            onDismissRequest = { expandido = false }
        ) {
            // Picking an item reports it to the caller and then closes the menu. An empty `itens`
            // list still lets the menu open, but it shows no entries.
            itens.forEach { item ->
                DropdownMenuItem(
                    text = { Text(rotuloItem(item)) },
                    onClick = {
                        onSelecionar(item)
                        expandido = false
                    }
                )
            }
        }
    }
}
