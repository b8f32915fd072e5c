package ao.bofil.rotaescolar.data.repository

import ao.bofil.rotaescolar.data.api.BofilApiService
import ao.bofil.rotaescolar.data.local.AcaoPendente
import ao.bofil.rotaescolar.data.local.FilaPendente
import ao.bofil.rotaescolar.data.local.RedeMonitor
import ao.bofil.rotaescolar.data.local.TipoAcaoPendente
import ao.bofil.rotaescolar.data.model.AlunoManifesto
import ao.bofil.rotaescolar.data.model.EmbarqueHistoricoItem
import ao.bofil.rotaescolar.data.model.HistoricoEmbarquesResponse
import ao.bofil.rotaescolar.data.model.ManifestoResponse
import ao.bofil.rotaescolar.data.model.Mensalidade
import ao.bofil.rotaescolar.data.model.MensalidadesResponse
import ao.bofil.rotaescolar.data.model.MinhaRotaResponse
import ao.bofil.rotaescolar.data.model.Passe
import ao.bofil.rotaescolar.data.model.PasseResponse
import ao.bofil.rotaescolar.data.model.Rota

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class BofilRepository(
    private val api: BofilApiService,
    private val preferences: BofilPreferences,
    private val cache: RespostaCache,
    private val rede: RedeMonitor,
    private val fila: FilaPendente,
) {
    /** Id do utilizador da sessão atual — vai guardado nas ações pendentes. */
    private val _usuarioIdAtual = MutableStateFlow(0)

    /* ------------------------------ Mensalidades / pagamentos -------------- */

    suspend fun mensalidadesDoAluno(alunoId: Int): Resultado<List<Mensalidade>> =
        lerComCache(
            chave = "mensalidades_$alunoId",
            classe = MensalidadesResponse::class.java,
            mensagemErro = "Não foi possível carregar as mensalidades.",
            bloco = { api.mensalidadesDoAluno(alunoId) },
            mapeiaSucesso = { it.mensalidades.orEmpty() },
        ) { emptyList() }

    /**
     * Envia o comprovativo de pagamento. Sem rede (ou com o servidor em baixo),
     * o comprovativo fica guardado neste telemóvel e é enviado sozinho quando
     * houver ligação.
     */
    suspend fun enviarComprovativo(
        mensalidadeId: Int,
        ficheiro: File?,
        metodo: String,
        referencia: String?,
        valorPago: String?,
        tipoTrajeto: String? = null,
    ): Resultado<String> {
        // The offline check runs before any request body is built, so nothing is sent and the
        // action goes straight to the queue.
        if (!rede.estaOnline()) {
            enfileirarComprovativo(mensalidadeId, ficheiro, metodo, referencia, valorPago, tipoTrajeto)
            return Resultado.Pendente(
                "Sem internet: o comprovativo foi guardado neste telemóvel e será " +
                    "enviado automaticamente assim que houver ligação.",
            )
        }
        return try {
            val partFicheiro = ficheiro?.let {
                it.asRequestBody("image/*".toMediaTypeOrNull()).let { body ->
                    MultipartBody.Part.createFormData("comprovativo", it.name, body)
                }
            }
            // Text fields are sent as text/plain parts; a null optional field sends no part.
            val metodoBody = metodo.toRequestBody("text/plain".toMediaTypeOrNull())
            val referenciaBody = referencia?.toRequestBody("text/plain".toMediaTypeOrNull())
            val valorBody = valorPago?.toRequestBody("text/plain".toMediaTypeOrNull())
            val trajetoBody = tipoTrajeto?.toRequestBody("text/plain".toMediaTypeOrNull())
            val resposta = api.enviarComprovativo(
                mensalidadeId = mensalidadeId,
                comprovativo = partFicheiro,
                metodo = metodoBody,
                referencia = referenciaBody,
                valorPago = valorBody,
                tipoTrajeto = trajetoBody,
            )
            val corpo = resposta.body()
            // Success needs both a 2xx status and sucesso == true in the body. A 2xx with a null
            // body or sucesso false falls through to Erro and is not queued.
            if (resposta.isSuccessful && corpo?.sucesso == true) {
                // A fallback message is used when the server sends no mensagem.
                Resultado.Sucesso(corpo.mensagem ?: "Comprovativo enviado.")
            } else if (resposta.code() in 500..599) {
                // 5xx: o servidor falhou; o comprovativo fica guardado para reenvio.
                enfileirarComprovativo(mensalidadeId, ficheiro, metodo, referencia, valorPago, tipoTrajeto)
                Resultado.Pendente(
                    "O servidor não respondeu: o comprovativo foi guardado e será " +
                        "enviado automaticamente.",
                )
            } else {
                // Non-5xx failures (for example 4xx) are reported to the user and never queued, so
                // they are not resent automatically.
                Resultado.Erro(mensagemDeErro(resposta, "Não foi possível enviar o comprovativo."))
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate; otherwise the catch below would swallow it
            // and queue a receipt for a call that was deliberately cancelled.
            throw e
        } catch (_: Exception) {
            // Any other failure, such as a network error or timeout, is treated like being
            // offline: the receipt is queued and the caller gets Pendente, not Erro.
            enfileirarComprovativo(mensalidadeId, ficheiro, metodo, referencia, valorPago, tipoTrajeto)
            Resultado.Pendente(
                "Sem ligação: o comprovativo foi guardado e será enviado automaticamente.",
            )
        }
    }

    /**
     * Optional fields go into dados as null values rather than being left out. usuarioId is read
     * from _usuarioIdAtual at the moment of queuing.
     */
    private fun enfileirarComprovativo(
        mensalidadeId: Int,
        ficheiro: File?,
        metodo: String,
        referencia: String?,
        valorPago: String?,
        tipoTrajeto: String?,
    ) {
        // The queued action keeps the path returned by fila.copiarFicheiro, not the caller's file
        // path. With no file, caminhoFicheiro stays null.
        val caminhoFicheiro = ficheiro?.let { fila.copiarFicheiro(it) }
        fila.adicionar(
            AcaoPendente(
                tipo = TipoAcaoPendente.COMPROVATIVO,
                usuarioId = _usuarioIdAtual.value,
                titulo = "Comprovativo da mensalidade #$mensalidadeId",
                dados = mapOf(
                    "mensalidade_id" to mensalidadeId.toString(),
                    "metodo" to metodo,
                    "referencia" to referencia,
                    "valor_pago" to valorPago,
                    "tipo_trajeto" to tipoTrajeto,
                ),
                caminhoFicheiro = caminhoFicheiro,
            ),
        )
    }

    /* ------------------------------ Passe ---------------------------------- */

    suspend fun passeDoAluno(alunoId: Int): Resultado<Passe> =
        lerComCache(
            chave = "passe_$alunoId",
            classe = PasseResponse::class.java,
            mensagemErro = "Este aluno ainda não tem passe ativo.",
            bloco = { api.passeDoAluno(alunoId) },
            mapeiaSucesso = { it.passe },
        ) { null }

    /* ------------------------------ Histórico embarques -------------------- */

    suspend fun historicoEmbarques(alunoId: Int): Resultado<List<EmbarqueHistoricoItem>> =
        lerComCache(
            chave = "historico_embarques_$alunoId",
            classe = HistoricoEmbarquesResponse::class.java,
            mensagemErro = "Não foi possível carregar o histórico.",
            bloco = { api.historicoEmbarques(alunoId) },
            mapeiaSucesso = { it.embarques.orEmpty() },
        ) { emptyList() }

    /* ------------------------------ Rotas ---------------------------------- */

    suspend fun minhaRota(): Resultado<List<Rota>> =
        lerComCache(
            chave = "minha_rota",
            classe = MinhaRotaResponse::class.java,
            mensagemErro = "Não foi possível carregar a rota.",
            bloco = { api.minhaRota() },
            mapeiaSucesso = { it.rotas.orEmpty() },
        ) { emptyList() }

    /* ----------------------------- Manifesto ------------------------------- */

    suspend fun manifesto(rotaId: Int): Resultado<List<AlunoManifesto>> =
        lerComCache(
            chave = "manifesto_$rotaId",
            classe = ManifestoResponse::class.java,
            mensagemErro = "Não foi possível carregar o manifesto.",
            bloco = { api.manifesto(rotaId) },
            mapeiaSucesso = { it.alunos.orEmpty() },
        ) { emptyList() }

}
