package ao.bofil.rotaescolar

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    // O ApiClient lê o URL do servidor uma vez por carregador de classes: também aqui aponta o de
    // substituição, para os testes seguintes não ficarem sem ele se este correr primeiro.
    private val app = AppNoServidor()
    private val regra = regraDaApp()
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(app).around(regra)

    @Test fun semSessaoGuardadaAbreNoLogin() {
        regra.onNodeWithText("E-mail ou telemóvel").assertIsDisplayed()
        regra.onNodeWithText("Senha").assertIsDisplayed()
        regra.onNodeWithText("ENTRAR").assertExists()
    }
}
