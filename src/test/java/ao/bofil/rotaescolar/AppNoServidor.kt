package ao.bofil.rotaescolar

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.stubs.ChaveiroAndroid
import ao.bofil.rotaescolar.stubs.ServidorApi
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Contas semeadas em stubs/dados.json. */
val ENCARREGADO = "encarregado@exemplo.ao" to "segredo1"
val MOTORISTA = "motorista@exemplo.ao" to "segredo2"

/**
 * Prepara o que o dispositivo daria à app antes de o MainActivity arrancar: o servidor de
 * substituição (stubs/) apontado por "rotaescolar.api.url", o Keystore de substituição e a rede
 * com internet (ou sem ela, com [online] = false).
 */
class AppNoServidor(
    private val online: Boolean = true,
    private val entrarComo: Pair<String, String>? = null,
) : ExternalResource() {
    lateinit var servidor: ServidorApi
    val contexto: Context get() = ApplicationProvider.getApplicationContext()
    val repository: BofilRepository get() = (contexto as BofilApplication).repository

    override fun before() {
        // Só definirRede avisa a app: o Robolectric 4.18 mandaria também um onAvailable tardio quando
        // as capacidades mudam, mesmo sem internet, o que desfaria definirRede(false).
        System.setProperty("robolectric.notifyCapabilityChanges", "false")
        // O ApiClient lê o URL uma vez por carregador de classes (que o Robolectric reaproveita entre
        // testes): cada teste tem um servidor novo, sempre na mesma porta.
        servidor = ServidorApi.iniciar(porta)
        porta = URI(servidor.urlBase()).port
        System.setProperty("rotaescolar.api.url", servidor.urlBase())
        ChaveiroAndroid.registar()
        definirRede(online || entrarComo != null)
        // Entra pela própria app, antes do arranque, para ela abrir já na home desse perfil.
        entrarComo?.let { (identificador, senha) -> runBlocking { repository.login(identificador, senha) } }
        if (!online) definirRede(false)
    }

    private companion object {
        var porta = 0
    }

    override fun after() {
        servidor.parar()
        System.clearProperty("rotaescolar.api.url")
        System.clearProperty("robolectric.notifyCapabilityChanges")
    }

    /** Liga ou desliga a internet e avisa quem ouve a rede (o RedeMonitor da app). */
    fun definirRede(comInternet: Boolean) {
        val cm = contexto.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capacidades = ShadowNetworkCapabilities.newInstance()
        if (comInternet) shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capacidades)
        shadowOf(cm).networkCallbacks.forEach {
            if (comInternet) it.onAvailable(cm.activeNetwork!!) else it.onLost(cm.activeNetwork!!)
        }
    }
}

/** A regra do Compose sobre o MainActivity, com os efeitos retomados na thread principal. */
@OptIn(ExperimentalTestApi::class)
fun regraDaApp() = createAndroidComposeRule<MainActivity>(EfeitosNaThreadPrincipal())

/** Espera até [condicao] (estado da app ou do servidor, fora do Compose), deixando correr o looper principal. */
fun ComposeTestRule.esperarQue(ms: Long = 10_000, condicao: () -> Boolean) = waitUntil(ms) { waitForIdle(); condicao() }

/** Espera até algum nó ter [texto] (contido, ou igual com [exato]); se não aparecer, imprime o ecrã. */
fun ComposeTestRule.esperarTexto(texto: String, exato: Boolean = false, ms: Long = 10_000) = try {
    waitUntil(ms) { onAllNodesWithText(texto, substring = !exato).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println(onRoot().printToString())
    throw e
}
