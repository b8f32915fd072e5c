package ao.bofil.rotaescolar.data.repository

import ao.bofil.rotaescolar.data.api.BofilApiService
import ao.bofil.rotaescolar.data.local.CacheLocal
import ao.bofil.rotaescolar.data.local.RedeMonitor
import ao.bofil.rotaescolar.data.model.PacoteOfflineResponse
import ao.bofil.rotaescolar.data.model.Rota
import ao.bofil.rotaescolar.data.model.ValidarQrRequest
import ao.bofil.rotaescolar.data.model.ValidarQrResponse
import java.text.SimpleDateFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Response

class BofilRepository(
    private val rede: RedeMonitor,
    private val cache: CacheLocal,
    private val api: BofilApiService
) {

    suspend fun validarQr(codigo: String): Resultado<ValidarQrResponse> {
        return try {
            val resposta = api.validarQr(ValidarQrRequest(codigo))
            val corpo = resposta.body()
            if (resposta.isSuccessful && corpo != null) {
                Resultado.Sucesso(corpo)
            } else {
                Resultado.Erro(mensagemDeErro(resposta, "Não foi possível validar o código."))
            }
        } catch (e: Exception) {
            Resultado.Erro(mensagemSemLigacao(e))
        }
    }

    private fun chavePacote(rotaId: Int) = "pacote_offline_$rotaId"

    /**
     * Data de geracao do pacote offline guardado ou null se nao houver.
     */
    fun pacoteOfflineGeradoEm(rotaId: Int): String? =
        cache.ler(chavePacote(rotaId), PacoteOfflineResponse::class.java)?.gerado_em

    /**
     * Idade do pacote offline guardado, em milissegundos, ou null se nao houver
     * ou se a data nao for interpretavel. Compara com o relogio local.
     */
    private fun idadePacoteMs(rotaId: Int): Long? {
        val gerado = pacoteOfflineGeradoEm(rotaId) ?: return null
        return try {
            // An unparsable date, or a null from parse, gives null, so such a package never counts
            // as fresh and is always downloaded again.
            System.currentTimeMillis() - formatoDataHora.parse(gerado)!!.time
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Descarrega o pacote offline de uma rota e guarda-o em cache.
     * Qualquer falha e silenciosa: devolve false.
     *
     * Com [minIntervaloMs] > 0, salta a chamada de rede se o pacote guardado
     * tiver menos idade que esse intervalo e devolve true (ha dados
     * suficientemente frescos). Por omissao (0) nunca salta.
     */
    suspend fun atualizarPacoteOffline(rotaId: Int, minIntervaloMs: Long = 0L): Boolean {
        // Salta reatualizar se o pacote ja for recente (< minIntervaloMs).
        // Pacote ja frio, inexistente ou com data ilegivel → cai no fluxo de rede.
        val idade = idadePacoteMs(rotaId)
        // A negative age (local clock behind the package's generation time) is outside 0 until
        // minIntervaloMs, so it refreshes. Example: minIntervaloMs = 600000 with age 120000 skips
        // the download; age -5000 downloads again.
        if (minIntervaloMs > 0 && idade != null && idade in 0 until minIntervaloMs) return true
        if (!rede.estaOnline()) return false
        return try {
            val resposta = api.pacoteOffline(rotaId)
            val corpo = resposta.body()
            // Only a successful, non-null body with students replaces the cache; any other reply
            // keeps the package already stored.
            if (resposta.isSuccessful && corpo != null && corpo.sucesso && corpo.alunos != null) {
                cache.guardar(chavePacote(rotaId), corpo)
                true
            } else false
        } catch (e: CancellationException) {
            // Quem chamou cancelou: respeitar a cancelacao para nao "comer" o
            // cancelamento da coroutine.
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Atualiza, uma a uma, os pacotes de varias rotas. Herda o salto de
     * frescura de [atualizarPacoteOffline] por rota.
     */
    suspend fun atualizarPacotesOffline(rotas: List<Rota>, minIntervaloMs: Long = 0L) {
        // Routes run one after another, and each result is ignored, so one failure does not stop
        // the rest.
        for (rota in rotas) {
            atualizarPacoteOffline(rota.id, minIntervaloMs)
        }
    }

    /**
     * Valida o código do QR com fallback para o pacote offline desta rota:
     * - Offline: lê localmente do pacote guardado.
     * - Online: pergunta ao servidor e recorre ao pacote local se o servidor não
     *   responder a tempo, responder com 5xx, 408 ou 429, ou não for alcançável.
     */
    suspend fun validarQrComFallback(codigo: String, rotaId: Int): ValidacaoQr {
        // A stored package without students counts as no package, so there is no local fallback
        // and no timeout.
        val pacote = cache.ler(chavePacote(rotaId), PacoteOfflineResponse::class.java)
            ?.takeIf { it.alunos != null }

        if (!rede.estaOnline()) return validarLocalmente(pacote, codigo)

        return try {
            // Com pacote local, espera-se pelo servidor no máximo
            // [tempoMaxServidorComPacoteMs]; sem resposta nesse tempo, decide-se
            // localmente. Sem pacote local não há fallback e o pedido segue sem
            // esse limite.
            val resposta = if (pacote != null) {
                withTimeoutOrNull(tempoMaxServidorComPacoteMs) {
                    api.validarQr(ValidarQrRequest(codigo))
                }
            } else {
                api.validarQr(ValidarQrRequest(codigo))
            }

            when {
                // A null reply only happens when the timeout ran out, which needs a package, so
                // the local check always has data.
                resposta == null -> validarLocalmente(pacote, codigo)
                resposta.isSuccessful && resposta.body() != null ->
                    ValidacaoQr.Servidor(resposta.body()!!)
                // Other 4xx replies are the server's answer and are shown as an error, even when a
                // local package exists.
                pacote != null && (resposta.code() in 500..599 || resposta.code() == 408 || resposta.code() == 429) ->
                    validarLocalmente(pacote, codigo)
                else ->
                    ValidacaoQr.Erro(mensagemDeErro(resposta, "Não foi possível validar o código."))
            }
        } catch (e: CancellationException) {
            // A cancelação da coroutine propaga-se; não é tratada como falta de ligação.
            throw e
        } catch (e: Exception) {
            // Falha do pedido (p. ex. sem ligação).
            when {
                pacote != null -> validarLocalmente(pacote, codigo)
                // The network is checked again because it may have dropped during the request.
                !rede.estaOnline() -> ValidacaoQr.SemDadosOffline
                else -> ValidacaoQr.Erro(mensagemSemLigacao(e))
            }
        }
    }
}
