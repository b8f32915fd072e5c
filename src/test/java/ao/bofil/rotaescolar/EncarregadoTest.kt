/*
 * Covers the guardian's screens in two nested classes run by Enclosed. ComRede runs with the
 * server and the network up. It covers the home cards for both children and enrolment with lists
 * from the server. It also covers the empty-name check and offline queueing, reading the pass QR
 * out of its WebView, the fee list, receipt upload both online and queued offline, the history,
 * and the driver's shared position. SemRede loads the children once online, then stops the server
 * and the network before the activity starts, and checks that the home falls back to the stored
 * list. File-level helpers find WebViews in the view tree and decode the QR drawn in the pass's
 * SVG.
 */
package ao.bofil.rotaescolar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.*
import ao.bofil.rotaescolar.data.local.TipoAcaoPendente
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf


/**
 * Names of the two seeded children; as the home test asserts, the first is active and the second
 * pending.
 */
private const val ANA = "Ana Sofia Encarregada"
private const val TIAGO = "Tiago Miguel Encarregada"

/** Jobs 6–12: o encarregado semeado, a partir do MainActivity. */
@RunWith(Enclosed::class)
class EncarregadoTest {

    /**
     * Each test here starts on the guardian's home with the server reachable.
     */
    @RunWith(RobolectricTestRunner::class)
    class ComRede {
        private val app = AppNoServidor(entrarComo = ENCARREGADO)
        private val regra = regraDaApp()
        @get:Rule val cadeia: RuleChain = RuleChain.outerRule(app).around(regra)

        /**
         * Each of the three buttons must be enabled on the active child's card and disabled on the
         * pending child's card.
         */
        @Test fun homeMostraOsDoisFilhosEAcoesSoParaOAtivo() {
            regra.esperarTexto(TIAGO)
            noCartao(ANA, "Colégio Pitágoras Talatona").assertExists()
            noCartao(ANA, "ATIVO").assertExists()
            noCartao(TIAGO, "Escola Primária n.º 123 do Kilamba").assertExists()
            noCartao(TIAGO, "PENDENTE").assertExists()
            for (botao in listOf("QR Passe", "Histórico", "Localização")) {
                noCartao(ANA, botao).assertIsEnabled()
                noCartao(TIAGO, botao).assertIsNotEnabled()
            }
        }

        /**
         * The school and neighbourhood lists come from the server, so the test waits up to 10 s
         * for every loading text to disappear before opening the dropdowns. The new child then
         * shows as pending with the chosen school.
         */
        @Test fun inscreverFilhoPeloMenuComListasDoServidor() {
            regra.esperarTexto(ANA)
            regra.onRoot().performTouchInput { swipeRight() }
            regra.onNodeWithText("Inscrever Filho").performClick()
            regra.onNodeWithText("Nome Completo do Aluno").performTextInput("Rui Encarregada")
            regra.waitUntil(10_000) { regra.onAllNodesWithText("A carregar...").fetchSemanticsNodes().isEmpty() }
            regra.onNodeWithText("Escola").performClick()
            regra.onNodeWithText("Escola Primária n.º 123 do Kilamba").performClick()
            regra.onNodeWithText("Bairro / Localidade").performClick()
            regra.onNodeWithText("Kilamba").performClick()
            regra.onNodeWithText("SUBMETER INSCRIÇÃO").performScrollTo().performClick()
            regra.esperarTexto("Aluno Rui Encarregada pré-registado")
            regra.onNodeWithText("VOLTAR").performClick()
            regra.esperarTexto("Rui Encarregada", exato = true)
            noCartao("Rui Encarregada", "Escola Primária n.º 123 do Kilamba").assertExists()
            noCartao("Rui Encarregada", "PENDENTE").assertExists()
        }

