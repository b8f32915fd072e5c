/*
 * Drives the parent's payment screens under Robolectric, using a seed file whose path the semente
 * rule puts in the stubs.dados system property. Each test opens a screen from the navigation
 * drawer and acts through helpers that scroll and click by visible text. It then checks the texts
 * shown and, through app.servidor.uploads(), what the server stored.
 */
package ao.bofil.rotaescolar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Trabalhos 13 a 16: área, situação, pagamento adiantado e pagamento coletivo. Na semente só a Ana
 * está ativa (o Tiago aguarda validação e o servidor não lhe aceita pagamentos), por isso estes
 * testes juntam-lhe uma terceira filha ativa sem mensalidades, numa cópia de stubs/dados.json.
 */
@RunWith(RobolectricTestRunner::class)
class PagamentosTest {
    private val ana = "Ana Sofia Encarregada"
    private val rita = "Rita Isabel Encarregada"

    /**
     * Writes a copy of the seed with one extra pupil and publishes its path. after() clears the
     * property, so later test classes read the unchanged stubs/dados.json again.
     */
    private val semente = object : ExternalResource() {
        override fun before() {
            val dados = JsonParser.parseString(File("stubs/dados.json").readText()) as JsonObject
            // Rita has valor_mensal 20000 and no monthly fees. That is why her screens show Kz 20
            // 000 and why her fees must be generated before the collective payment.
            dados.getAsJsonArray("alunos").add(JsonParser.parseString("""{"id": 3, "nome": "$rita", "estado": "ativo",
                "encarregado_id": 1, "escola_id": 3, "tipo_viagem": "ida_volta", "valor_mensal": 20000}"""))
            System.setProperty("stubs.dados", File.createTempFile("dados", ".json").apply { writeText(dados.toString()) }.path)
        }
        override fun after() { System.clearProperty("stubs.dados") }
    }
    private val app = AppNoServidor(entrarComo = ENCARREGADO)
    private val regra = regraDaApp()
    /**
     * The outer rule runs before() first and after() last, so the property is set before app and
     * regra start and is removed only after both finish.
     */
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(semente).around(app).around(regra)

    /**
     * Waiting for Ana's name makes sure the home has loaded before the swipe. onLast picks the
     * last of the nodes carrying the item's text, since that text may appear more than once.
     */
    private fun abrirPelaGaveta(item: String) {
        regra.esperarTexto(ana)
        regra.onRoot().performTouchInput { swipeRight() }
        regra.onAllNodesWithText(item).onLast().performClick()
    }

    /**
     * i chooses among nodes with the same text; the node is scrolled into view before the click.
     */
    private fun clicar(texto: String, i: Int = 0) = regra.onAllNodesWithText(texto)[i].performScrollTo().performClick()

