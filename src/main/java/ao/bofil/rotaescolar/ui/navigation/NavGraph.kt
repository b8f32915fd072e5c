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
    // destinoInicial must equal one of the routes registered below, or NavHost fails when the
    // graph is built. A route with placeholders has no default arguments, so only the plain routes
    // can serve as the start.
    val escopo = rememberCoroutineScopeCompat()
    // Terminar a sessão: apaga sessão, credenciais e cache, e deixa só o login na pilha.
    val terminarSessao: () -> Unit = {
        escopo.launch {
            repository.logout()
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }
    NavHost(
        navController = navController,
        startDestination = destinoInicial
    ) {
        // ── Login / Registo ──────────────────────────────────
        composable("login") {
            LoginScreen(
                repository = repository,
                onNavigateToEncarregado = {
                    navController.navigate("encarregado_home") {
                        // Clearing up to and including "login" means Back from the home screen
                        // leaves the graph instead of returning to the login form. This only pops
                        // entries when "login" is on the back stack.
                        popUpTo("login") { inclusive = true }
                    }
                },
                onNavigateToMotorista = {
                    navController.navigate("motorista_home") {
                        popUpTo("login") { inclusive = true }
                    }
                },
                onNavigateToRegisto = {
                    navController.navigate("registo_encarregado")
                }
            )
        }
        // Registration is pushed above "login", so the inclusive pop on success removes both
        // screens at once.
        composable("registo_encarregado") {
            RegistoEncarregadoScreen(
                repository = repository,
                onSuccess = {
                    navController.navigate("encarregado_home") {
                        // Same clearing as after login: registration and login both go, leaving
                        // the home screen at the bottom of this stack.
                        popUpTo("login") { inclusive = true }
                    }
                },
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // ── Encarregado ───────────────────────────────────────
        composable("encarregado_home") {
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
                    navController.navigate("encarregado_novo_aluno")
                },
                aoAbrirNotificacoes = { navController.navigate("notificacoes") },
                aoAbrirAreaPagamentos = {
                    navController.navigate("encarregado_area_pagamentos")
                },
                aoAbrirSituacaoPagamentos = { navController.navigate("encarregado_situacao_pagamentos") },
                aoAbrirPagamentoColetivo = { navController.navigate("encarregado_pagamento_coletivo") },
                aoAbrirPendencias = {
                    navController.navigate("pendencias") { launchSingleTop = true }
                },
                aoTerminarSessao = terminarSessao
            )
        }

        composable("encarregado_area_pagamentos") {
            AreaPagamentosScreen(
                repository = repository,
                aoPagarMensalidade = { mensalidadeId, valor ->
                    navController.navigate(Rotas.comprovativo(mensalidadeId, valor))
                },
                aoPagarAdiantado = { alunoId ->
                    navController.navigate("encarregado_pagar_adiantado/$alunoId")
                },
                aoAbrirColetivo = {
                    navController.navigate("encarregado_pagamento_coletivo")
                },
                aoVoltar = { navController.popBackStack() }
            )
        }

        composable("encarregado_situacao_pagamentos") {
            SituacaoPagamentosScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() },
                aoEnviarComprovativo = { mensalidadeId, valor ->
                    navController.navigate(Rotas.comprovativo(mensalidadeId, valor))
                },
                aoAbrirColetivo = { navController.navigate("encarregado_pagamento_coletivo") }
            )
        }

        composable("encarregado_pagamento_coletivo") {
            PagamentoColetivoScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() }
            )
        }

        // The alunoId value is placed raw into the path, so an id containing "/" would not match
        // this single-segment pattern.
        composable(
            route = "encarregado_pagar_adiantado/{alunoId}",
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

        composable("encarregado_novo_aluno") {
            NovoAlunoDestination(repository, navController)(this, it)
        }

        // The placeholder names and their order must match what BofilDestination.Passe.createRoute
        // builds. A navigate call whose route matches no pattern here throws.
        composable(
            route = "encarregado_passe/{alunoId}/{alunoNome}",
            arguments = listOf(
                navArgument("alunoId") { type = NavType.StringType },
                navArgument("alunoNome") { type = NavType.StringType }
            )
        ) {
            // The route arguments are not passed as parameters; this screen receives only the
            // repository and the back callback.
            PasseScreen(
                repository = repository,
                alunoId = it.argInt("alunoId"),
                alunoNome = it.arguments?.getString("alunoNome").orEmpty(),
                aoVoltar = { navController.popBackStack() }
            )
        }

        // alunoNome is a path segment, so a name with "/" or other reserved characters only
        // matches if createRoute encodes it.
        composable(
            route = "encarregado_mensalidades/{alunoId}/{alunoNome}",
            arguments = listOf(
                navArgument("alunoId") { type = NavType.StringType },
                navArgument("alunoNome") { type = NavType.StringType }
            )
        ) {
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

        // Mensalidades and Historico both open the same receipt route, so Back from it returns to
        // whichever screen launched it.
        composable(
            route = "encarregado_historico/{alunoId}/{alunoNome}",
            arguments = listOf(
                navArgument("alunoId") { type = NavType.StringType },
                navArgument("alunoNome") { type = NavType.StringType }
            )
        ) {
            HistoricoEmbarquesScreen(
                repository = repository,
                alunoId = it.argInt("alunoId"),
                alunoNome = it.arguments?.getString("alunoNome").orEmpty(),
                aoVoltar = { navController.popBackStack() }
            )
        }

        composable(
            route = "encarregado_localizacao/{alunoId}/{alunoNome}",
            arguments = listOf(
                navArgument("alunoId") { type = NavType.StringType },
                navArgument("alunoNome") { type = NavType.StringType }
            )
        ) {
            LocalizacaoCriancaScreen(
                repository = repository,
                alunoId = it.argInt("alunoId"),
                alunoNome = it.arguments?.getString("alunoNome").orEmpty(),
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // valor travels as a string and is not parsed here; any numeric formatting has to survive
        // the trip through the path unchanged.
        composable(
            route = "encarregado_comprovativo/{mensalidadeId}/{valor}",
            arguments = listOf(
                navArgument("mensalidadeId") { type = NavType.StringType },
                navArgument("valor") { type = NavType.StringType }
            )
        ) {
            ComprovativoScreen(
                repository = repository,
                mensalidadeId = it.argInt("mensalidadeId"),
                valor = it.arguments?.getString("valor").orEmpty(),
                aoVoltar = { navController.popBackStack() }
            )
        }

        // ── Motorista ─────────────────────────────────────────
        composable("motorista_home") {
            MotoristaHomeScreen(
                repository = repository,
                aoAbrirManifesto = { rota ->
                    navController.navigate(Rotas.manifesto(rota.id, rota.nome))
                },
                aoAbrirScanner = { rota -> navController.navigate(Rotas.scanner(rota.id)) },
                aoAbrirOcorrencia = { rota -> navController.navigate(Rotas.ocorrencia(rota.id)) },
                aoAbrirMapa = {
                    navController.navigate("motorista_mapa")
                },
                aoAbrirHistorico = {
                    navController.navigate("motorista_historico")
                },
                aoAbrirNotificacoes = { navController.navigate("notificacoes") },
                aoAbrirPendencias = {
                    navController.navigate("pendencias") { launchSingleTop = true }
                },
                aoTerminarSessao = terminarSessao
            )
        }

        // Reached both from the driver home and from "pendencias", with the same createRoute, so
        // both callers produce the same pattern.
        composable(
            route = "motorista_manifesto/{rotaId}/{rotaNome}",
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

        // Scanner and occurrence screens receive the rotaId of the manifest that opened them,
        // keyed by the same argument name.
        composable(
            route = "motorista_scanner/{rotaId}",
            arguments = listOf(
                navArgument("rotaId") { type = NavType.StringType }
            )
        ) {
            ScannerQrScreen(
                repository = repository,
                rotaId = it.argInt("rotaId"),
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(
            route = "motorista_ocorrencia/{rotaId}",
            arguments = listOf(
                navArgument("rotaId") { type = NavType.StringType }
            )
        ) {
            OcorrenciaScreen(
                repository = repository,
                rotaId = it.argInt("rotaId"),
                aoVoltar = { navController.popBackStack() }
            )
        }

        composable("motorista_mapa") {
            MotoristaMapaScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() }
            )
        }

        composable("motorista_historico") {
            MotoristaHistoricoScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() }
            )
        }

        // ── Partilhado ────────────────────────────────────────
        composable("notificacoes") {
            NotificacoesScreen(
                repository = repository,
                aoVoltar = { navController.popBackStack() }
            )
        }

        // Opened with launchSingleTop from both homes, so a repeated tap while it is on top reuses
        // the entry instead of stacking a copy.
        composable("pendencias") {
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
    // The scope is tied to this composable's place in the composition and is cancelled when it
    // leaves, so work launched in it does not outlive the screen.
    return rememberCoroutineScope()
}

/** Argumento numérico da rota (os argumentos são declarados como texto). */
private fun NavBackStackEntry.argInt(nome: String): Int = arguments?.getString(nome)?.toIntOrNull() ?: 0
