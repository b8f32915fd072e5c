package ao.bofil.rotaescolar

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessaoTest {
    private val app = AppNoServidor()
    private val regra = createAndroidComposeRule<MainActivity>()
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(app).around(regra)

    @Test fun entrarComoEncarregadoMostraOsDoisFilhos() {
        regra.onNodeWithText("E-mail ou telemóvel").performTextInput(ENCARREGADO.first)
        regra.onNodeWithText("Senha").performTextInput(ENCARREGADO.second)
        regra.onNodeWithText("ENTRAR").performClick()
        regra.esperarTexto("Ana Sofia Encarregada")
        regra.esperarTexto("Tiago Miguel Encarregada")
    }
}
