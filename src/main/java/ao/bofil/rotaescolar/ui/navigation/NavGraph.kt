/*
 * Wires the app's screens into one NavHost, and every destination receives the single
 * BofilRepository. Screens move on only by calling navController from their callbacks. Routes with
 * arguments declare them all as strings; numeric ids go through argInt, and names or amounts are
 * read as text with an empty string as fallback. Login and registration replace themselves with a
 * role's home by popping LOGIN inclusively. Both homes share terminarSessao, which runs
 * repository.logout in a coroutine tied to this composable before going to LOGIN. Route patterns
 * and route builders both come from Rotas, so each pattern here must agree with the builder that
 * targets it.
 */
package ao.bofil.rotaescolar.ui.navigation

import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.auth.LoginScreen
import ao.bofil.rotaescolar.ui.screens.auth.RegistoEncarregadoScreen
import ao.bofil.rotaescolar.ui.screens.comum.NotificacoesScreen
import ao.bofil.rotaescolar.ui.screens.comum.PendenciasScreen
import ao.bofil.rotaescolar.ui.screens.encarregado.AreaPagamentosScreen
import ao.bofil.rotaescolar.ui.screens.encarregado.ComprovativoScreen
import ao.bofil.rotaescolar.ui.screens.encarregado.EncarregadoHomeScreen
import ao.bofil.rotaescolar.ui.screens.encarregado.HistoricoEmbarquesScreen
import ao.bofil.rotaescolar.ui.screens.encarregado.LocalizacaoCriancaScreen
import ao.bofil.rotaescolar.ui.screens.encarregado.MensalidadesScreen
import ao.bofil.rotaescolar.ui.screens.encarregado.PagamentoColetivoScreen
import ao.bofil.rotaescolar.ui.screens.encarregado.PagarAdiantadoScreen
import ao.bofil.rotaescolar.ui.screens.encarregado.PasseScreen
import ao.bofil.rotaescolar.ui.screens.encarregado.SituacaoPagamentosScreen
import ao.bofil.rotaescolar.ui.screens.motorista.ManifestoScreen
import ao.bofil.rotaescolar.ui.screens.motorista.MotoristaHistoricoScreen
import ao.bofil.rotaescolar.ui.screens.motorista.MotoristaHomeScreen
import ao.bofil.rotaescolar.ui.screens.motorista.MotoristaMapaScreen
import ao.bofil.rotaescolar.ui.screens.motorista.OcorrenciaScreen
import ao.bofil.rotaescolar.ui.screens.motorista.ScannerQrScreen
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

/**
 * Grafo de navegação principal.
 *
 * O ecrã inicial é o [destinoInicial] recebido; o ecrã de Login
 * encaminha para a home do encarregado ou do motorista.
 */
