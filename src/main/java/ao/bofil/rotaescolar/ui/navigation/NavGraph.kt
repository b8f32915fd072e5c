package ao.bofil.rotaescolar.ui.navigation

import ao.bofil.rotaescolar.data.repository.BofilRepository
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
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
                onNavigateToPasse = { alunoId, nome ->
                    navController.navigate(BofilDestination.Passe.createRoute(alunoId, nome))
                },
                onNavigateToMensalidades = { alunoId, nome ->
                    navController.navigate(BofilDestination.Mensalidades.createRoute(alunoId, nome))
                },
                onNavigateToHistorico = { alunoId, nome ->
                    navController.navigate(BofilDestination.Historico.createRoute(alunoId, nome))
                },
                onNavigateToLocalizacao = { alunoId, nome ->
                    navController.navigate(BofilDestination.Localizacao.createRoute(alunoId, nome))
                },
                onNavigateToNovoAluno = {
                    navController.navigate("encarregado_novo_aluno")
                },
                onNavigateToPendencias = {
                    navController.navigate("pendencias") { launchSingleTop = true }
                },
                onNavigateToAreaPagamentos = {
                    navController.navigate("encarregado_area_pagamentos")
                },
                onNavigateToMotorista = {
                    navController.navigate("motorista_home") {
                        // Switching profile clears the stack the same way a fresh login does, so
                        // Back cannot return to the other profile's screens.
                        popUpTo("login") { inclusive = true }
                    }
                },
                onNavigateToLogin = {
                    navController.navigate("login") {
                        // Logout target. The inclusive pop removes any existing "login" entry and
                        // whatever sits above it, so only one login screen remains.
                        popUpTo("login") { inclusive = true }
                    }
                }
            )
        }

        composable("encarregado_area_pagamentos") {
            EncarregadoAreaPagamentosScreen(
                repository = repository,
                onNavigateToSituacao = {
                    navController.navigate("encarregado_situacao_pagamentos")
                },
                onNavigateToPagarAdiantado = { alunoId ->
                    navController.navigate("encarregado_pagar_adiantado/$alunoId")
                },
                onNavigateToPagamentoColetivo = {
                    navController.navigate("encarregado_pagamento_coletivo")
                },
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable("encarregado_situacao_pagamentos") {
            EncarregadoSituacaoPagamentosScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable("encarregado_pagamento_coletivo") {
            EncarregadoPagamentoColetivoScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() }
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
            EncarregadoPagarAdiantadoScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable("encarregado_novo_aluno") {
            EncarregadoNovoAlunoScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() }
            )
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
                onNavigateBack = { navController.popBackStack() }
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
                onNavigateBack = { navController.popBackStack() },
                onNavigateToComprovativo = { mensalidadeId, valor ->
                    navController.navigate(
                        BofilDestination.EncarregadoComprovativo.createRoute(mensalidadeId, valor)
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
            HistoricoScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToComprovativo = { mensalidadeId, valor ->
                    navController.navigate(
                        BofilDestination.EncarregadoComprovativo.createRoute(mensalidadeId, valor)
                    )
                }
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
            ComprovativoPagamentoScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // ── Motorista ─────────────────────────────────────────
        composable("motorista_home") {
            MotoristaHomeScreen(
                repository = repository,
                onNavigateToManifesto = { rotaId, nome ->
                    navController.navigate(BofilDestination.Manifesto.createRoute(rotaId, nome))
                },
                onNavigateToMapa = {
                    navController.navigate("motorista_mapa")
                },
                onNavigateToHistorico = {
                    navController.navigate("motorista_historico")
                },
                onNavigateToPendencias = {
                    navController.navigate("pendencias") { launchSingleTop = true }
                },
                onNavigateToEncarregado = {
                    navController.navigate("encarregado_home") {
                        popUpTo("login") { inclusive = true }
                    }
                },
                onNavigateToLogin = {
                    navController.navigate("login") {
                        popUpTo("login") { inclusive = true }
                    }
                }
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
                onNavigateBack = { navController.popBackStack() },
                onNavigateToScanner = { rotaId ->
                    navController.navigate(BofilDestination.Scanner.createRoute(rotaId))
                },
                onNavigateToNovoAlunoOcorrencia = { rotaId ->
                    navController.navigate(BofilDestination.Ocorrencia.createRoute(rotaId))
                }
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
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(
            route = "motorista_ocorrencia/{rotaId}",
            arguments = listOf(
                navArgument("rotaId") { type = NavType.StringType }
            )
        ) {
            NovoAlunoOcorrenciaScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable("motorista_mapa") {
            MapaTrajectoRotaScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable("motorista_historico") {
            HistoricoPresencasScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // ── Partilhado ────────────────────────────────────────
        composable("notificacoes") {
            NotificacoesScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        // Opened with launchSingleTop from both homes, so a repeated tap while it is on top reuses
        // the entry instead of stacking a copy.
        composable("pendencias") {
            PendenciasScreen(
                repository = repository,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToAreaPagamentos = {
                    navController.navigate("encarregado_area_pagamentos")
                },
                onNavigateToManifesto = { rotaId, nome ->
                    navController.navigate(BofilDestination.Manifesto.createRoute(rotaId, nome))
                }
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
