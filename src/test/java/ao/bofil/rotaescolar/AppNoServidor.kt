package ao.bofil.rotaescolar

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import ao.bofil.rotaescolar.stubs.ChaveiroAndroid
import ao.bofil.rotaescolar.stubs.ServidorApi
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Prepara o que o dispositivo daria à app antes de o MainActivity arrancar: o servidor de
 * substituição (stubs/) apontado por "rotaescolar.api.url", o Keystore de substituição e a rede
 * com internet (ou sem ela, com [online] = false).
 */
class AppNoServidor(private val online: Boolean = true) : ExternalResource() {
    lateinit var servidor: ServidorApi
    val contexto: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        servidor = ServidorApi.iniciar(0)
        System.setProperty("rotaescolar.api.url", servidor.urlBase())
        ChaveiroAndroid.registar()
        definirRede(online)
    }

    override fun after() {
        servidor.parar()
        System.clearProperty("rotaescolar.api.url")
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