    /** Escolhe um comprovativo no seletor de ficheiros do sistema (o ShadowActivity faz de seletor). */
    private fun escolherComprovativo() {
        clicar("Escolher comprovativo (jpg, png ou pdf)")
        val f = File.createTempFile("recibo", ".pdf").apply { writeText("%PDF-1.4 recibo") }
        // Tapping the button starts an activity for result, which Robolectric records instead of
        // running. receiveResult answers it with RESULT_OK and the temp PDF's URI, as a user's
        // pick would.
        val pedido = shadowOf(regra.activity).nextStartedActivityForResult
        shadowOf(regra.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        regra.esperarTexto("comprovativo_")
    }

    @Test fun areaMostraCadaFilhoComMensalidadePendenteEAcessoEAbreOsPagamentos() {
        abrirPelaGaveta("Área de Pagamentos")
        regra.esperarTexto("Por pagar: ")
        // onNodeWithText demands exactly one match. So these lines also check that only one child
        // has a Kz 25 000 fee pending and only one has paid access. The other two children give
        // the count of 2 below.
        regra.onNodeWithText("· Kz 25 000", substring = true).assertExists()
        regra.onNodeWithText("Acesso pago até", substring = true).assertExists()
        assertEquals(2, regra.onAllNodesWithText("Sem período de acesso pago ativo.").fetchSemanticsNodes().size)

        clicar("Pagamento coletivo")
        regra.esperarTexto("Mensalidades por Proprietário")
        regra.onNodeWithContentDescription("Voltar").performClick()
        regra.esperarTexto(rita)
        // Index 2 is the third child's button; the next checks confirm it is Rita's, with her Kz
        // 20 000 value.
        clicar("FAZER PAGAMENTO", 2)
        regra.esperarTexto("Valor mensal: Kz 20 000")
        regra.onNodeWithText(rita).assertExists()
        regra.onNodeWithContentDescription("Voltar").performClick()
        regra.esperarTexto(rita)
        clicar("FAZER PAGAMENTO", 0)
        regra.esperarTexto("Enviar Comprovativo")
    }

    @Test fun situacaoMostraOsMesesDividasPagasEHistoricoDeCadaFilho() {
        abrirPelaGaveta("Situação de Pagamentos")
        // One child has four paid months and one overdue; the other two children show zero of
        // each.
        regra.esperarTexto("Pagas: 4 · Em dívida: 1")
        assertEquals(2, regra.onAllNodesWithText("Pagas: 0 · Em dívida: 0").fetchSemanticsNodes().size)
        assertEquals(4, regra.onAllNodesWithText("Pago · Kz 25 000").fetchSemanticsNodes().size)
        regra.onNodeWithText("Em atraso · Kz 25 000").assertExists()
        regra.onNodeWithText("Por pagar · Kz 25 000").assertExists()
        clicar("Histórico de pagamentos (4)")
        // One Multicaixa entry plus three transfer entries make up the four history rows counted
        // on the button.
        regra.onNodeWithText("Multicaixa · Ref. MCX-0002", substring = true).assertExists()
        assertEquals(3, regra.onAllNodesWithText("Transferência · Ref. TRF-", substring = true).fetchSemanticsNodes().size)
        // performScrollToNode fails if nothing matches, so this also checks that the legend is
        // present.
        regra.onNode(hasScrollAction()).performScrollToNode(hasText("Legenda"))
    }

    @Test fun pagarAdiantadoEnviaOsMesesEscolhidosEEssesMesesFicamAAguardar() {
        abrirPelaGaveta("Área de Pagamentos")
        regra.esperarTexto(rita)
        clicar("FAZER PAGAMENTO", 2)
        regra.esperarTexto("Valor mensal: Kz 20 000")
        clicar("Mês em curso")
        clicar("Adiantado")
        // The current month and the next one give 2 months at Kz 20 000 each, hence the Kz 40 000
        // total.
        regra.esperarTexto("2 meses selecionados.")
        regra.onNodeWithText("Total: Kz 40 000").assertExists()
        clicar("Multicaixa")
        regra.onNodeWithText("Referência").performScrollTo().performTextInput("MCX-9001")
        clicar("ENVIAR PAGAMENTO")
        // Without a proof, sending stops with this message, and the empty upload list shows that
        // nothing reached the server.
        regra.esperarTexto("Escolha um comprovativo (jpg, png ou pdf).")
        assertEquals(0, app.servidor.uploads().size)

        escolherComprovativo()
        clicar("ENVIAR PAGAMENTO")
        regra.esperarTexto("Pagamento de 2 mês(es) enviado")
        // single() fails unless exactly one upload was stored.
        val envio = app.servidor.uploads().single()
        assertEquals(listOf("adiantado", "multicaixa", "MCX-9001", 2),
            listOf(envio["destino"], envio["metodo"], envio["referencia"], (envio["mensalidade_ids"] as List<*>).size))
        regra.onNodeWithText("VOLTAR").performClick()
        regra.esperarTexto(rita)
        clicar("FAZER PAGAMENTO", 2)
        regra.esperarTexto("A aguardar aprovação")
        assertEquals(2, regra.onAllNodesWithText("A aguardar aprovação").fetchSemanticsNodes().size)
    }

    @Test fun pagamentoColetivoGeraMesesDeUmFilhoEPagaOsDoisFilhosComUmComprovativo() {
        abrirPelaGaveta("Pagamento Coletivo")
        regra.esperarTexto("Mensalidades por Proprietário")
        clicar(rita)
        clicar("Mês em curso")
        clicar("Gerar mensalidades dos meses escolhidos")
        regra.esperarTexto("1 mensalidade(s) gerada(s) para $rita")
        // Polls for up to 5 000 ms until Rita's name is on two nodes: the child picked above and
        // her new fee row.
        regra.waitUntil(5_000) { regra.onAllNodesWithText(rita).fetchSemanticsNodes().size == 2 }

        // Index 1 skips each name's first node and selects one fee row per child. Kz 25 000 plus
        // Kz 20 000 gives the KZ 45 000 checked next.
        clicar(ana, 1)
        clicar(rita, 1)
        regra.esperarTexto("KZ 45 000")
        escolherComprovativo()
        clicar("ENVIAR COMPROVATIVO COLETIVO")
        regra.esperarTexto("2 mensalidade(s) enviadas com um comprovativo")
        assertEquals("coletivo", app.servidor.uploads().single()["destino"])
        regra.onNodeWithText("VOLTAR").performClick()
        abrirPelaGaveta("Situação de Pagamentos")
        regra.esperarTexto("Em confirmação · Kz 20 000")
        regra.onNodeWithText("Em confirmação · Kz 25 000").assertExists()
    }

    /** A grelha obriga a começar pelos meses já em aberto: gerar só cria os que ainda não existem. */
    @Test fun gerarMesesDeUmFilhoComMensalidadesEmAbertoCriaSoOsQueFaltam() {
        abrirPelaGaveta("Pagamento Coletivo")
        regra.esperarTexto("Mensalidades por Proprietário")
        clicar("Em atraso")
        clicar("Adiantado", 0)
        clicar("Adiantado", 1)
        clicar("Gerar mensalidades dos meses escolhidos")
        regra.esperarTexto("1 mensalidade(s) gerada(s) para $ana")
        // Waits up to 5 000 ms for Ana's name to reach four nodes, so the test ends only after the
        // list shows the generation's result.
        regra.waitUntil(5_000) { regra.onAllNodesWithText(ana).fetchSemanticsNodes().size == 4 }
    }
}