        /** Sem rede, um envio iria para a fila: a recusa do nome vazio só pode vir do formulário. */
        @Test fun nomeVazioRecusadoEInscricaoSemInternetFicaPendenteNaFila() {
            regra.esperarTexto(ANA)
            // The unmerged tree is searched so the "Novo" text itself is clicked, which opens the
            // enrolment form.
            regra.onNodeWithText("Novo", useUnmergedTree = true).performClick()
            app.definirRede(false)
            regra.onNodeWithText("SUBMETER INSCRIÇÃO").performScrollTo().performClick()
            regra.esperarTexto("O nome do aluno é obrigatório.")
            // The queue is still empty, which shows the form refused the empty name before
            // anything could be queued.
            assertTrue(app.repository.pendentes.value.isEmpty())
            regra.onNodeWithText("Nome Completo do Aluno").performTextInput("Rui Encarregada")
            regra.onNodeWithText("SUBMETER INSCRIÇÃO").performScrollTo().performClick()
            regra.esperarTexto("Sem internet: a pré-inscrição de Rui Encarregada foi guardada")
            // The queued action is written asynchronously, so the queue is polled for up to 5000
            // ms.
            regra.esperarQue(5_000) { app.repository.pendentes.value.isNotEmpty() }
            val acao = app.repository.pendentes.value.single()
            // Queued fields are kept as strings keyed by form field, so the name is read from
            // campos["nome"].
            assertEquals(TipoAcaoPendente.NOVO_ALUNO to "Rui Encarregada", acao.tipo to acao.campos["nome"])
        }

        /**
         * The pass screen renders its QR inside a WebView. The only WebView in the window is
         * found, and the HTML last handed to loadDataWithBaseURL is read from its Robolectric
         * shadow and decoded back to the pass code.
         */
        @Test fun passeDoFilhoAtivoComEstadoEQr() {
            abrir("QR Passe")
            regra.esperarTexto("Passe Digital do Aluno")
            regra.onNodeWithText("ATIVO").assertExists()
            regra.onNodeWithText(ANA).assertExists()
            val webView = webViews(regra.activity.window.decorView).single()
            assertEquals("BOFIL-ANA-7F3K9Q2M", lerQr(shadowOf(webView).lastLoadDataWithBaseURL.data))
        }

        /**
         * The seeded year has six fees of Kz 25000.00: four paid, one pending and one overdue.
         * There is one "Enviar comprovativo" button per unpaid fee, two in all. The receipt screen
         * shows the amount grouped with a space, "Kz 25 000".
         */
        @Test fun mensalidadesComEstadosEValoresAbremOComprovativo() {
            abrir("Mensalidades")
            regra.esperarTexto("Período:")
            regra.onAllNodesWithText("Kz 25000.00").assertCountEquals(6)
            regra.onAllNodesWithText("PAGO").assertCountEquals(4)
            regra.onNodeWithText("PENDENTE").assertExists()
            regra.onNodeWithText("ATRASADO").assertExists()
            regra.onAllNodesWithText("Enviar comprovativo").assertCountEquals(2)[0].performClick()
            regra.esperarTexto("Valor a confirmar: Kz 25 000")
        }

        /**
         * Sending before choosing a file must be refused by the form. After a file, method and
         * reference are set, the server must hold exactly one upload, for fee 6, with the file's
         * exact bytes.
         */
        @Test fun comprovativoEscolhidoFicaEmConfirmacaoNoServidor() {
            abrirComprovativo()
            regra.onNodeWithText("ENVIAR COMPROVATIVO").performClick()
            regra.esperarTexto("Selecione uma imagem do comprovativo antes de enviar.")
            val ficheiro = escolherFicheiro()
            regra.onNodeWithText("Multicaixa").performClick()
            regra.onNodeWithText("Referência bancária (opcional)").performTextInput("MCX-777")
            regra.onNodeWithText("ENVIAR COMPROVATIVO").performClick()
            regra.esperarTexto("A confirmação é feita em até 72 horas úteis")
            val up = app.servidor.uploads().single()
            assertEquals(listOf(listOf(6), "multicaixa", "MCX-777"), listOf(up["mensalidade_ids"], up["metodo"], up["referencia"]))
            assertArrayEquals(ficheiro.readBytes(), up["bytes"] as ByteArray)
            regra.onNodeWithText("VOLTAR").performClick()
            regra.esperarTexto("Comprovativo em análise")
            // Back on the list, the fee's state reads EM_CONFIRMACAO.
            regra.onNodeWithText("EM_CONFIRMACAO").assertExists()
        }

