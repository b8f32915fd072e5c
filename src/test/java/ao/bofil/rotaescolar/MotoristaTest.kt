/*
 * Covers the driver's screens, starting signed in as the driver. It checks the home and its menu,
 * the manifest, pass scanning online, with the stored offline package, and with no package,
 * occurrences sent or queued, GPS sharing seen from the guardian side, and the history. A custom
 * rule sits between the app rule and the UI rule. For tests marked SemRedeNemPacote, it loads the
 * route and manifest online and then cuts the network before launch, so the offline package is
 * never saved. Scans are answered by replying to the scanner's pending activity request through
 * Robolectric.
 */
package ao.bofil.rotaescolar

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import ao.bofil.rotaescolar.data.repository.Resultado
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Pass code of the first seeded child, the same text the guardian's pass QR decodes to.
 */
private const val PASSE_ANA = "BOFIL-ANA-7F3K9Q2M"
private const val ROTA = "Rota Talatona - Manhã"


/** O motorista já viu a rota e o manifesto com rede, mas nunca chegou a guardar o pacote offline; arranca sem rede. */
@Target(AnnotationTarget.FUNCTION) annotation class SemRedeNemPacote

@RunWith(RobolectricTestRunner::class)
class MotoristaTest {
    private val app = AppNoServidor(entrarComo = MOTORISTA)
    private val regra = regraDaApp()
    /**
     * The Description's getAnnotation returns null for tests without SemRedeNemPacote, which then
     * run unchanged; marked tests get the online loads and the network cut before the UI rule
     * starts the activity.
     */
    private val antesDoArranque = TestRule { base, d ->
        if (d.getAnnotation(SemRedeNemPacote::class.java) == null) base else object : Statement() {
            override fun evaluate() {
                // Loads route 1 and its manifest while online, so the screens have seen them,
                // without the home ever saving the offline package.
                runBlocking { app.repository.minhaRota(); app.repository.manifesto(1) }
                app.definirRede(false)
                base.evaluate()
            }
        }
    }
    /**
     * Chain order: the server app first, then the optional offline setup, then the activity.
     */
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(app).around(antesDoArranque).around(regra)

    /** A home guarda o pacote offline da rota fora do Compose. */
    private fun pacoteGuardado() = regra.esperarQue { app.repository.pacoteOfflineGeradoEm(1) != null }

    /**
     * Runs the activity's back dispatcher on the UI thread, as the system back button would.
     */
    private fun voltar() = regra.runOnUiThread { regra.activity.onBackPressedDispatcher.onBackPressed() }

