/*
 * Shows a guardian's enrolled children and routes every action out through the navigation
 * callbacks passed in by the caller. The screen gets a view model built from the repository and
 * collects its children list, loading flag and error message as Compose state. It also collects
 * the repository's pending-sync list. It loads once on entry and again, with true, whenever
 * AtualizarAutomaticamente calls back. A modal drawer and a Scaffold wrap a LazyColumn of
 * CartaoAluno cards, and each card hands its own Aluno to the matching callback.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ao.bofil.rotaescolar.data.model.Aluno
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.AtualizarAutomaticamente
import ao.bofil.rotaescolar.ui.screens.comum.AvisoSemLigacao
import ao.bofil.rotaescolar.ui.screens.comum.EstadoBadge
import ao.bofil.rotaescolar.ui.screens.comum.ItemMenuLateral
import ao.bofil.rotaescolar.ui.screens.comum.MenuLateralApp
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.PaperDim
import kotlinx.coroutines.launch

/**
 * Every drawer entry closes the drawer before calling its callback, so the drawer is never left
 * open over the next screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EncarregadoHomeScreen(
    repository: BofilRepository,
    aoAbrirPasse: (Aluno) -> Unit,
    aoAbrirMensalidades: (Aluno) -> Unit,
    aoAbrirHistorico: (Aluno) -> Unit,
    aoAbrirLocalizacao: (Aluno) -> Unit,
    aoNovoAluno: () -> Unit,
    aoAbrirNotificacoes: () -> Unit,
    aoAbrirAreaPagamentos: () -> Unit,
    aoAbrirSituacaoPagamentos: () -> Unit,
    aoAbrirPagamentoColetivo: () -> Unit,
    aoAbrirPendencias: () -> Unit,
    aoTerminarSessao: () -> Unit
) {
    // viewModel() keeps the instance for the owning lifecycle across recompositions, and the
    // factory with the repository is only used when no instance exists yet.
    val viewModel: EncarregadoHomeViewModel = viewModel(factory = EncarregadoHomeViewModel.Factory(repository))
    // collectAsState makes the screen recompose whenever alunos, carregando or erro emit a new
    // value.
    val alunos by viewModel.alunos.collectAsState()
    val carregando by viewModel.carregando.collectAsState()
    val erro by viewModel.erro.collectAsState()
    // Read straight from the repository rather than the view model, because the drawer counter
    // below only needs its size.
    val pendentes by repository.pendentes.collectAsState()
    val context = LocalContext.current
    // The Unit key runs this once when the screen enters composition, not on every recomposition;
    // it runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { viewModel.carregar() }
    // The refresh lambda passes true to carregar, while the first load above calls it with no
    // argument.
    AtualizarAutomaticamente(repository = repository, aoAtualizar = { viewModel.carregar(true) })
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // drawerState.close() is a suspend call and click handlers are not coroutines, so each handler
    // launches it in this composition-bound scope.
    val escopoDrawer = rememberCoroutineScope()
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MenuLateralApp(
                itens = buildList {
                    // This entry stands for the current screen, so it only closes the drawer and
                    // navigates nowhere.
                    add(
                        ItemMenuLateral(
                            Icons.Default.Dashboard,
                            "Os Meus Filhos",
                            true
                        ) { escopoDrawer.launch { drawerState.close() } }
                    )
                    add(
                        ItemMenuLateral(
                            Icons.Default.PersonAdd,
                            "Inscrever Filho"
                        ) {
                            // launch returns at once, so the callback runs while the close
                            // animation is still playing in the scope.
                            escopoDrawer.launch { drawerState.close() }
                            aoNovoAluno()
                        }
                    )
                    add(
                        ItemMenuLateral(
                            Icons.Default.Payments,
                            "Área de Pagamentos"
                        ) {
                            escopoDrawer.launch { drawerState.close() }
                            aoAbrirAreaPagamentos()
                        }
                    )
                    add(
                        ItemMenuLateral(
                            Icons.Default.EventAvailable,
                            "Situação de Pagamentos"
                        ) {
                            escopoDrawer.launch { drawerState.close() }
                            aoAbrirSituacaoPagamentos()
                        }
                    )
                    // O pagamento coletivo só faz sentido com dois ou mais filhos
                    if (alunos.size >= 2) {
                        // For example, with one child this entry is left out, and with two it is
                        // added between the payment entries and Notificações.
                        add(
                            ItemMenuLateral(
                                Icons.Default.Groups,
                                "Pagamento Coletivo"
                            ) {
                                escopoDrawer.launch { drawerState.close() }
                                aoAbrirPagamentoColetivo()
                            }
                        )
                    }
                    add(
                        ItemMenuLateral(
                            Icons.Default.Notifications,
                            "Notificações"
                        ) {
                            escopoDrawer.launch { drawerState.close() }
                            aoAbrirNotificacoes()
                        }
                    )
                    // The counter shows how many items are still waiting to sync; for example,
                    // three pending items give a counter of 3.
                    add(
                        ItemMenuLateral(
                            Icons.Default.CloudUpload,
                            "Por sincronizar",
                            contador = pendentes.size
                        ) {
                            escopoDrawer.launch { drawerState.close() }
                            aoAbrirPendencias()
                        }
                    )
                },
                aoTerminarSessao = {
                    escopoDrawer.launch { drawerState.close() }
                    aoTerminarSessao()
                }
            )
        }
    ) {
        // The Scaffold's inner padding is applied before the screen's own margins, so content
        // never sits under the top or bottom bars.
        Scaffold(
            // WhatsApp support, notifications and end session; ending the session goes through
            // aoTerminarSessao, which clears the stored session.
            topBar = barraSuperiorEncarregado(escopoDrawer, drawerState, aoAbrirNotificacoes, aoTerminarSessao, context),
            // Notice shown when offline or when the list comes from the cached copy.
            bottomBar = { AvisoSemLigacao(repository) },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    onClick = aoNovoAluno,
                    containerColor = Color.White,
                    contentColor = BofilRed,
                    icon = { Icon(Icons.Default.PersonAdd, null) },
                    text = { Text("Novo") }
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier.fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The bar is drawn above the list and does not replace it, so the previous
                // children stay visible while a reload runs.
                if (carregando) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = BofilRed)
                }
                // A non-null message is shown above the list without hiding it, so an error during
                // refresh leaves the last loaded children on screen.
                erro?.let { mensagem ->
                    Text(mensagem, color = BofilRed, style = MaterialTheme.typography.bodySmall)
                }

                // The 96 dp bottom padding lets the last card scroll clear of the floating "Novo"
                // button.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The header is always the first item, whether or not any children are listed.
                    item {
                        Text(
                            "Filhos inscritos",
                            style = MaterialTheme.typography.labelMedium,
                            color = Color.Gray
                        )
                    }
                    // Shown whenever the list is empty, including while carregando is still true.
                    if (alunos.isEmpty()) {
                        item {
                            Surface(
                                shape = RoundedCornerShape(16.dp),
                                color = Color.White
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Icon(Icons.Default.FamilyRestroom, null, tint = BofilRed, modifier = Modifier.size(42.dp))
                                    Spacer(Modifier.height(12.dp))
                                    Text("Nenhum filho inscrito", fontWeight = FontWeight.Bold)
                                    Text("Registe um aluno para gerar o QR do passe.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    } else {
                        // Like the drawer entry, this shortcut needs two or more children.
                        if (alunos.size >= 2) item {
                            // Opens the same destination as the drawer's collective payment entry.
                            TextButton(onClick = aoAbrirPagamentoColetivo) {
                                Text(
                                    text = "Pagamento Coletivo",
                                    color = BofilRed,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // Each card's lambdas capture that card's aluno, so a tap passes the
                        // tapped child to the callback.
                        items(alunos) { aluno ->
                            CartaoAluno(
                                aluno = aluno,
                                onAbrirPasse = { aoAbrirPasse(aluno) },
                                onAbrirMensalidades = { aoAbrirMensalidades(aluno) },
                                onAbrirHistorico = { aoAbrirHistorico(aluno) },
                                onAbrirLocalizacao = { aoAbrirLocalizacao(aluno) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one child's card and only reports clicks; what each button opens is decided by the caller
 * through the four lambdas.
 */