        /**
         * The file is chosen while online and the network is cut just before sending. The queued
         * action must keep a path to a copy whose bytes equal the original, and the server must
         * have received no upload.
         */
        @Test fun comprovativoSemInternetFicaNaFilaComCopiaDoFicheiro() {
            abrirComprovativo()
            val ficheiro = escolherFicheiro()
            app.definirRede(false)
            regra.onNodeWithText("ENVIAR COMPROVATIVO").performClick()
            regra.esperarTexto("Sem internet: o comprovativo foi guardado")
            regra.esperarQue(5_000) { app.repository.pendentes.value.isNotEmpty() }
            val acao = app.repository.pendentes.value.single()
            assertEquals(TipoAcaoPendente.COMPROVATIVO to "6", acao.tipo to acao.campos["mensalidade_id"])
            assertArrayEquals(ficheiro.readBytes(), File(acao.ficheiroCopia!!).readBytes())
            assertTrue(app.servidor.uploads().isEmpty())
        }

        /**
         * The seeded history holds two records on the same route, one boarding and one alighting,
         * at 06:45 and 07:20.
         */
        @Test fun historicoMostraOsEmbarquesDoServidor() {
            abrir("Histórico")
            regra.esperarTexto("Desembarque", exato = true)
            regra.onNodeWithText("Embarque").assertExists()
            regra.onAllNodesWithText("Rota Talatona - Manhã").assertCountEquals(2)
            regra.onNodeWithText("às 06:45", substring = true).assertExists()
            regra.onNodeWithText("às 07:20", substring = true).assertExists()
        }

        /**
         * The server's message for a route with no shared position comes first. A position is then
         * posted over HTTP as the driver, and the Atualizar button fetches it.
         */
        @Test fun localizacaoMostraMensagemDoServidorEDepoisAPosicaoDoMotorista() {
            abrir("Localização")
            regra.esperarTexto("A viatura desta rota ainda não partilhou a localização.")
            postarPosicaoComoMotorista(-8.9166, 13.1833)
            regra.onNodeWithContentDescription("Atualizar").performClick()
            regra.esperarTexto("Latitude: -8.9166")
            regra.onNodeWithText("Longitude: 13.1833").assertExists()
            // Characters 11 to 15 are the HH:mm part when the stored value has the form
            // yyyy-MM-ddTHH:mm…, and that hour must appear in the "Atualizado em:" line.
            val hora = app.servidor.posicoes().single()["atualizado_em"].toString().substring(11, 16)
            regra.onNodeWithText("Atualizado em:", substring = true).assertTextContains(hora, substring = true)
        }

        /** O nó [texto] no cartão do filho [nome] da home. */
        private fun noCartao(nome: String, texto: String) = regra.onNode(hasText(texto) and hasAnySibling(hasText(nome)))

        /** Botão [texto] do cartão da Ana (o primeiro filho). */
        private fun abrir(texto: String) {
            regra.esperarTexto(ANA)
            // When several nodes carry the same button text, index 0 is the first in tree order,
            // which belongs to the first child's card.
            regra.onAllNodesWithText(texto)[0].performClick()
        }

        /** A primeira mensalidade por pagar da Ana (id 6, a do próximo ciclo). */
        private fun abrirComprovativo() {
            abrir("Mensalidades")
            regra.esperarTexto("Enviar comprovativo")
            // Index 0 is the first unpaid fee's button.
            regra.onAllNodesWithText("Enviar comprovativo")[0].performClick()
        }

