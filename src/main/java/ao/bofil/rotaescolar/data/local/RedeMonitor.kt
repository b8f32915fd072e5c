package ao.bofil.rotaescolar.data.local

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Vigia a disponibilidade de rede. Expõe um StateFlow `online` e um contador
 * de reconexões que aumenta quando a rede volta (via callback).
 */
class RedeMonitor(context: Context) {

    private val cm = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The initial state is computed before the callback is registered.
     */
    private val _online = MutableStateFlow(verificarAgora())
    val online: StateFlow<Boolean> = _online.asStateFlow()

    // Contador incrementado sempre que a rede REGRESSA de offline -> online.
    private val _reconexoes = MutableStateFlow(0)
    val reconexoes: StateFlow<Int> = _reconexoes.asStateFlow()

    init {
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Only an offline-to-online transition counts. onAvailable while already
                    // online, such as a switch between networks, leaves the counter unchanged.
                    if (!_online.value) _reconexoes.value = _reconexoes.value + 1
                    _online.value = true
                }
                override fun onLost(network: Network) {
                    // Losing one network does not mean being offline, so the active network is
                    // checked again.
                    _online.value = verificarAgora()
                }
            })
        } catch (_: Exception) {
            // Se o callback não registar, mantém-se apenas o estado inicial.
        }
    }

    fun estaOnline(): Boolean = _online.value

    // Em caso de erro ao consultar a rede, assume-se online.
    private fun verificarAgora(): Boolean = try {
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Exception) {
        // Errors read as online, so a failed query never blocks sending.
        true
    }
}