    /** Toca em "Ler QR" e responde à leitura da câmara (a atividade do zxing) com [texto]. */
    private fun lerPasse(texto: String) {
        regra.onNodeWithText("LER QR").performClick()
        // Waits for idle so the click has started the scanner activity before its request is read
        // from the shadow.
        regra.waitForIdle()
        val atividade = shadowOf(regra.activity)
        val pedido = atividade.nextStartedActivityForResult
        // The decoded text is returned under Intents.Scan.RESULT, the extra the ZXing scanner
        // result is read from.
        atividade.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, texto))
    }

    /**
     * An empty substring matches every node whose text list is non-empty. Each node's Text list is
     * flattened and the filter is applied, keeping tree order, which later assertions rely on.
     */
    private fun textos(filtro: (String) -> Boolean) = regra.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }.filter(filtro)

    /**
     * Each menu item must open a screen showing its identifying text, and back must return to the
     * home header before the next item. The bell icon and sign-out are checked last.
     */
    @Test fun homeMostraAsRotasGuardaOPacoteOfflineEAbreOsEcras() {
        regra.esperarTexto(ROTA)
        regra.onNodeWithText("Turno: manha · Capacidade: 20").assertExists()
        // Waits until the repository reports a generation time for route 1's offline package,
        // which the home saves outside Compose.
        pacoteGuardado()
        listOf(
            "Embarque" to "Leia o QR Code do passe", "Mapa ao Vivo" to "Rota em que está agora",
            "Histórico" to "Ana Sofia Encarregada", "Ocorrências" to "Tipo de Ocorrência",
            "Notificações" to "Novo aluno na rota", "Por sincronizar" to "Tudo sincronizado",
        ).forEach { (item, ecra) ->
            regra.onNodeWithContentDescription("Menu").performClick()
            regra.onNodeWithText(item).performClick()
            regra.esperarTexto(ecra)
            voltar()
            regra.esperarTexto("A tua rota de hoje")
        }
        regra.onNodeWithContentDescription("Notificações").performClick()
        regra.esperarTexto("Novo aluno na rota")
        voltar()
        regra.onNodeWithContentDescription("Terminar sessão").performClick()
        regra.esperarTexto("E-mail ou telemóvel")
    }

    @Test fun manifestoMostraOsAlunosComPontoECondicaoEspecial() {
        regra.esperarTexto(ROTA)
        regra.onNodeWithText("Manifesto").performClick()
        regra.esperarTexto("Ana Sofia Encarregada")
        listOf("Ponto: Paragem do Largo do Talatona", "Alergia a amendoim", "Tiago Miguel Encarregada",
            "Ponto: Portaria do Condomínio Jardim de Rosas", "Asma: leva a bomba inaladora na mochila",
        ).forEach { regra.onNodeWithText(it).assertExists() }
    }

    /**
     * Once the home has loaded, the network and server go away. The manifest must then show the
     * connection error with the no-stored-data note, and not the empty-route message.
     */
    @Test fun manifestoQueNaoCarregaMostraOErroENaoUmaRotaVazia() {
        regra.esperarTexto(ROTA)
        app.definirRede(false)
        app.servidor.parar()
        regra.onNodeWithText("Manifesto").performClick()
        regra.esperarTexto("Sem ligação à internet. Tente novamente quando estiver ligado. Ainda não há dados guardados neste telemóvel.")
        regra.onNodeWithText("Nenhum aluno ativo atribuído a esta rota.").assertDoesNotExist()
    }

    /**
     * The same pass is scanned twice: the first confirmation is a boarding and the second an
     * alighting.
     */
    @Test fun passeLidoEValidadoPeloServidorRegistaEmbarqueEDepoisDesembarque() {
        regra.esperarTexto(ROTA)
        regra.onNodeWithText("Ir para Embarque").performClick()
        lerPasse(PASSE_ANA)
        regra.esperarTexto("Mensalidade em dia")
        regra.onNodeWithText("Ana Sofia Encarregada").assertExists()
        regra.onNodeWithText("CONFIRMAR EMBARQUE").performClick()
        regra.esperarTexto("Embarque de Ana Sofia Encarregada registado.")
        regra.onNodeWithText("LER PRÓXIMO").performClick()
        lerPasse(PASSE_ANA)
        regra.esperarTexto("CONFIRMAR DESEMBARQUE")
        regra.onNodeWithText("CONFIRMAR DESEMBARQUE").performClick()
        regra.esperarTexto("Desembarque de Ana Sofia Encarregada registado.")
        // The new records read "1 embarque permitido" then "1 desembarque permitido", as aluno_id,
        // tipo and resultado.
        val novos = app.servidor.embarques().drop(2) // os dois primeiros vêm da semente
        assertEquals(listOf("1 embarque permitido", "1 desembarque permitido"), novos.map { "${it["aluno_id"]} ${it["tipo"]} ${it["resultado"]}" })
    }

    @Test fun passeDesconhecidoMostraOMotivoEAlunoPorValidarEscolhidoDaListaENegado() {
        regra.esperarTexto(ROTA)
        regra.onNodeWithText("Ir para Embarque").performClick()
        lerPasse("BOFIL-NAO-EXISTE")
        regra.esperarTexto("QR Code inválido: passe desconhecido.")
        regra.onNodeWithText("Escolher aluno da lista").performClick()
        regra.esperarTexto("Tiago Miguel Encarregada")
        // Index 1 is the second clickable boarding button in the list, the pending child's row,
        // which the server refuses with "negado".
        regra.onAllNodes(hasText("Embarque") and hasClickAction())[1].performClick()
        regra.esperarTexto("Tiago Miguel Encarregada: O aluno ainda não foi validado pela administração.")
        assertEquals("negado", app.servidor.embarques().last()["resultado"])
    }

    /**
     * With the package saved and the network off, the scan is validated locally. The confirmation
     * is queued, so the server still holds only its two seeded boardings.
     */
    @Test fun semRedeOPasseEValidadoPeloPacoteGuardadoEOEmbarqueFicaNaFila() {
        regra.esperarTexto(ROTA)
        pacoteGuardado()
        app.definirRede(false)
        regra.onNodeWithText("Ir para Embarque").performClick()
        lerPasse(PASSE_ANA)
        regra.esperarTexto("Validado sem sinal")
        regra.onNodeWithText("CONFIRMAR EMBARQUE").performClick()
        regra.esperarTexto("Embarque de Ana Sofia Encarregada guardado neste telemóvel")
        assertEquals(2, app.servidor.embarques().size)
        regra.esperarQue(5_000) { app.repository.pendentes.value.isNotEmpty() }
        assertEquals(listOf("Embarque de Ana Sofia Encarregada"), app.repository.pendentes.value.map { it.resumo })
    }

    @SemRedeNemPacote @Test fun semPacoteOfflineOPasseAbreAEscolhaDaListaEGuardaOAlunoEscolhido() {
        regra.esperarTexto(ROTA)
        regra.onNodeWithText("Ir para Embarque").performClick()
        // Without a package the screen warns first, and a scan can only lead to choosing from the
        // list.
        regra.esperarTexto("Sem dados offline desta rota.")
        lerPasse(PASSE_ANA)
        regra.esperarTexto("Tiago Miguel Encarregada")
        // Index 0 is the first child's boarding button; the queued action stores aluno_id as the
        // string "1".
        regra.onAllNodes(hasText("Embarque") and hasClickAction())[0].performClick()
        regra.esperarTexto("Sem internet: Embarque de Ana Sofia Encarregada foi guardado")
        regra.esperarQue(5_000) { app.repository.pendentes.value.isNotEmpty() }
        assertEquals("1", app.repository.pendentes.value.single().campos["aluno_id"])
    }

    /**
     * Shared by the online and offline occurrence tests; the third selectable option is chosen, as
     * its inline note says.
     */
    private fun registarOcorrencia() {
        regra.esperarTexto(ROTA)
        regra.onNodeWithText("Ocorrência").performClick()
        regra.esperarTexto("Tipo de Ocorrência")
        regra.onAllNodes(isSelectable())[2].performClick() // "Avaria na viatura"
        regra.onNodeWithText("Descrição (opcional)").performTextInput("Pneu furado")
        regra.onNodeWithText("REGISTAR OCORRÊNCIA").performClick()
    }

    @Test fun ocorrenciaFicaNoServidorComARota() {
        registarOcorrencia()
        regra.esperarTexto("Ocorrência registada.")
        val o = app.servidor.ocorrencias().single()
        // The stored type is avaria_viatura and rota_id is 1, joined with the description into one
        // string for a single comparison.
        assertEquals("avaria_viatura 1 Pneu furado", "${o["tipo"]} ${o["rota_id"]} ${o["descricao"]}")
    }

    /**
     * Offline, the occurrence is queued and listed under "Por sincronizar" by its type, and the
     * server keeps zero occurrences.
     */
    @Test fun semRedeAOcorrenciaFicaNaFilaEApareceComoPendente() {
        regra.esperarTexto(ROTA)
        app.definirRede(false)
        registarOcorrencia()
        regra.esperarTexto("Sem internet: a ocorrência foi guardada")
        regra.onNodeWithText("VOLTAR").performClick()
        regra.onNodeWithContentDescription("Menu").performClick()
        regra.onNodeWithText("Por sincronizar").performClick()
        regra.esperarTexto("Ocorrência: avaria_viatura")
        assertEquals(0, app.servidor.ocorrencias().size)
    }

    /**
     * Switches both the GPS and the network provider through the LocationManager shadow, so when
     * off no provider is enabled.
     */
    private fun gps(ligado: Boolean) {
        val lm = app.contexto.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, ligado)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, ligado)
    }

    private fun abrirMapa() {
        regra.onNodeWithContentDescription("Menu").performClick()
        regra.onNodeWithText("Mapa ao Vivo").performClick()
        regra.esperarTexto("Rota em que está agora")
    }

    /**
     * Permissions and providers are set before launch. Starting the share shows a zero send count,
     * and each simulated fix is posted and counted. The same repository is then signed in as the
     * guardian to read child 1's location, and the cast fails unless that call returns
     * Resultado.Sucesso.
     */
    @Test fun posicoesDoGpsSaoEnviadasContadasEVistasPeloEncarregado() {
        shadowOf(app.contexto as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        gps(true)
        regra.esperarTexto(ROTA)
        abrirMapa()
        regra.onNodeWithText("INICIAR PARTILHA DE LOCALIZAÇÃO").performClick()
        regra.esperarTexto("(0 envios)")
        val lm = app.contexto.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -8.91; longitude = 13.18 })
        regra.esperarTexto("(1 envios)")
        val p = app.servidor.posicoes().single()
        assertEquals("1 -8.91 13.18", "${p["rota_id"]} ${p["latitude"]} ${p["longitude"]}")
        val vista = runBlocking { app.repository.login(ENCARREGADO.first, ENCARREGADO.second); app.repository.localizacaoDoFilho(1) }
        val posicao = (vista as Resultado.Sucesso).dados.posicao!!
        assertEquals(-8.91 to 13.18, posicao.latitude to posicao.longitude)
    }

    /**
     * Without permission the map asks for it. With fine permission granted but both providers off,
     * starting the share asks to enable GPS and sends no position.
     */
    @Test fun semPermissaoOuComALocalizacaoDesligadaOEcraDiz() {
        regra.esperarTexto(ROTA)
        abrirMapa()
        regra.esperarTexto("É necessária a permissão de localização")
        voltar()
        shadowOf(app.contexto as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gps(false)
        abrirMapa()
        regra.onNodeWithText("INICIAR PARTILHA DE LOCALIZAÇÃO").performClick()
        regra.esperarTexto("Ative a localização (GPS) do telemóvel")
        assertEquals(0, app.servidor.posicoes().size)
    }

    @Test fun historicoMostraOsRegistosDoServidorDoMaisRecente() {
        regra.esperarTexto(ROTA)
        regra.onNodeWithContentDescription("Menu").performClick()
        regra.onNodeWithText("Histórico").performClick()
        regra.esperarTexto("Ana Sofia Encarregada")
        // Tree order gives the alighting before the boarding and 07:20 before 06:45, so the newest
        // record comes first; takeLast(5) keeps HH:mm from dd/MM/yyyy HH:mm.
        assertEquals(listOf("Desembarque", "Embarque"), textos { it == "Embarque" || it == "Desembarque" })
        assertEquals(listOf("07:20", "06:45"), textos { Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d").matches(it) }.map { it.takeLast(5) })
    }
}
