package ao.bofil.rotaescolar.data.repository

import ao.bofil.rotaescolar.data.api.BofilApiService
import ao.bofil.rotaescolar.data.local.AcaoPendente
import ao.bofil.rotaescolar.data.local.FilaPendente
import ao.bofil.rotaescolar.data.local.RedeMonitor
import ao.bofil.rotaescolar.data.local.SessaoManager
import ao.bofil.rotaescolar.data.local.TipoAcaoPendente
import ao.bofil.rotaescolar.data.model.OcorrenciaRequest
import ao.bofil.rotaescolar.data.model.RegistarAlunoRequest
import ao.bofil.rotaescolar.data.model.RegistarEmbarqueRequest
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

// Syncs queued offline actions with the server, one by one, and sends each kind of
// queued action to its endpoint.
class BofilRepository(
    private val api: BofilApiService,
    private val sessao: SessaoManager,
    private val fila: FilaPendente,
    private val rede: RedeMonitor,
    private val _usuarioIdAtual: MutableStateFlow<Int?>,
    private val _dadosDesatualizados: MutableStateFlow<Boolean>
) {

    /**
     * True while [sincronizarPendentes] is draining the queue.
     *
     * Outcomes per queued action:
     *  - success  → the row is deleted.
     *  - refused by the server → the row is marked FALHA with its message and the loop goes on.
     *  - offline, 5xx / 408 / 429 or any other error → the row is kept and the loop stops.
     */
    private var aSincronizar: Boolean = false

suspend fun sincronizarPendentes() {
        // Guarda contra invocações concorrentes da mesma fila.
        if (aSincronizar) return
        aSincronizar = true
        try {

        // The user id comes from the flow and falls back to the session. That value is written
        // back so later calls skip the lookup.
        var usuarioId = _usuarioIdAtual.value
        if (usuarioId == null) {
            usuarioId = sessao.usuarioIdAtual()
            _usuarioIdAtual.value = usuarioId
        }

        // Only rows owned by the current user are sent. Other users' rows stay queued and
        // untouched.
        val pendentes = fila.listar().filter { it.usuarioId == usuarioId }
        for (acao in pendentes) {
            // Connectivity is checked before each row, so a drop mid-loop stops before the next
            // send and leaves the rest queued in order.
            if (!rede.estaOnline()) return // rede caiu - para; os itens ficam na fila

            val recebido = try {
                enviarPendente(acao)
            } catch (e: CancellationException) {
                throw e // nunca engolir cancelamento de coroutine
            } catch (e: Exception) {
                null // erro transitório (rede, servidor, ficheiro) - tenta depois
            }

            when (recebido) {
                true -> fila.remover(acao.id)
                // This return skips the reset of _dadosDesatualizados below, so stale data stays
                // flagged until a full pass drains the queue. The finally block still clears
                // aSincronizar.
                null -> return // falha transitória / rede - preserva o item e a ordem
                false -> Unit // recusa do servidor - marcado FALHA; continua a sincronizar o resto
            }
        }

        // Fila drenada: os dados deixam de estar desatualizados.
        _dadosDesatualizados.value = false

        } finally {
            aSincronizar = false
        }
    }

    /**
     * POSTs a queued action by its [TipoAcaoPendente], rebuilding the payload from its stored fields.
     * true = aceite, false = recusado pelo servidor (marcado FALHA); erro transitório lança IOException.
     */
    private suspend fun enviarPendente(acao: AcaoPendente): Boolean {
        val c = acao.campos
        // Each branch yields the HTTP response paired with whether its body reported sucesso=true.
        val (resp, corpoSucesso) = when (acao.tipo) {

            TipoAcaoPendente.EMBARQUE,
            TipoAcaoPendente.DESEMBARQUE -> {
                // A missing or non-numeric aluno_id is sent as 0. Flags are true only when stored
                // as "true" (case-insensitive).
                val req = RegistarEmbarqueRequest(
                    aluno_id = c["aluno_id"]?.toIntOrNull() ?: 0,
                    rota_id = c["rota_id"]?.toIntOrNull(),
                    tipo = c["tipo"] ?: "embarque",
                    latitude = c["latitude"]?.toDoubleOrNull(),
                    longitude = c["longitude"]?.toDoubleOrNull(),
                    forcar_mesmo_em_atraso = (c["forcar_mesmo_em_atraso"]?.toBoolean() == true),
                    motivo_forcar = c["motivo_forcar"],
                    ocorrido_em = c["ocorrido_em"],
                    forcar_mesmo_fora_do_direito = (c["forcar_mesmo_fora_do_direito"]?.toBoolean() == true)
                )
                // The endpoint is chosen by acao.tipo, not by the stored "tipo" field, which
                // defaults to "embarque" when absent.
                val r = if (acao.tipo == TipoAcaoPendente.DESEMBARQUE)
                    api.registarDesembarque(req) else api.registarEmbarque(req)
                // Só consideramos sucesso se body.sucesso for true; HTTP 200 com
                // sucesso=false é tratado como recusa e não apaga a acção da fila.
                r to (r.body()?.sucesso == true)
            }

            TipoAcaoPendente.OCORRENCIA -> {
                val req = OcorrenciaRequest(
                    tipo = c["tipo"] ?: "outro",
                    rota_id = c["rota_id"]?.toIntOrNull(),
                    aluno_id = c["aluno_id"]?.toIntOrNull(),
                    descricao = c["descricao"],
                    ocorrido_em = c["ocorrido_em"]
                )
                val r = api.registarOcorrencia(req)
                r to (r.body()?.sucesso == true)
            }

            TipoAcaoPendente.NOVO_ALUNO -> {
                val req = RegistarAlunoRequest(
                    nome = c["nome"] ?: "",
                    data_nascimento = c["data_nascimento"],
                    numero_documento = c["numero_documento"],
                    tipo_documento = c["tipo_documento"],
                    morada = c["morada"],
                    bairro_id = c["bairro_id"]?.toIntOrNull(),
                    escola_id = c["escola_id"]?.toIntOrNull(),
                    turma_turno = c["turma_turno"],
                    condicao_especial = c["condicao_especial"],
                    parentesco = c["parentesco"]
                )
                val r = api.registarAluno(req)
                // Só consideramos sucesso se body.sucesso for true; HTTP 200 com
                // sucesso=false é tratado como recusa e não apaga a acção da fila.
                r to (r.body()?.sucesso == true)
            }

            TipoAcaoPendente.COMPROVATIVO -> {
                // Sem cópia local do ficheiro o envio segue sem a parte da imagem.
                val ficheiro = acao.ficheiroCopia?.let { File(it) }?.takeIf { it.exists() }
                val imagePart = ficheiro?.let {
                    MultipartBody.Part.createFormData(
                        "comprovativo",
                        it.name,
                        it.asRequestBody("image/*".toMediaTypeOrNull())
                    )
                }
                // A missing or non-numeric mensalidade_id is sent as 0. Absent optional fields are
                // passed as null parts.
                val r = api.enviarComprovativo(
                    c["mensalidade_id"]?.toIntOrNull() ?: 0,
                    imagePart,
                    (c["metodo"] ?: "transferencia").toRequestBody("text/plain".toMediaTypeOrNull()),
                    c["referencia"]?.toRequestBody("text/plain".toMediaTypeOrNull()),
                    c["valor_pago"]?.toRequestBody("text/plain".toMediaTypeOrNull()),
                    c["tipo_trajeto"]?.toRequestBody("text/plain".toMediaTypeOrNull())
                )
                // Só sucesso se body.sucesso.
                r to (r.body()?.sucesso == true)
            }
        }

        return when {
            // Sucesso HTTP CONFIRMADO no envelope → remove (true). HTTP OK mas sucesso=false
            // (erro de negócio do servidor) NÃO é tratado como enviado — cai no caso de recusa → FALHA.
            resp.isSuccessful && corpoSucesso -> true
            // Server unavailable (5xx), timeout (408) and throttling (429) are thrown as
            // IOException so the sync loop keeps the row and stops. Any other code, e.g. 400 or
            // 404, falls through to a permanent refusal.
            resp.code() in 500..599 || resp.code() == 408 || resp.code() == 429 ->
                throw IOException("Servidor indisponível (${resp.code()})")
            else -> {
                // Qualquer outra resposta é recusa definitiva (mensagem específica quando
                // existe). HTTP 2xx com body.sucesso=false também cai aqui → FALHA.
                fila.marcarFalha(acao.id, mensagemDeErro(resp, "O servidor recusou este envio."))
                // False tells the loop to continue with the next row. This row stays in the queue
                // marked FALHA.
                false
            }
        }
    }
}
