/*
 * Checks session handling by launching MainActivity through ActivityScenario inside each test.
 * Before the launch, a test can log in through the repository so the app starts with a stored
 * session. The compose rule is created empty because the tests launch the activity themselves. It
 * sits inside app in the chain, so app's before() runs first.
 */
package ao.bofil.rotaescolar

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import ao.bofil.rotaescolar.data.local.CredenciaisManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Trabalhos 1 a 5: arranque, entrar, criar conta, terminar e manter a sessão. */
@RunWith(RobolectricTestRunner::class)
class SessaoTest {
    private val app = AppNoServidor()
    @OptIn(ExperimentalTestApi::class)
    private val regra = createEmptyComposeRule(EfeitosNaThreadPrincipal())
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(app).around(regra)

    private fun abrir(conta: Pair<String, String>? = null): ActivityScenario<MainActivity> {
        // runBlocking makes the login finish before launch, so the activity starts with the
        // session already stored.
        conta?.let { (id, senha) -> runBlocking { app.repository.login(id, senha) } }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun entrarPeloFormulario(identificador: String, senha: String) {
        regra.onNodeWithText("E-mail ou telemóvel").performTextInput(identificador)
        regra.onNodeWithText("Senha").performTextInput(senha)
        regra.onNodeWithText("ENTRAR").performClick()
    }

    @Test fun comSessaoGuardadaAbreNaHomeDoPerfil() {
        abrir(MOTORISTA)
        regra.esperarTexto("Rota Talatona - Manhã")
        assertEquals(0, regra.onAllNodesWithText("E-mail ou telemóvel").fetchSemanticsNodes().size)
    }

    @Test fun entrarComoEncarregadoMostraOsDoisFilhos() {
        abrir()
        entrarPeloFormulario(ENCARREGADO.first, ENCARREGADO.second)
        regra.esperarTexto("Ana Sofia Encarregada")
        regra.esperarTexto("Tiago Miguel Encarregada")
    }

    @Test fun entrarComTelemovelDoMotoristaAbreAHomeDoMotorista() {
        abrir()
        // Logs in with the driver's phone number instead of an email, using the driver's password,
        // to check login by phone.
        entrarPeloFormulario("923000002", MOTORISTA.second)
        regra.esperarTexto("Rota Talatona - Manhã")
    }

    @Test fun camposVaziosESenhaErradaMostramOErro() {
        abrir()
        regra.onNodeWithText("ENTRAR").performClick()
        regra.esperarTexto("Preencha o e-mail e a senha.")
        // After the empty-field error, a wrong password must show its own message and leave no
        // token behind.
        entrarPeloFormulario(ENCARREGADO.first, "errada")
        regra.esperarTexto("E-mail/telemóvel ou senha incorretos.")
        assertNull(app.repository.sessao.let { runBlocking { it.tokenAtual() } })
    }

    @Test fun criarContaDeEncarregadoEntraNaHome() {
        abrir()
        regra.onNodeWithText("Criar conta de encarregado").performClick()
        regra.onNodeWithText("Nome").performTextInput("Rui Novo")
        regra.onNodeWithText("E-mail").performTextInput("rui@exemplo.ao")
        regra.onNodeWithText("Telefone").performTextInput("923000009")
        // curta has 5 characters, one under the minimum of 6 named by the error. performTextInput
        // then appends 12, giving curta12 with 7 characters.
        regra.onNodeWithText("Senha").performTextInput("curta")
        regra.onNodeWithText("CRIAR CONTA").performScrollTo().performClick()
        regra.esperarTexto("pelo menos 6 caracteres")
        regra.onNodeWithText("Senha").performTextInput("12")
        regra.onNodeWithText("CRIAR CONTA").performScrollTo().performClick()
        regra.esperarTexto("Filhos inscritos")
        assertEquals("encarregado", runBlocking { app.repository.sessao.perfilFlow.first() })
    }

    @Test fun terminarSessaoPelaGavetaEPelaBarraVoltaAoLoginSemRegresso() {
        val cenario = abrir(MOTORISTA)
        regra.esperarTexto("Rota Talatona - Manhã")
        regra.onNodeWithContentDescription("Menu").performClick()
        regra.onNodeWithText("Terminar Sessão").performClick()
        regra.esperarTexto("E-mail ou telemóvel")
        // Logging out must clear the token, the saved route and the stored credentials, not just
        // change screen.
        assertNull(runBlocking { app.repository.sessao.tokenAtual() })
        assertNull(app.repository.minhaRotaGuardada())
        assertNull(CredenciaisManager(app.contexto).obter())
        // Back on the login screen finishes the activity, so no earlier screen remains to return
        // to.
        cenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }

        val outro = abrir(ENCARREGADO)
        regra.esperarTexto("Ana Sofia Encarregada")
        // The second logout uses the top bar's Sair button instead of the drawer.
        regra.onNodeWithContentDescription("Sair").performClick()
        regra.esperarTexto("E-mail ou telemóvel")
        outro.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
    }

    @Test fun tokenExpiradoVoltaAEntrarSozinhoComAsCredenciaisGuardadas() {
        abrir(ENCARREGADO)
        regra.esperarTexto("Ana Sofia Encarregada")
        // With every token dropped, the next request needs a new login. The notification appearing
        // shows that the app logged in again with the saved credentials.
        app.servidor.expirarTokens()
        regra.onNodeWithContentDescription("Notificações").performClick()
        regra.esperarTexto("Mensalidade em atraso")
    }

    @Test fun credencialGuardadaRecusadaLevaAoLogin() {
        abrir(ENCARREGADO)
        regra.esperarTexto("Ana Sofia Encarregada")
        app.servidor.expirarTokens()
        // With the saved credentials also refused, the app has to fall back to the login screen
        // and keep no token.
        app.servidor.recusarLogin(true)
        regra.onNodeWithContentDescription("Notificações").performClick()
        regra.esperarTexto("E-mail ou telemóvel")
        assertNull(runBlocking { app.repository.sessao.tokenAtual() })
    }
}
