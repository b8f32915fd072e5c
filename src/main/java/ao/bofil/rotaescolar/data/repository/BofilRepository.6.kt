package ao.bofil.rotaescolar.data.repository

import ao.bofil.rotaescolar.data.api.BofilApiService
import ao.bofil.rotaescolar.data.local.FilaPendente
import ao.bofil.rotaescolar.data.local.RedeMonitor
import ao.bofil.rotaescolar.data.local.TipoAcaoPendente
import ao.bofil.rotaescolar.data.local.ValidacaoOffline
import ao.bofil.rotaescolar.data.local.AcaoPendente
import ao.bofil.rotaescolar.data.model.OcorrenciaRequest
import ao.bofil.rotaescolar.data.model.PacoteOfflineResponse
import ao.bofil.rotaescolar.data.model.RegistarEmbarqueRequest
import ao.bofil.rotaescolar.data.model.RegistarEmbarqueResponse
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class BofilRepository(
    private val rede: RedeMonitor,
    private val fila: FilaPendente,
    private val api: BofilApiService
) {

    /**
     * Stays null until a user is set. Queued actions then carry null and only match a null user in
     * validarLocalmente.
     */
    private val _usuarioIdAtual = MutableStateFlow<Int?>(null)

    /**
     * Locale.US keeps digit parsing independent of the device language.
     */
    private val formatoDataHora = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /** Valida um QR em modo offline, com os dados do ultimo pacote baixado. */
    private fun validarLocalmente(pacote: PacoteOfflineResponse?, codigo: String): ValidacaoQr {
        if (pacote == null) return ValidacaoQr.SemDadosOffline
        // This is formatted before the lookup so the not-found result can also show when the pack
        // was generated.
        val geradoFmt = formatarGeradoEm(pacote.gerado_em ?: "")
        val aluno = ValidacaoOffline.encontrarAluno(codigo, pacote.alunos ?: emptyList())
            ?: return ValidacaoQr.NaoEncontradoOffline(geradoFmt)

        val hoje = LocalDate.now()
        // The cycle start day falls back to 5 when the pack does not send one.
        val situacao = ValidacaoOffline.situacaoFinanceira(aluno, hoje, pacote.dia_inicio_ciclo ?: 5)
        // The pack's ja_embarcou_hoje flag is trusted only when its data_referencia equals today
        // in ISO form (LocalDate.toString, yyyy-MM-dd).
        val embarcouSegundoPacote = aluno.ja_embarcou_hoje &&
            pacote.data_referencia == hoje.toString()
        // A boarding queued today by the same user also counts, so a second offline scan of the
        // pupil is flagged before the queue syncs. Queued disembarks are ignored.
        val embarcouNaFila = fila.listar().any {
            it.tipo == TipoAcaoPendente.EMBARQUE &&
                it.usuarioId == _usuarioIdAtual.value &&
                it.campos["aluno_id"] == aluno.id.toString() &&
                mesmoDia(it.criadoEm, System.currentTimeMillis())
        }

        return ValidacaoQr.Local(
            aluno = aluno,
            situacaoFinanceira = situacao,
            jaEmbarcouNoPacote = embarcouSegundoPacote || embarcouNaFila,
            geradoEm = geradoFmt,
            dadosDeOutroDia = pacote.data_referencia != hoje.toString()
        )
    }

    /**
     * Compares calendar days in the device's default time zone, not 24-hour spans.
     */
    private fun mesmoDia(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
                ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Text that does not match formatoDataHora is shown as is, and blank text becomes "data
     * desconhecida". A match is reformatted from yyyy-MM-dd HH:mm:ss to HH:mm (dd/MM).
     */
    private fun formatarGeradoEm(geradoEm: String): String = try {
        val data = formatoDataHora.parse(geradoEm)
        SimpleDateFormat("HH:mm (dd/MM)", Locale.US).format(data!!)
    } catch (e: Exception) {
        geradoEm.ifBlank { "data desconhecida" }
    }

    // ---------- Embarque / Desembarque ----------

    /**
     * Registar um embarque ou desembarque. Sem internet e a partir de um QR validado neste telemovel,
     * a acção fica guardada e a SITUACAO FINANCEIRA real so e confirmada quando sincronizar.
     */
    suspend fun registarEmbarque(
        req: RegistarEmbarqueRequest,
        nomeAluno: String = "aluno",
        soGuardarLocalmente: Boolean = false,
        pacoteGeradoEm: String? = null
    ): Resultado<RegistarEmbarqueResponse> {
        val verbo = if (req.tipo == "desembarque") "Desembarque" else "Embarque"

        // This path skips the connectivity check and queues even when online. The caller has
        // already validated the QR locally.
        if (soGuardarLocalmente) {
            enfileirarEmbarque(req, nomeAluno)
            val base = pacoteGeradoEm?.let { " (validado com os dados de $it)" } ?: ""
            return Resultado.Pendente(
                "$verbo de $nomeAluno guardado neste telemóvel$base. Será enviado automaticamente quando houver sinal."
            )
        }

        if (!rede.estaOnline()) {
            enfileirarEmbarque(req, nomeAluno)
            return Resultado.Pendente(
                "Sem internet: $verbo de $nomeAluno foi guardado e será enviado automaticamente assim que houver ligação. " +
                    "Não será possível confirmar já a situação financeira."
            )
        }

        return try {
            val resp = if (req.tipo == "desembarque") api.registarDesembarque(req) else api.registarEmbarque(req)
            val body = resp.body()
            if (resp.isSuccessful && body != null && body.sucesso) {
                Resultado.Sucesso(body)
            } else if (resp.code() in 500..599) {
                enfileirarEmbarque(req, nomeAluno)
                Resultado.Pendente("O servidor não respondeu: $verbo de $nomeAluno foi guardado e será enviado automaticamente.")
            } else {
                Resultado.Erro(mensagemDeErro(resp, "Não foi possível registar."))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            enfileirarEmbarque(req, nomeAluno)
            Resultado.Pendente("Sem ligação: $verbo de $nomeAluno foi guardado e será enviado automaticamente.")
        }
    }

    /**
     * ocorrido_em is taken when the action is queued, so the server receives the time of the
     * action, not the time of the sync.
     */
    private fun enfileirarEmbarque(req: RegistarEmbarqueRequest, nomeAluno: String) {
        val tipo = if (req.tipo == "desembarque") TipoAcaoPendente.DESEMBARQUE else TipoAcaoPendente.EMBARQUE
        val acao = if (req.tipo == "desembarque") "Desembarque" else "Embarque"
        fila.adicionar(
            AcaoPendente(
                tipo = tipo,
                usuarioId = _usuarioIdAtual.value,
                descricao = "$acao de $nomeAluno",
                campos = mapOf(
                    "aluno_id" to req.aluno_id.toString(),
                    "rota_id" to req.rota_id?.toString(),
                    "tipo" to req.tipo,
                    "latitude" to req.latitude?.toString(),
                    "longitude" to req.longitude?.toString(),
                    "forcar_mesmo_em_atraso" to req.forcar_mesmo_em_atraso.toString(),
                    "motivo_forcar" to req.motivo_forcar,
                    "forcar_mesmo_fora_do_direito" to req.forcar_mesmo_fora_do_direito.toString(),
                    // Instante real do gesto, capturado agora.
                    "ocorrido_em" to agora()
                )
            )
        )
    }

    /**
     * Registar uma ocorrencia. Sem internet, a ocorrencia fica neste telemovel e vai sozinha
     * mais tarde.
     */
    suspend fun registarOcorrencia(req: OcorrenciaRequest): Resultado<String> {
        if (!rede.estaOnline()) {
            enfileirarOcorrencia(req)
            return Resultado.Pendente(
                "Sem internet: a ocorrência foi guardada neste telemóvel e será enviada automaticamente assim que houver ligação."
            )
        }
        return try {
            val resp = api.registarOcorrencia(req)
            val body = resp.body()
            if (resp.isSuccessful && body != null && body.sucesso) {
                Resultado.Sucesso(body.mensagem ?: "Ocorrência registada.")
            } else if (resp.code() in 500..599) {
                enfileirarOcorrencia(req)
                Resultado.Pendente("O servidor não respondeu: a ocorrência foi guardada e será enviada automaticamente.")
            } else {
                Resultado.Erro(mensagemDeErro(resp, "Não foi possível registar a ocorrência."))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            enfileirarOcorrencia(req)
            Resultado.Pendente("Sem ligação: a ocorrência foi guardada e será enviada automaticamente.")
        }
    }

    private fun enfileirarOcorrencia(req: OcorrenciaRequest) {
        fila.adicionar(
            AcaoPendente(
                tipo = TipoAcaoPendente.OCORRENCIA,
                usuarioId = _usuarioIdAtual.value,
                descricao = "Ocorrência: ${req.tipo}",
                campos = mapOf(
                    "tipo" to req.tipo,
                    "rota_id" to req.rota_id?.toString(),
                    "aluno_id" to req.aluno_id?.toString(),
                    "descricao" to req.descricao,
                    "ocorrido_em" to agora()
                )
            )
        )
    }

}