        /** O seletor de ficheiros do sistema devolve um ficheiro (Uri file://). */
        private fun escolherFicheiro(): File {
            // The file is written to filesDir with known text. Clicking the picker area makes the
            // activity start another activity for a result. Robolectric's shadow hands back that
            // pending request, and the test answers it with RESULT_OK and a file Uri on the UI
            // thread.
            val f = File(app.contexto.filesDir, "talao.jpg").apply { writeText("talão de pagamento") }
            regra.onNodeWithText("Toque para escolher a foto do comprovativo").performClick()
            val ecra = shadowOf(regra.activity)
            val pedido = ecra.nextStartedActivityForResult
            regra.runOnUiThread { ecra.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }
            return f
        }

        /** O motorista da rota 1 envia uma posição pela API do servidor, como a app dele. */
        private fun postarPosicaoComoMotorista(lat: Double, lng: Double) {
            // Setting doOutput makes HttpURLConnection send a POST with the JSON body. The
            // response body is returned as text, and the call throws if the server answers with an
            // error status.
            fun post(caminho: String, json: String, token: String = "") =
                (URL(app.servidor.urlBase() + caminho).openConnection() as HttpURLConnection).run {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $token")
                    outputStream.use { it.write(json.toByteArray()) }
                    inputStream.bufferedReader().readText()
                }
            // Signs in with the driver's credential pair; the token is taken from the reply as the
            // word characters after "token":", and !! fails if the reply has none.
            val login = post("auth/login", """{"email":"${MOTORISTA.first}","password":"${MOTORISTA.second}"}""")
            // Posts the position for route 1 with that token as the bearer credential.
            post("minha-rota/1/posicao", """{"latitude":$lat,"longitude":$lng}""", Regex("\"token\":\"(\\w+)").find(login)!!.groupValues[1])
        }
    }

    /** Uma primeira carga com rede guarda a lista; a app arranca depois sem internet nem servidor. */
    @RunWith(RobolectricTestRunner::class)
    class SemRede {
        private val app = AppNoServidor(entrarComo = ENCARREGADO)
        /**
         * Runs between the app rule and the UI rule: the repository fetches the children once
         * while online, then the server is stopped and the network cut, so the activity starts
         * with only what that first call stored.
         */
        private val primeiraCarga = object : ExternalResource() {
            override fun before() {
                runBlocking { app.repository.meusAlunos() }
                app.servidor.parar()
                app.definirRede(false)
            }
        }
        private val regra = regraDaApp()
        @get:Rule val cadeia: RuleChain = RuleChain.outerRule(app).around(primeiraCarga).around(regra)

        @Test fun homeSemInternetMostraAListaGuardadaComAviso() {
            // The offline warning is awaited first, then both stored names must be shown.
            regra.esperarTexto("Sem internet — a mostrar os últimos dados guardados")
            regra.esperarTexto(ANA)
            regra.onNodeWithText(TIAGO).assertExists()
        }
    }
}

/**
 * Depth-first search: a WebView yields itself, a ViewGroup yields the WebViews of all its
 * children, and any other view yields an empty list.
 */
private fun webViews(v: View): List<WebView> =
    if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

/** Lê o QR do SVG (data URI base64, um quadrado por módulo) que a WebView do passe recebeu. */
private fun lerQr(html: String): String {
    // Takes the base64 text after "base64," up to the next quote and decodes it into the SVG
    // source.
    val svg = String(Base64.getDecoder().decode(Regex("base64,([^\"]+)").find(html)!!.groupValues[1]))
    // Every "Mx,y" move command marks the top-left corner of one dark module.
    val modulos = Regex("M(\\d+),(\\d+)").findAll(svg).map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }.toList()
    // The smallest x and y are the QR's corner, so each module is shifted to start at 0.
    val x0 = modulos.minOf { it.first }
    val y0 = modulos.minOf { it.second }
    // The matrix side is the x span plus one: modules from x 4 to x 28 give a 25-by-25 matrix; the
    // same side is used for height.
    val bits = BitMatrix(modulos.maxOf { it.first } - x0 + 1)
    modulos.forEach { (x, y) -> bits.set(x - x0, y - y0) }
    // ZXing's Decoder reads the text from the bit matrix and throws if it cannot decode it.
    return Decoder().decode(bits).text
}
