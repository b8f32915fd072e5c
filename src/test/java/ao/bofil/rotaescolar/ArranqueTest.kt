package ao.bofil.rotaescolar

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @get:Rule val regra = createAndroidComposeRule<MainActivity>()

    @Test fun semSessaoGuardadaAbreNoLogin() {
        regra.onNodeWithText("E-mail ou telemóvel").assertIsDisplayed()
        regra.onNodeWithText("Senha").assertIsDisplayed()
        regra.onNodeWithText("ENTRAR").assertExists()
    }
}
