/*
 * Shows the notification list for the given repository and lets the user go back. A
 * NotificacoesViewModel built through its factory supplies two state flows, the list and a loading
 * flag, which the screen collects and renders as a loading view, an empty message or a list of
 * cards. Loading is requested once when the screen enters composition. Tapping a card passes that
 * notification's id to marcarLida, and the back arrow calls aoVoltar.
 */
package ao.bofil.rotaescolar.ui.screens.comum

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import ao.bofil.rotaescolar.data.model.Notificacao
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.PaperDim

/**
 * Centro de notificações.
 */
@Composable
fun NotificacoesScreen(repository: BofilRepository, aoVoltar: () -> Unit) {
    // The ViewModel is kept by the surrounding ViewModelStoreOwner, so recompositions get the same
    // instance and the factory is used only when none exists yet.
    val viewModel: NotificacoesViewModel = viewModel(
        factory = NotificacoesViewModel.Factory(repository)
    )
    // collectAsState recomposes the screen whenever either flow emits a new value.
    val notificacoes by viewModel.notificacoes.collectAsState()
    val carregando   by viewModel.carregando.collectAsState()

    // Keyed on Unit, this runs when the screen enters composition and not on later recompositions;
    // leaving and re-entering composition runs carregar again.
    LaunchedEffect(Unit) { viewModel.carregar() }

    Scaffold(
        topBar = {
            TopAppBar(
                title          = { NotificacoesTitulo() },
                navigationIcon = { BotaoVoltar(aoVoltar) }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(PaperDim), contentAlignment = Alignment.TopStart) {
            // The loading flag is checked first, so while carregando is true any list already held
            // stays hidden.
            when {
                carregando -> CarregandoTelaCompleta()
                notificacoes.isEmpty() -> {
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.NotificationsNone,
                                null,
                                modifier = Modifier.size(56.dp),
                                tint     = Color.Gray
                            )
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "Sem notificações por agora.",
                                color = Color.Gray
                            )
                        }
                    }
                }
                else -> {
                    LazyColumn(contentPadding = PaddingValues(16.dp)) {
                        // Keying items by id keeps each row's identity when the list changes; the
                        // ids must be unique within the list, or LazyColumn throws.
                        items(notificacoes, key = { it.id }) { n ->
                            CartaoNotificacao(
                                n        = n,
                                onClick  = { viewModel.marcarLida(n.id) }
                            )
                            // The spacer follows every card, including the last, so the end of the
                            // list gets 8dp on top of the 16dp content padding.
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificacoesTitulo() {
    Text("Notificações")
}

@Composable
private fun BotaoVoltar(aoVoltar: () -> Unit) {
    // "Voltar" is the icon's content description, read out by accessibility services.
    IconButton(onClick = aoVoltar) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
}

/**
 * Renders one notification, styled as unread when lida is 0. Unread cards get 2dp tonal elevation,
 * a bold title and an 8dp red dot followed by a 10dp gap. Read cards put an 18dp spacer in that
 * place instead, so titles line up across both kinds (8 + 10 = 18).
 */
@Composable
private fun CartaoNotificacao(n: Notificacao, onClick: () -> Unit) {
    // lida == 0 marca uma notificação ainda por ler
    val naoLida = n.lida == 0
    Surface(
        onClick         = onClick,
        modifier        = Modifier.fillMaxWidth(),
        shape           = RoundedCornerShape(14.dp),
        color           = Color.White,
        tonalElevation  = if (naoLida) 2.dp else 0.dp,
        border          = null
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            if (naoLida) {
                Box(Modifier.size(8.dp).background(BofilRed, CircleShape))
                Spacer(Modifier.width(10.dp))
            } else {
                Spacer(Modifier.width(18.dp))
            }
            // weight(1f) gives the text column all the row width left after the dot or spacer.
            Column(Modifier.weight(1f)) {
                Text(
                    n.titulo,
                    fontWeight = if (naoLida) FontWeight.Bold else FontWeight.Normal
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    n.mensagem,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                // When criado_em is null, both the spacer and the date line are skipped; otherwise
                // the string is shown as it is, with no formatting.
                n.criado_em?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        it,
                        color = Color.LightGray,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
