/*
 * Drives the app through the Compose test rule under Robolectric, with the server-backed app rule
 * always placed outside the UI rule by a RuleChain. ComumTest starts signed in as the guardian. It
 * checks that opening a notification clears its bold style, and that the style stays cleared after
 * the list is fetched again. It checks that actions stored offline are listed, then sent once the
 * network returns, and that a refused one can be discarded. It also checks the support button's
 * view intent. ComumSincronizacaoTest queues work while offline, before the activity starts, then
 * checks that it is sent at launch and by the 20 s cycle.
 */
package ao.bofil.rotaescolar

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import ao.bofil.rotaescolar.data.model.OcorrenciaRequest
import ao.bofil.rotaescolar.data.model.RegistarAlunoRequest
import ao.bofil.rotaescolar.data.model.RegistarEmbarqueRequest
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf


/** Jobs 17, 18 e 26, a partir da home do encarregado. */
@RunWith(RobolectricTestRunner::class)
class ComumTest {
    /**
     * As the outer rule of the chain, app is set up before the Compose rule starts the activity
     * and torn down after it; entrarComo is given the guardian's credential pair.
     */
    private val app = AppNoServidor(entrarComo = ENCARREGADO)
    private val regra = regraDaApp()
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(app).around(regra)

    /**
     * Asks the text node to lay itself out through its GetTextLayoutResult semantics action, which
     * fills r, then compares the first layout's font weight with Bold. The unmerged tree is
     * searched so the node found is the Text itself, which carries that action; the call throws if
     * the text matches no node or several, or if the action is absent.
     */
    private fun negrito(texto: String): Boolean {
        val r = mutableListOf<TextLayoutResult>()
        regra.onNodeWithText(texto, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(r)
        return r.first().layoutInput.style.fontWeight == FontWeight.Bold
    }

    /**
     * An unread notification is drawn bold and a read one is not, so the bold check stands in for
     * the read flag on both the guardian's and the driver's lists.
     */
    @Test fun notificacoesDasDuasHomesMarcamLidaNoServidor() {
        regra.esperarTexto("Ana Sofia Encarregada")
        regra.onNodeWithContentDescription("Notificações").performClick()
        regra.esperarTexto("Mensalidade em atraso")
        assertTrue(negrito("Mensalidade em atraso"))
        assertFalse(negrito("Pagamento confirmado"))
        regra.onNodeWithText("Mensalidade em atraso").performClick()
        // Marking as read goes to the server asynchronously, so the bold state is polled for up to
        // 5000 ms instead of checked once.
        regra.waitUntil(5_000) { !negrito("Mensalidade em atraso") }
        // Reaberta, a lista vem de novo do servidor: já lida lá.
        regra.onNodeWithContentDescription("Voltar").performClick()
        regra.onNodeWithContentDescription("Notificações").performClick()
        regra.esperarTexto("Mensalidade em atraso")
        assertFalse(negrito("Mensalidade em atraso"))

        // Signing out returns to the login form, where MOTORISTA's first and second values are
        // typed as login and password.
        regra.onNodeWithContentDescription("Voltar").performClick()
        regra.onNodeWithContentDescription("Sair").performClick()
        regra.onNodeWithText("E-mail ou telemóvel").performTextInput(MOTORISTA.first)
        regra.onNodeWithText("Senha").performTextInput(MOTORISTA.second)
        regra.onNodeWithText("ENTRAR").performClick()
        regra.esperarTexto("Rota Talatona - Manhã")
        regra.onNodeWithContentDescription("Menu").performClick()
        regra.onNodeWithText("Notificações").performClick()
        regra.esperarTexto("Novo aluno na rota")
        assertTrue(negrito("Novo aluno na rota"))
        assertFalse(negrito("Rota atribuída"))
    }

    /**
     * With the network off, three actions are stored through the repository rather than the UI:
     * one pre-registration and two receipts. The receipt for fee 5 targets a fee that is already
     * paid, so the server refuses it later while the other two go through.
     */
    @Test fun pendentesListadosSincronizadosERecusadoDescartado() {
        regra.esperarTexto("Ana Sofia Encarregada")
        app.definirRede(false)
        // The three known bytes let the uploaded body be compared byte for byte further down.
        val recibo = File(app.contexto.cacheDir, "recibo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        runBlocking {
            app.repository.registarAluno(RegistarAlunoRequest("Rita Encarregada", escola_id = 1, bairro_id = 1))
            app.repository.enviarComprovativo(6, recibo, "multicaixa", "MCX-9", "25000")
            app.repository.enviarComprovativo(5, recibo, "transferencia", "TRF-9", null) // já paga
        }
        // Swiping right from the root opens the side menu that holds the queue screen.
        regra.onRoot().performTouchInput { swipeRight() }
        regra.onNodeWithText("Por sincronizar").performClick()
        regra.esperarTexto("3 ações guardadas")
        regra.onNodeWithText("Pré-inscrição de Rita Encarregada").assertExists()
        regra.onNodeWithText("Comprovativo da mensalidade #6").assertExists()
        // Each stored action shows its save day as dd/MM, so all three entries must contain
        // today's prefix, matched as a substring.
        val hoje = "Guardado em " + SimpleDateFormat("dd/MM").format(Date())
        assertEquals(3, regra.onAllNodesWithText(hoje, substring = true).fetchSemanticsNodes().size)
        regra.onNodeWithText("Sem internet neste momento").assertExists()

        // The network is restored before pressing sync; otherwise the queue would stay untouched.
        app.definirRede(true)
        regra.onNodeWithText("Sincronizar agora").performClick()
        regra.esperarTexto("O servidor recusou: Esta mensalidade não está por pagar")
        regra.esperarTexto("1 ação guardada")
        regra.onNodeWithText("Comprovativo da mensalidade #5").assertExists()
        // single() fails unless exactly one upload reached the server, the one for fee 6.
        val up = app.servidor.uploads().single()
        // Ids in the recorded upload are read as generic Numbers and converted to Int before
        // comparing.
        assertEquals(listOf(6), (up["mensalidade_ids"] as List<*>).map { (it as Number).toInt() })
        assertEquals("multicaixa" to "MCX-9", up["metodo"] to up["referencia"])
        assertArrayEquals(byteArrayOf(1, 2, 3), up["bytes"] as ByteArray)

        // Discarding the refused receipt empties the queue. The pre-registered child then appears
        // on the home, which shows the pre-registration was sent.
        regra.onNodeWithText("Descartar esta ação").performClick()
        regra.esperarTexto("Tudo sincronizado")
        regra.onNodeWithContentDescription("Voltar").performClick()
        regra.esperarTexto("Rita Encarregada")
    }

    @Test fun suporteWhatsAppNaBarraDoEncarregado() {
        regra.esperarTexto("Ana Sofia Encarregada")
        regra.onNodeWithContentDescription("Suporte via WhatsApp").performClick()
        // nextStartedActivity takes the intent the activity last started, as recorded by
        // Robolectric; the query is stripped so the base link and the text parameter are checked
        // separately.
        val intent = shadowOf(regra.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://wa.me/244900000000", intent.data!!.buildUpon().clearQuery().build().toString())
        assertEquals("Olá! Preciso de ajuda com o aplicativo Exemplo-Rota Escolar.", intent.data!!.getQueryParameter("text"))
    }
}

/** Job 19: a fila do motorista sai sozinha, no arranque e pelo ciclo de 20 s. */
@RunWith(RobolectricTestRunner::class)
class ComumSincronizacaoTest {
    /**
     * The app is built offline, so the repository calls in guardadoSemRede can only queue their
     * work.
     */
    private val app = AppNoServidor(online = false, entrarComo = MOTORISTA)
    /**
     * Runs between the app rule and the UI rule: it queues one boarding and one occurrence, then
     * turns the network on, so the activity starts with a filled queue and a connection.
     */
    private val guardadoSemRede = object : ExternalResource() {
        override fun before() {
            runBlocking {
                app.repository.registarEmbarque(
                    RegistarEmbarqueRequest(aluno_id = 1, rota_id = 1, tipo = "embarque", latitude = -8.9, longitude = 13.2),
                    "Ana Sofia Encarregada",
                )
                app.repository.registarOcorrencia(OcorrenciaRequest("atraso", rota_id = 1, aluno_id = 1, descricao = "Trânsito"))
            }
            app.definirRede(true)
        }
    }
    private val regra = regraDaApp()
    /**
     * Order matters: the server app first, then the queued actions, then the activity.
     */
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(app).around(guardadoSemRede).around(regra)

    @Test fun filaEnviadaNoArranqueEPeloCicloPeriodico() {
        regra.esperarTexto("Rota Talatona - Manhã")
        // A passagem do arranque só acaba depois de tirar da fila o que enviou; até lá o ciclo periódico salta a sua vez.
        regra.esperarQue {
            // Three boardings means the two seeded records plus the queued one; an empty queue
            // shows the launch pass finished removing what it sent.
            app.servidor.ocorrencias().size == 1 && app.servidor.embarques().size == 3 && app.repository.pendentes.value.isEmpty()
        }
        // The queued boarding is the last record, after the seeded ones.
        val embarque = app.servidor.embarques().last()
        // Ids are converted from Number, while the latitude is compared as the value read back,
        // -8.9.
        assertEquals(listOf(1, 1, "embarque", -8.9), listOf(
            (embarque["aluno_id"] as Number).toInt(), (embarque["rota_id"] as Number).toInt(), embarque["tipo"], embarque["latitude"]))
        assertEquals("Trânsito", app.servidor.ocorrencias().single()["descricao"])

        // A new occurrence is queued offline, then the network returns; nothing sends it until the
        // periodic cycle runs.
        app.definirRede(false)
        runBlocking { app.repository.registarOcorrencia(OcorrenciaRequest("avaria", rota_id = 1, descricao = "Pneu furado")) }
        app.definirRede(true)
        // Advancing the rule's main clock by 20 000 ms is what lets the 20 s cycle fire in the
        // test.
        regra.mainClock.advanceTimeBy(20_000)
        regra.esperarQue { app.servidor.ocorrencias().size == 2 }
        assertEquals("Pneu furado", app.servidor.ocorrencias().last()["descricao"])
    }
}