@Composable
fun BofilNavGraph(
    navController: NavHostController,
    repository: BofilRepository,
    destinoInicial: String
) {
    // The scope comes from rememberCoroutineScope, so it lives only while this composable stays in
    // composition; a logout still running when the graph leaves composition is cancelled with it.
    val escopo = rememberCoroutineScopeCompat()
    // Terminar a sessão: apaga sessão, credenciais e cache, e deixa só o login na pilha.
    val terminarSessao: () -> Unit = {
        escopo.launch {
            // The logout call comes before the navigate call in the same coroutine, so the login
            // screen is shown only after logout returns; if logout throws, navigate is never
            // reached.
            repository.logout()
            navController.navigate(Rotas.LOGIN) { popUpTo(0) { inclusive = true } }
        }
    }
    // destinoInicial must name one of the routes registered in this builder, otherwise the NavHost
    // has no start destination to show.
    NavHost(
        navController = navController,
        startDestination = destinoInicial
    ) {
        // ── Login / Registo ──────────────────────────────────
        composable(Rotas.LOGIN) {
            // LoginScreen decides which callback to fire; this graph only maps each callback to a
            // destination and its back-stack handling.
            LoginScreen(
                repository = repository,
                onNavigateToEncarregado = {
                    navController.navigate(Rotas.ENCARREGADO_HOME) {
                        // Popping LOGIN inclusively removes the login entry, so Back from the
                        // guardian home does not return to the login form.
                        popUpTo(Rotas.LOGIN) { inclusive = true }
                    }
                },
                onNavigateToMotorista = {
                    navController.navigate(Rotas.MOTORISTA_HOME) {
                        popUpTo(Rotas.LOGIN) { inclusive = true }
                    }
                },
                onNavigateToRegisto = {
                    navController.navigate(Rotas.REGISTO_ENCARREGADO)
                }
            )
        }
        // Registration is pushed on top of LOGIN by onNavigateToRegisto, so onNavigateBack here
        // simply returns to the login form.
        composable(Rotas.REGISTO_ENCARREGADO) {
            RegistoEncarregadoScreen(
                repository = repository,
                onSuccess = {
                    navController.navigate(Rotas.ENCARREGADO_HOME) {
                        // Popping up to LOGIN inclusively removes the registration entry and the
                        // login entry beneath it; for example, a stack of [LOGIN, REGISTO] becomes
                        // [ENCARREGADO_HOME].
                        popUpTo(Rotas.LOGIN) { inclusive = true }
                    }
                },
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // ── Encarregado ───────────────────────────────────────
        composable(Rotas.ENCARREGADO_HOME) {
            // Each per-student callback puts the chosen student's id and name into the route
            // through a Rotas builder, and the matching destination below reads them back.
            // PENDENCIAS is opened with launchSingleTop, so repeated taps while it is on top don't
            // stack copies.
            EncarregadoHomeScreen(
                repository = repository,
                aoAbrirPasse = { aluno ->
                    navController.navigate(Rotas.passe(aluno.id, aluno.nome))
                },
                aoAbrirMensalidades = { aluno ->
                    navController.navigate(Rotas.mensalidades(aluno.id, aluno.nome))
                },
                aoAbrirHistorico = { aluno ->
                    navController.navigate(Rotas.historico(aluno.id, aluno.nome))
                },
                aoAbrirLocalizacao = { aluno ->
                    navController.navigate(Rotas.localizacao(aluno.id, aluno.nome))
                },
                aoNovoAluno = {
                    navController.navigate(Rotas.ENCARREGADO_NOVO_ALUNO)
                },
                aoAbrirNotificacoes = { navController.navigate(Rotas.NOTIFICACOES) },
                aoAbrirAreaPagamentos = {
                    navController.navigate(Rotas.ENCARREGADO_AREA_PAGAMENTOS)
                },
                aoAbrirSituacaoPagamentos = { navController.navigate(Rotas.ENCARREGADO_SITUACAO_PAGAMENTOS) },
                aoAbrirPagamentoColetivo = { navController.navigate(Rotas.ENCARREGADO_PAGAMENTO_COLETIVO) },
                aoAbrirPendencias = {
                    navController.navigate(Rotas.PENDENCIAS) { launchSingleTop = true }
                },
                aoTerminarSessao = terminarSessao
            )
        }

        // Payments area: it can open the proof screen with a fee's id and amount, advance payment
        // for one student, or the collective payment screen, and Back pops it.
        composable(Rotas.ENCARREGADO_AREA_PAGAMENTOS) {
            AreaPagamentosScreen(
                repository = repository,
                aoPagarMensalidade = { mensalidadeId, valor ->
                    navController.navigate(Rotas.comprovativo(mensalidadeId, valor))
                },
                aoPagarAdiantado = { alunoId ->
                    navController.navigate(Rotas.pagarAdiantado(alunoId))
                },
                aoAbrirColetivo = {
                    navController.navigate(Rotas.ENCARREGADO_PAGAMENTO_COLETIVO)
                },
                aoVoltar = { navController.popBackStack() }
            )
        }

        // Uses the same Rotas.comprovativo builder as the payments area and the monthly fees
        // screen, so ComprovativoScreen gets the same two arguments whichever screen opened it.
        composable(Rotas.ENCARREGADO_SITUACAO_PAGAMENTOS) {
            SituacaoPagamentosScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() },
                aoEnviarComprovativo = { mensalidadeId, valor ->
                    navController.navigate(Rotas.comprovativo(mensalidadeId, valor))
                },
                aoAbrirColetivo = { navController.navigate(Rotas.ENCARREGADO_PAGAMENTO_COLETIVO) }
            )
        }

        // Reached from the home, the payments area and the payment situation screen; Back returns
        // to whichever of them pushed it.
        composable(Rotas.ENCARREGADO_PAGAMENTO_COLETIVO) {
            PagamentoColetivoScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() }
            )
        }

        // alunoId is declared as a string and converted by argInt. For example, "7" becomes 7,
        // while a missing or non-numeric value becomes 0, which PagarAdiantadoScreen then receives
        // as an ordinary id.
        composable(
            route = Rotas.ENCARREGADO_PAGAR_ADIANTADO,
            arguments = listOf(
                navArgument("alunoId") { type = NavType.StringType }
            )
        ) {
            PagarAdiantadoScreen(
                repository = repository,
                alunoId = it.argInt("alunoId"),
                aoVoltar = { navController.popBackStack() }
            )
        }

        composable(Rotas.ENCARREGADO_NOVO_ALUNO) {
            // NovoAlunoDestination(repository, navController) returns a function that is called at
            // once with the composable scope (this) and the back-stack entry (it); the call is
            // made again each time this entry recomposes.
            NovoAlunoDestination(repository, navController)(this, it)
        }

        // The placeholder names and their order must match what Rotas.passe
        // builds. A navigate call whose route matches no pattern here throws.
        composable(
            route = Rotas.ENCARREGADO_PASSE,
            arguments = listOf(
                navArgument("alunoId") { type = NavType.StringType },
                navArgument("alunoNome") { type = NavType.StringType }
            )
        ) {
            // The name is passed on as text without checks. A missing name becomes an empty string
            // rather than null, just as a missing id becomes 0.
            PasseScreen(
                repository = repository,
                alunoId = it.argInt("alunoId"),
                alunoNome = it.arguments?.getString("alunoNome").orEmpty(),
                aoVoltar = { navController.popBackStack() }
            )
        }

        // alunoNome is a path segment, so a name with "/" or other reserved characters only
        // matches if Rotas.mensalidades encodes it.
        composable(
            route = Rotas.ENCARREGADO_MENSALIDADES,
            arguments = listOf(
                navArgument("alunoId") { type = NavType.StringType },
                navArgument("alunoNome") { type = NavType.StringType }
            )
        ) {
            // The proof route is built from the selected fee's own id and amount, so it carries
            // the same two values as when it is opened from the payments screens.
            MensalidadesScreen(
                repository = repository,
                alunoId = it.argInt("alunoId"),
                alunoNome = it.arguments?.getString("alunoNome").orEmpty(),
                aoVoltar = { navController.popBackStack() },
                aoEnviarComprovativo = { mensalidade ->
                    navController.navigate(
                        Rotas.comprovativo(mensalidade.id, mensalidade.valor)
                    )
                }
            )
        }

        composable(
            route = Rotas.ENCARREGADO_HISTORICO,
            arguments = listOf(
                navArgument("alunoId") { type = NavType.StringType },
                navArgument("alunoNome") { type = NavType.StringType }
            )
        ) {
            // Boarding history for one student; the id and name come from the home's
            // aoAbrirHistorico through Rotas.historico.
            HistoricoEmbarquesScreen(
                repository = repository,
                alunoId = it.argInt("alunoId"),
                alunoNome = it.arguments?.getString("alunoNome").orEmpty(),
                aoVoltar = { navController.popBackStack() }
            )
        }

        composable(
            route = Rotas.ENCARREGADO_LOCALIZACAO,
            arguments = listOf(
                navArgument("alunoId") { type = NavType.StringType },
                navArgument("alunoNome") { type = NavType.StringType }
            )
        ) {
            // Its back callback is named onNavigateBack instead of aoVoltar, but like the others
            // it only pops the current entry.
            LocalizacaoCriancaScreen(
                repository = repository,
                alunoId = it.argInt("alunoId"),
                alunoNome = it.arguments?.getString("alunoNome").orEmpty(),
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(
            route = Rotas.ENCARREGADO_COMPROVATIVO,
            arguments = listOf(
                navArgument("mensalidadeId") { type = NavType.StringType },
                navArgument("valor") { type = NavType.StringType }
            )
        ) {
            // valor is read as a string and passed through unparsed, so the amount text from the
            // route reaches ComprovativoScreen unchanged; only mensalidadeId goes through argInt.
            ComprovativoScreen(
                repository = repository,
                mensalidadeId = it.argInt("mensalidadeId"),
                valor = it.arguments?.getString("valor").orEmpty(),
                aoVoltar = { navController.popBackStack() }
            )
        }

        // ── Motorista ─────────────────────────────────────────
        composable(Rotas.MOTORISTA_HOME) {
            // Driver home: the manifest, scanner and incident callbacks pass the selected route's
            // id (and, for the manifest, its name) to a Rotas builder. Logout and PENDENCIAS
            // behave as on the guardian home.
            MotoristaHomeScreen(
                repository = repository,
                aoAbrirManifesto = { rota ->
                    navController.navigate(Rotas.manifesto(rota.id, rota.nome))
                },
                aoAbrirScanner = { rota -> navController.navigate(Rotas.scanner(rota.id)) },
                aoAbrirOcorrencia = { rota -> navController.navigate(Rotas.ocorrencia(rota.id)) },
                aoAbrirMapa = {
                    navController.navigate(Rotas.MOTORISTA_MAPA)
                },
                aoAbrirHistorico = {
                    navController.navigate(Rotas.MOTORISTA_HISTORICO)
                },
                aoAbrirNotificacoes = { navController.navigate(Rotas.NOTIFICACOES) },
                aoAbrirPendencias = {
                    navController.navigate(Rotas.PENDENCIAS) { launchSingleTop = true }
                },
                aoTerminarSessao = terminarSessao
            )
        }

        // Reached both from the driver home and from "pendencias", with the same Rotas.manifesto, so
        // both callers produce the same pattern.
        composable(
            route = Rotas.MOTORISTA_MANIFESTO,
            arguments = listOf(
                navArgument("rotaId") { type = NavType.StringType },
                navArgument("rotaNome") { type = NavType.StringType }
            )
        ) {
            ManifestoScreen(
                repository = repository,
                rotaId = it.argInt("rotaId"),
                rotaNome = it.arguments?.getString("rotaNome").orEmpty(),
                aoVoltar = { navController.popBackStack() }
            )
        }

        composable(
            route = Rotas.MOTORISTA_SCANNER,
            arguments = listOf(
                navArgument("rotaId") { type = NavType.StringType }
            )
        ) {
            // The scanner needs only the route id, which Rotas.scanner(rota.id) on the driver home
            // supplies.
            ScannerQrScreen(
                repository = repository,
                rotaId = it.argInt("rotaId"),
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(
            route = Rotas.MOTORISTA_OCORRENCIA,
            arguments = listOf(
                navArgument("rotaId") { type = NavType.StringType }
            )
        ) {
            // Incident report keyed only by rotaId, with the same argInt fallback to 0 as the
            // other route screens.
            OcorrenciaScreen(
                repository = repository,
                rotaId = it.argInt("rotaId"),
                aoVoltar = { navController.popBackStack() }
            )
        }

        composable(Rotas.MOTORISTA_MAPA) {
            // The map and history destinations take no route arguments; each receives only the
            // repository and a back callback.
            MotoristaMapaScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() }
            )
        }

        composable(Rotas.MOTORISTA_HISTORICO) {
            MotoristaHistoricoScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() }
            )
        }

        // ── Partilhado ────────────────────────────────────────
        composable(Rotas.NOTIFICACOES) {
            // Shared by both roles: both homes navigate here with the plain NOTIFICACOES route,
            // and Back returns to whichever home opened it.
            NotificacoesScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() }
            )
        }

        composable(Rotas.PENDENCIAS) {
            // Both homes open this with launchSingleTop, so their calls never place a second copy
            // directly on top of an existing one; Back pops it.
            PendenciasScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() }
            )
        }
    }
}

/**
 * Devolve um CoroutineScope ligado à composição actual.
 */
@Composable
internal fun rememberCoroutineScopeCompat(): kotlinx.coroutines.CoroutineScope {
    // A plain pass-through to rememberCoroutineScope, so it must be called from a composable, and
    // the returned scope is cancelled when the caller leaves composition.
    return rememberCoroutineScope()
}

/** Argumento numérico da rota (os argumentos são declarados como texto). */
private fun NavBackStackEntry.argInt(nome: String): Int = arguments?.getString(nome)?.toIntOrNull() ?: 0
