/*
 * Driver home screen: it takes the driver's routes, loading flag and error from a view model built
 * on the repository, and the pending-upload list straight from the repository, all as Compose
 * state. Routes load once on entry and again whenever AtualizarAutomaticamente calls its block.
 * Taps in the side drawer, the top bar and each route card go to navigation callbacks that the
 * caller supplies. Actions that need a route pass through escolherRota, which may park the action
 * in acaoPendente until a dialog picks a route. CartaoRota only draws one route and forwards its
 * three button taps.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ao.bofil.rotaescolar.data.model.Rota
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.AtualizarAutomaticamente
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.screens.comum.EstadoBadge
import ao.bofil.rotaescolar.ui.screens.comum.EstadoVazioCard
import ao.bofil.rotaescolar.ui.screens.comum.ItemMenuLateral
import ao.bofil.rotaescolar.ui.screens.comum.MenuLateralApp
import ao.bofil.rotaescolar.ui.theme.BofilRed
import kotlinx.coroutines.launch

/**
 * Stateless about navigation: every destination is a callback, so the screen only decides which
 * callback to invoke and, for route-bound actions, with which Rota.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MotoristaHomeScreen(
    repository: BofilRepository,
    aoAbrirManifesto: (Rota) -> Unit,
    aoAbrirScanner: (Rota) -> Unit,
    aoAbrirOcorrencia: (Rota) -> Unit,
    aoAbrirMapa: () -> Unit,
    aoAbrirHistorico: () -> Unit,
    aoAbrirNotificacoes: () -> Unit,
    aoAbrirPendencias: () -> Unit,
    aoTerminarSessao: () -> Unit
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // factory and the repository passed to it are used only the first time; later recompositions
    // reuse that view model.
    val viewModel: MotoristaHomeViewModel = viewModel(factory = MotoristaHomeViewModel.Factory(repository))
    val rotas by viewModel.rotas.collectAsState()
    val carregando by viewModel.carregando.collectAsState()
    val erro by viewModel.erro.collectAsState()
    // Read from the repository rather than the view model; only its size is used, as the counter
    // on the "Por sincronizar" drawer item.
    val pendentes by repository.pendentes.collectAsState()
    val context = LocalContext.current

    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recompositions caused by the state collected above.
    LaunchedEffect(Unit) {
        viewModel.carregar()
    }

    // Second load path, which passes true to carregar, unlike the initial call above; the block
    // runs whenever AtualizarAutomaticamente invokes it.
    AtualizarAutomaticamente(repository = repository) {
        viewModel.carregar(true)
    }

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // drawerState.open() and close() are suspend functions, so click handlers launch them in this
    // composition-bound scope.
    val escopoDrawer = rememberCoroutineScope()

    // Holds an action that is waiting for the user to pick a route; non-null means the chooser
    // dialog is shown. It is kept across recompositions, but because it uses remember and not
    // rememberSaveable it is lost if the activity is recreated.
    var acaoPendente by remember { mutableStateOf<((Rota) -> Unit)?>(null) }
    // With a single route the action runs at once; with several, a dialog asks which route to use.
    val escolherRota: ((Rota) -> Unit) -> Unit = { acao ->
        when {
            // With no routes the action is dropped after the toast and acaoPendente stays as it
            // was, so no dialog opens.
            rotas.isEmpty() -> Toast.makeText(context, "Não tem nenhuma rota atribuída no momento.", Toast.LENGTH_SHORT).show()
            rotas.size == 1 -> acao(rotas.first())
            else -> acaoPendente = acao
        }
    }

    // The dialog has an empty confirm button, so it closes only by picking a route, by "Fechar" or
    // by dismissing; each path clears acaoPendente. It reads rotas at composition time, so a
    // refresh while it is open updates the list.
    acaoPendente?.let { acao ->
        AlertDialog(
            onDismissRequest = { acaoPendente = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { acaoPendente = null }) { Text("Fechar") } },
            title = { Text("Escolher rota") },
            text = {
                Column {
                    // Example: with routes A and B, choosing "Embarque" in the drawer stores the
                    // scanner action; tapping B then calls aoAbrirScanner(B) and clears
                    // acaoPendente, which removes the dialog.
                    rotas.forEach { r ->
                        TextButton(
                            onClick = { acao(r); acaoPendente = null },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(r.nome) }
                    }
                }
            }
        )
    }

    // Each drawer item launches the close animation and then calls its callback at once, without
    // waiting for the drawer to finish closing. Only "Embarque" and "Ocorrências" go through
    // escolherRota; the other items need no route, and "Dashboard" only closes the drawer.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MenuLateralApp(
                itens = listOf(
                    ItemMenuLateral(
                        Icons.Default.Dashboard, "Dashboard", true,
                        onClick = { escopoDrawer.launch { drawerState.close() } }
                    ),
                    ItemMenuLateral(
                        Icons.Default.QrCodeScanner, "Embarque",
                        onClick = { escopoDrawer.launch { drawerState.close() }; escolherRota { aoAbrirScanner(it) } }
                    ),
                    ItemMenuLateral(
                        Icons.Default.LocationOn, "Mapa ao Vivo",
                        onClick = { escopoDrawer.launch { drawerState.close() }; aoAbrirMapa() }
                    ),
                    ItemMenuLateral(
                        Icons.Default.History, "Histórico",
                        onClick = { escopoDrawer.launch { drawerState.close() }; aoAbrirHistorico() }
                    ),
                    ItemMenuLateral(
                        Icons.Default.ReportProblem, "Ocorrências",
                        onClick = { escopoDrawer.launch { drawerState.close() }; escolherRota { aoAbrirOcorrencia(it) } }
                    ),
                    ItemMenuLateral(
                        Icons.Default.Notifications, "Notificações",
                        onClick = { escopoDrawer.launch { drawerState.close() }; aoAbrirNotificacoes() }
                    ),
                    ItemMenuLateral(
                        Icons.Default.CloudUpload, "Por sincronizar",
                        contador = pendentes.size,
                        onClick = { escopoDrawer.launch { drawerState.close() }; aoAbrirPendencias() }
                    )
                ),
                aoTerminarSessao = {
                    escopoDrawer.launch { drawerState.close() }
                    aoTerminarSessao()
                }
            )
        }
    ) {
        // The menu icon opens the drawer. The session-ending action handed to AcoesTopBar shows a
        // toast before calling aoTerminarSessao, while the drawer's logout path calls it without a
        // toast.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("O que vai fazer agora?") },
                    navigationIcon = {
                        IconButton(onClick = { escopoDrawer.launch { drawerState.open() } }) {
                            Icon(Icons.Default.Menu, contentDescription = "Menu")
                        }
                    },
                    actions = {
                        AcoesTopBar(aoAbrirNotificacoes, aoTerminarSessao = { 
                            Toast.makeText(context, "Sessão terminada. Faça login novamente.", Toast.LENGTH_SHORT).show()
                            aoTerminarSessao() 
                        }, context = context)
                    }
                )
            }
        ) { innerPadding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The heading is a fixed first item that appears above every loading, error, empty
                // or route state below.
                item {
                    Text("A tua rota de hoje", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("Escolhe o próximo passo sem precisares de ler demasiadas opções.", color = Color.Gray)
                }

                item {
                    // This item is always emitted but is empty when not loading. The loading card
                    // appears above any route cards already in rotas, so existing routes stay
                    // visible during a reload.
                    if (carregando) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.White,
                            shape = RoundedCornerShape(18.dp),
                            tonalElevation = 1.dp
                        ) {
                            Row(
                                modifier = Modifier.padding(16.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("A carregar a sua rota...", fontWeight = FontWeight.SemiBold)
                                    Text("Vamos buscar o manifesto atual.", color = Color.Gray)
                                }
                                CircularProgressIndicator()
                            }
                        }
                    }
                }

                // Adds a list item only when erro is non-null, so no empty slot is left when there
                // is no error.
                erro?.let { mensagemErro ->
                    item {
                        FaixaErro(mensagemErro)
                    }
                }

                // The empty-state card needs all three conditions. Example: carregando false,
                // rotas empty and erro set shows only the error banner; carregando true with no
                // routes shows only the loading card.
                if (!carregando && rotas.isEmpty() && erro == null) {
                    item { EstadoVazioCard(titulo = "Sem serviço activo de momento", mensagem = "Não existe rota em curso para este motorista. Quando houver serviço activo, esta área mostra apenas a rota actual.") }
                }

                // One card per route with no key, so items are identified by position. The card's
                // buttons are bound to that route directly and bypass escolherRota and the chooser
                // dialog.
                items(rotas) { rota ->
                    CartaoRota(
                        rota = rota,
                        onManifesto = { aoAbrirManifesto(rota) },
                        onScanner = { aoAbrirScanner(rota) },
                        onOcorrencia = { aoAbrirOcorrencia(rota) }
                    )
                }
            }
        }
    }
}

/**
 * Draws a single route as a card with no state of its own; every tap goes straight to the callback
 * supplied for it.
 */
@Composable
internal fun CartaoRota(
    rota: Rota,
    onManifesto: () -> Unit,
    onScanner: () -> Unit,
    onOcorrencia: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(rota.nome, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Turno and capacidade_maxima are inserted into one caption line exactly as
                    // the Rota holds them, with no formatting.
                    Text("Turno: ${rota.turno} · Capacidade: ${rota.capacidade_maxima}", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                }
                // The route's estado is passed unchanged to the shared EstadoBadge, which shows it
                // next to the name.
                EstadoBadge(rota.estado)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Boarding is the main action, so it is the full-width filled button. The 999.dp
            // corner radius is larger than half of the 52.dp height, and Compose limits it to
            // 26.dp, which gives a pill shape.
            Button(
                onClick = onScanner,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BofilRed)
            ) {
                Icon(Icons.Default.QrCodeScanner, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Ir para Embarque")
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Each of the two secondary buttons has weight(1f), so they split the row width
            // equally after the 10.dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = onManifesto, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.Assignment, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Manifesto")
                }
                OutlinedButton(onClick = onOcorrencia, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.ReportProblem, contentDescription = null)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Ocorrência")
                }
            }
        }
    }
}