@Composable
internal fun CartaoAluno(
    aluno: Aluno,
    onAbrirPasse: () -> Unit,
    onAbrirMensalidades: () -> Unit,
    onAbrirHistorico: () -> Unit,
    onAbrirLocalizacao: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        tonalElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A fixed 48 dp circle keeps the avatar icon the same size on every card.
                Box(
                    modifier = Modifier.size(48.dp).background(PaperDim, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Person, null, tint = BofilRed)
                }
                Spacer(modifier = Modifier.width(14.dp))
                // weight(1f) gives the name column all the width left after the avatar and badge,
                // so a long name wraps instead of pushing the badge off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(aluno.nome, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // When escola_nome is null the school line is left out and the name stands
                    // alone.
                    aluno.escola_nome?.let {
                        Text(it, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The badge receives the raw estado string and draws it without changing any
                // behaviour on the card.
                EstadoBadge(estado = aluno.estado)
            }

            // Any estado other than exactly "ativo" shows this notice; for example, "pendente"
            // shows it, and so would a differently cased "Ativo".
            if (aluno.estado != "ativo") {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    "Este aluno ainda está a aguardar validação de documentos pela administração.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
            Spacer(modifier = Modifier.height(14.dp))

            // Both buttons use weight(1f), so they split the row into equal halves whatever their
            // label lengths.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The pass button is enabled only for an "ativo" student, using the same test as
                // the notice above, so a pending student sees the notice with the button greyed
                // out.
                OutlinedButton(
                    onClick = onAbrirPasse,
                    modifier = Modifier.weight(1f),
                    enabled = aluno.estado == "ativo"
                ) {
                    Icon(Icons.Default.QrCode2, null)
                    Spacer(Modifier.width(8.dp))
                    Text("QR Passe")
                }
                // This button has no enabled condition, so fees can be opened for a student whose
                // documents are still awaiting validation.
                Button(
                    onClick = onAbrirMensalidades,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = BofilRed)
                ) {
                    Icon(
                        imageVector = Icons.Default.Receipt,
                        contentDescription = null,
                        tint = Color.White
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Mensalidades", color = Color.White)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The history button uses the same "ativo" test and stays disabled until the student
            // is validated.
            OutlinedButton(
                onClick = onAbrirHistorico,
                modifier = Modifier.fillMaxWidth(),
                enabled = aluno.estado == "ativo"
            ) {
                Icon(Icons.Default.History, null)
                Spacer(Modifier.width(8.dp))
                Text("Histórico")
            }
            Spacer(Modifier.height(10.dp))
            // The location button uses the same "ativo" test, so of the card's four actions only
            // Mensalidades works for a student who is not active.
            OutlinedButton(
                onClick = onAbrirLocalizacao,
                modifier = Modifier.fillMaxWidth(),
                enabled = aluno.estado == "ativo"
            ) {
                Icon(Icons.Default.LocationOn, null)
                Spacer(Modifier.width(8.dp))
                Text("Localização")
            }
        }
    }
}
