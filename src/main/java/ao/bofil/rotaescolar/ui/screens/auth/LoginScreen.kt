/*
 * Draws the login form and leaves it once a login succeeds. Typing and the Entrar tap go to
 * LoginViewModel. Its estado flow feeds every field, the error banner and the button's loading
 * flag. The screen also reads perfilAutenticado from that same state and, by its value, calls one
 * of the two home callbacks. Account creation is only a navigation callback and touches no
 * view-model state.
 */
package ao.bofil.rotaescolar.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ao.bofil.rotaescolar.R
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.Ink
import ao.bofil.rotaescolar.ui.theme.Paper

@Composable
fun LoginScreen(
    repository: BofilRepository,
    onNavigateToEncarregado: () -> Unit,
    onNavigateToMotorista: () -> Unit,
    onNavigateToRegisto: () -> Unit,
) {
    // viewModel() reuses the instance the current ViewModelStoreOwner already holds, so the
    // factory and its repository are used only on first creation, and typed text survives
    // recomposition and configuration changes.
    val viewModel: LoginViewModel = viewModel(factory = LoginViewModel.Factory(repository))
    val estado by viewModel.estado.collectAsState()

    // Keyed on the profile, so the home opens once when a login succeeds. The profile sets are
    // the same as in destinoInicial.
    LaunchedEffect(estado.perfilAutenticado) {
        // A null profile, before any login, matches no branch and does nothing; a profile outside
        // these four values also leaves the user on this screen.
        when (estado.perfilAutenticado) {
            "encarregado" -> onNavigateToEncarregado()
            "motorista", "cobrador", "assistente_motorista" -> onNavigateToMotorista()
        }
    }

    Column(
        Modifier.fillMaxSize().background(Paper).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        Image(painterResource(R.drawable.logo_bofil), null, Modifier.size(96.dp).clip(CircleShape))
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.app_name), color = Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(28.dp))
        // The field takes an e-mail or a phone number as typed; the Email keyboard type only
        // changes the on-screen keyboard and checks nothing.
        OutlinedTextField(value = estado.email, onValueChange = viewModel::onEmailChange, modifier = Modifier.fillMaxWidth(), label = { Text("E-mail ou telemóvel") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(value = estado.password, onValueChange = viewModel::onPasswordChange, modifier = Modifier.fillMaxWidth(), label = { Text("Senha") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        Spacer(Modifier.height(20.dp))
        // The banner appears only while erro is non-null, and its bottom padding keeps it off the
        // button.
        if (estado.erro != null) FaixaErro(estado.erro!!, Modifier.padding(bottom = 14.dp))
        // The button gets carregando from the same state, so it reflects the request the view
        // model has in flight.
        BotaoPrimario("Entrar", carregando = estado.carregando, onClick = viewModel::autenticar)
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onNavigateToRegisto) { Text("Criar conta de encarregado", color = BofilRed) }
    }
}
