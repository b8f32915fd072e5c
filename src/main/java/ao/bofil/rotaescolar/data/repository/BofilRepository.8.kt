package ao.bofil.rotaescolar.data.repository

import ao.bofil.rotaescolar.data.api.BofilApiService
import ao.bofil.rotaescolar.data.local.FilaPendente
import ao.bofil.rotaescolar.data.model.HistoricoMotoristaItem
import ao.bofil.rotaescolar.data.model.HistoricoMotoristaResponse
import ao.bofil.rotaescolar.data.model.InfoAdiantadoResponse
import ao.bofil.rotaescolar.data.model.PosicaoRequest
import java.io.File

/**
 * Acesso aos dados da app.
 */
class BofilRepository(
    private val fila: FilaPendente,
    private val api: BofilApiService,
) {

    // ───────────── Pagamentos ─────────────

    suspend fun enviarPagamentoColetivo(
        mensalidadeIds: List<Int>,
        ficheiro: File,
        metodo: String,
        referencia: String?,
    ): Resultado<String> = try {
        val resp = api.enviarPagamentoColetivo(
            parteComprovativo(ficheiro),
            mensalidadeIds.map { texto(it.toString()) },
            texto(metodo),
            referencia?.let { texto(it) },
        )
        val corpo = resp.body()
        // A 2xx reply is not enough: the body must also report sucesso == true, so an empty body
        // or sucesso false becomes an Erro.
        if (resp.isSuccessful && corpo?.sucesso == true) {
            // The server's own message is preferred. The fixed text is used only when it sends
            // none.
            Resultado.Sucesso(corpo.mensagem ?: "Comprovativo enviado.")
        } else {
            Resultado.Erro(resp.mensagemDeErro("Não foi possível enviar o pagamento coletivo."))
        }
    } catch (e: Exception) {
        // Any exception, including one raised while building the file part, becomes an Erro
        // instead of propagating.
        Resultado.Erro(e.mensagemSemLigacao())
    }

    /**
     * The key includes alunoId, so each student's advance-payment data is cached separately.
     */
    suspend fun infoAdiantado(alunoId: Int): Resultado<InfoAdiantadoResponse> =
        lerComCache(
            cacheKey = "info_adiantado_$alunoId",
            tipo = InfoAdiantadoResponse::class.java,
            mensagemSemRede = "Não foi possível carregar os dados do pagamento adiantado.",
            chamarRede = { api.infoAdiantado(alunoId) },
            accoesVazias = { it.mensalidadesDisponiveis.isEmpty() },
            accoesSolicitacao = { it },
        )

    suspend fun pagarAdiantado(
        alunoId: Int,
        meses: List<String>,
        ficheiro: File,
        metodo: String,
        referencia: String?,
    ): Resultado<String> = try {
        val resp = api.pagarAdiantado(
            alunoId,
            parteComprovativo(ficheiro),
            null,
            meses.map { texto(it) },
            texto(metodo),
            referencia?.let { texto(it) },
        )
        val corpo = resp.body()
        // As with the collective payment, success needs both the HTTP status and the body's
        // sucesso flag.
        if (resp.isSuccessful && corpo?.sucesso == true) {
            Resultado.Sucesso(corpo.mensagem ?: "Pagamento enviado.")
        } else {
            Resultado.Erro(resp.mensagemDeErro("Não foi possível enviar o pagamento adiantado."))
        }
    } catch (e: Exception) {
        Resultado.Erro(e.mensagemSemLigacao())
    }

    /**
     * Histórico do motorista.
     */
    suspend fun historicoMotorista(): Resultado<List<HistoricoMotoristaItem>> =
        lerComCache(
            cacheKey = "historico_motorista",
            tipo = HistoricoMotoristaResponse::class.java,
            mensagemSemRede = "Não foi possível carregar o histórico.",
            chamarRede = { api.historicoMotorista() },
            accoesVazias = { it.historico.isEmpty() },
            accoesSolicitacao = { it.historico },
        )

    // ───────────── Tracking GPS ─────────────

    suspend fun enviarPosicao(
        rotaId: Int,
        latitude: Double,
        longitude: Double,
    ): Resultado<Unit> = try {
        val resp = api.enviarPosicao(rotaId, PosicaoRequest(latitude, longitude, true))
        // Only the sucesso flag is read. The body carries no other data, so success returns Unit.
        if (resp.isSuccessful && resp.body()?.sucesso == true) {
            Resultado.Sucesso(Unit)
        } else {
            Resultado.Erro(resp.mensagemDeErro("Não foi possível enviar a posição."))
        }
    } catch (e: Exception) {
        Resultado.Erro(e.mensagemSemLigacao())
    }

    // ───────────── Fila de pendentes ─────────────

    /** Remove uma entrada da fila de pendentes. */
    fun removerPendente(id: String) {
        fila.remover(id)
    }
}
