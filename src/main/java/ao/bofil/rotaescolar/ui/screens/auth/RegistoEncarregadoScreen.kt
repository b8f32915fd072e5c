/*
 * Draws the guardian sign-up form. Each field writes through its own RegistoViewModel handler, and
 * the Criar conta button calls registar. The screen only observes estado and calls onSuccess when
 * that state reports sucesso. The back arrow calls onNavigateBack without going through the view
 * model.
 */
package ao.bofil.rotaescolar.ui.screens.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro

@Composable
fun RegistoEncarregadoScreen(
    repository: BofilRepository,
    onSuccess: () -> Unit,
    onNavigateBack: () -> Unit,
) {
    // The factory runs only when the current ViewModelStoreOwner has no RegistoViewModel yet;
    // later compositions get the same instance and its state.
    val viewModel: RegistoViewModel = viewModel(factory = RegistoViewModel.Factory(repository))
    val estado by viewModel.estado.collectAsState()

    // The repository has already stored the new session when sucesso turns true.
    LaunchedEffect(estado.sucesso) {
        // The effect runs when sucesso changes and when the screen enters composition, so
        // onSuccess fires again if the screen is composed while the flag is still true; false does
        // nothing.
        if (estado.sucesso) onSuccess()
    }

    // The content padding from Scaffold keeps the form clear of the top bar.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Criar conta") }, navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") } }) },
        content = { padding ->
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp)) {
                OutlinedTextField(value = estado.nome, onValueChange = viewModel::onNomeChange, modifier = Modifier.fillMaxWidth(), label = { Text("Nome") }, singleLine = true)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(value = estado.email, onValueChange = viewModel::onEmailChange, modifier = Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                Spacer(Modifier.height(12.dp))
                // The Phone keyboard type only shapes the keyboard; no format check happens on
                // this screen.
                OutlinedTextField(value = estado.telefone, onValueChange = viewModel::onTelefoneChange, modifier = Modifier.fillMaxWidth(), label = { Text("Telefone") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(value = estado.password, onValueChange = viewModel::onPasswordChange, modifier = Modifier.fillMaxWidth(), label = { Text("Senha") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                Spacer(Modifier.height(20.dp))
                // The banner shows only while erro is non-null and sits above the button, whose
                // loading flag comes from the same state.
                if (estado.erro != null) FaixaErro(estado.erro!!, Modifier.padding(bottom = 14.dp))
                BotaoPrimario("Criar conta", carregando = estado.carregando, onClick = viewModel::registar)
            }
        }
    )
}
