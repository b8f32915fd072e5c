package ao.bofil.rotaescolar.data.repository

import android.content.Context
import ao.bofil.rotaescolar.data.api.ApiClient
import ao.bofil.rotaescolar.data.api.BofilApiService
import ao.bofil.rotaescolar.data.local.AcaoPendente
import ao.bofil.rotaescolar.data.local.CacheLocal
import ao.bofil.rotaescolar.data.local.CredenciaisManager
import ao.bofil.rotaescolar.data.local.FilaPendente
import ao.bofil.rotaescolar.data.local.RedeMonitor
import ao.bofil.rotaescolar.data.local.SessaoManager
import ao.bofil.rotaescolar.data.local.TipoAcaoPendente
import ao.bofil.rotaescolar.data.local.ValidacaoOffline
import ao.bofil.rotaescolar.data.model.Aluno
import ao.bofil.rotaescolar.data.model.AlunoManifesto
import ao.bofil.rotaescolar.data.model.AreaPagamentosResponse
import ao.bofil.rotaescolar.data.model.Bairro
import ao.bofil.rotaescolar.data.model.BairrosResponse
import ao.bofil.rotaescolar.data.model.DispositivoRequest
import ao.bofil.rotaescolar.data.model.EmbarqueHistoricoItem
import ao.bofil.rotaescolar.data.model.Escola
import ao.bofil.rotaescolar.data.model.EscolasResponse
import ao.bofil.rotaescolar.data.model.GerarAdiantadoRequest
import ao.bofil.rotaescolar.data.model.HistoricoEmbarquesResponse
import ao.bofil.rotaescolar.data.model.HistoricoMotoristaItem
import ao.bofil.rotaescolar.data.model.HistoricoMotoristaResponse
import ao.bofil.rotaescolar.data.model.InfoAdiantadoResponse
import ao.bofil.rotaescolar.data.model.LocalizacaoFilhoResponse
import ao.bofil.rotaescolar.data.model.LoginRequest
import ao.bofil.rotaescolar.data.model.ManifestoResponse
import ao.bofil.rotaescolar.data.model.Mensalidade
import ao.bofil.rotaescolar.data.model.MensalidadesResponse
import ao.bofil.rotaescolar.data.model.MeusAlunosResponse
import ao.bofil.rotaescolar.data.model.MinhaRotaResponse
import ao.bofil.rotaescolar.data.model.NotificacoesResponse
import ao.bofil.rotaescolar.data.model.OcorrenciaRequest
import ao.bofil.rotaescolar.data.model.PacoteOfflineResponse
import ao.bofil.rotaescolar.data.model.PagamentoColetivoResponse
import ao.bofil.rotaescolar.data.model.Passe
import ao.bofil.rotaescolar.data.model.PasseResponse
import ao.bofil.rotaescolar.data.model.PosicaoRequest
import ao.bofil.rotaescolar.data.model.RegistarAlunoRequest
import ao.bofil.rotaescolar.data.model.RegistarEmbarqueRequest
import ao.bofil.rotaescolar.data.model.RegistarEmbarqueResponse
import ao.bofil.rotaescolar.data.model.RegistarEncarregadoRequest
import ao.bofil.rotaescolar.data.model.Rota
import ao.bofil.rotaescolar.data.model.SituacaoAluno
import ao.bofil.rotaescolar.data.model.SituacaoPagamentosResponse
import ao.bofil.rotaescolar.data.model.Usuario
import ao.bofil.rotaescolar.data.model.ValidarQrRequest
import ao.bofil.rotaescolar.data.model.ValidarQrResponse
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Falls back to padrao when the error body is blank, is not a JSON object, or has no non-null
 * mensagem. Reading the body consumes it.
 */
internal fun mensagemDeErro(resp: Response<*>, padrao: String): String = try {
    val corpo = resp.errorBody()?.string()
    if (corpo.isNullOrBlank()) padrao
    else JsonParser.parseString(corpo).asJsonObject.get("mensagem")?.takeIf { !it.isJsonNull }?.asString ?: padrao
} catch (e: Exception) { padrao }
/**
 * SocketTimeoutException is an IOException, so it must be checked first.
 */
internal fun mensagemSemLigacao(e: Exception): String = when (e) {
    is SocketTimeoutException -> "O servidor demorou a responder. Verifique a sua internet e tente novamente."
    is IOException -> "Sem ligação à internet. Tente novamente quando estiver ligado."
    else -> "Ocorreu um erro inesperado. Tente novamente. (${e.message})"
}

/**
 * Combines session, network state, offline queue, local cache and stored credentials behind one
 * API; calls return Sucesso, Erro or, for queued work, Pendente.
 */
class BofilRepository(context: Context) {

    val sessao = SessaoManager(context.applicationContext)
    val rede = RedeMonitor(context)
    private val cache = CacheLocal(context)
    private val credenciais = CredenciaisManager(context)
    private val fila = FilaPendente(context)

    /** true enquanto a sessão é válida; passa a false quando o ApiClient declara a sessão expirada.*/
    private val _sessaoValida = MutableStateFlow(true)
    val sessaoValida: StateFlow<Boolean> = _sessaoValida

    /** Repõe a sessão como válida depois de o utilizador voltar ao ecrã de login.*/
    fun confirmarVoltaAoLogin() { _sessaoValida.value = true }

    /** Cliente da API. Quando a sessão expira, marca-a como inválida e esquece o utilizador atual.
     */
    private val api: BofilApiService = ApiClient.criar(

        sessao, credenciais,

        { rede.estaOnline() },

        {
            _sessaoValida.value = false
            // A null id makes `pendentes` emit an empty list, so the expired user's queued actions
            // stop showing.
            _usuarioIdAtual.value = null
        },
    )

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and with it the eagerly
     * shared `pendentes`.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _usuarioIdAtual = MutableStateFlow<Int?>(null)   // id do utilizador da sessão

    init {
        // The id is loaded asynchronously, so `pendentes` stays empty until this completes.
        escopo.launch { _usuarioIdAtual.value = sessao.usuarioIdAtual() }
    }

    // só as ações pendentes do utilizador da sessão
    val pendentes: StateFlow<List<AcaoPendente>> =
        combine(fila.itens, _usuarioIdAtual) { itens, usuarioId ->
            if (usuarioId == null) emptyList() else itens.filter { it.usuarioId == usuarioId }
        }
            .stateIn(escopo, SharingStarted.Eagerly, emptyList())

    /**
     * Locale.US keeps the digits and separators fixed whatever the device locale.
     */
    private val formatoData = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private fun agora() = formatoData.format(Date())

    /** Aviso de "dados desatualizados": verdadeiro quando a última leitura veio da cópia guardada.
     *  Numa leitura com sucesso volta a falso.*/
    private val _dadosDesatualizados = MutableStateFlow(false)
    val dadosDesatualizados: StateFlow<Boolean> = _dadosDesatualizados

    /**
     * Locale.US keeps digit parsing independent of the device language.
     */
    private val formatoDataHora =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private val tempoMaxServidorComPacoteMs = 4_000L

    // ---------- Leitura comum: canal vivo / cópia guardada ----------

    private suspend fun <R, T> lerComCache(
        chave: String, tipo: Class<R>, msgPadrao: String,
        chamada: suspend () -> Response<R>,
        valido: (R) -> Boolean,
        extrair: (R) -> T,
    ): Resultado<T> {
        return try {
            val resp = chamada()
            val corpo = resp.body()
            // A 2xx response whose body fails `valido` is not cached. Because its code is outside
            // 5xx/408/429, it becomes an error rather than a read of the saved copy.
            if (resp.isSuccessful && corpo != null && valido(corpo)) {
                // Only bodies that passed `valido` are ever written, so `lerDoCache` never returns
                // a rejected response.
                cache.guardar(chave, corpo)
                _dadosDesatualizados.value = false          // o servidor RESPONDEU: dados frescos
                Resultado.Sucesso(extrair(corpo))
            } else if (resp.code() in 500..599 || resp.code() == 408 || resp.code() == 429) {
                // Servidor indisponível ou sobrecarregado: usa a cópia guardada, se existir.
                lerDoCache(chave, tipo, extrair)
                    ?: Resultado.Erro(mensagemDeErro(resp, msgPadrao))
            } else {
                // Outra recusa do servidor: erro com a mensagem dele.
                Resultado.Erro(mensagemDeErro(resp, msgPadrao))
            }
        } catch (e: CancellationException) {
            // Kotlin's CancellationException is this same class, so rethrowing here lets coroutine
            // cancellation propagate. Without it, the generic catch below would swallow it and
            // serve the saved copy instead.
            throw e   // cancelamento da corrotina: deixamo-lo subir
        } catch (e: Exception) {
            // Falhou a ligação com o servidor: recorremos à cópia guardada neste telemóvel.
            lerDoCache(chave, tipo, extrair)
                ?: Resultado.Erro(
                    if (e is IOException)
                        mensagemSemLigacao(e) + " Ainda não há dados guardados neste telemóvel."
                    else mensagemSemLigacao(e)
                )
        }
    }

    private fun <R, T> lerDoCache(chave: String, tipo: Class<R>, extrair: (R) -> T): Resultado<T>? {
        val guardado = cache.ler(chave, tipo) ?: return null
        // The stale flag turns on only when a saved copy exists. When there is no copy, the caller
        // gets an error and the flag keeps its previous value.
        _dadosDesatualizados.value = true                   // leitura veio da cópia guardada
        return Resultado.Sucesso(extrair(guardado), true)
    }

    /**
     * This reads the saved copy directly and does not touch `dadosDesatualizados`.
     */
    fun meusAlunosGuardados(): List<Aluno>? =
        cache.ler("meus_alunos", MeusAlunosResponse::class.java)?.alunos

    fun minhaRotaGuardada(): List<Rota>? =
        cache.ler("minha_rota", MinhaRotaResponse::class.java)?.rotas

    // ---------- Autenticação ----------

    suspend fun login(email: String, password: String): Resultado<Usuario> {
        return try {
            val resp = api.login(LoginRequest(email, password))
            val corpo = resp.body()
            // All three conditions are required. For example, a 200 with `sucesso` false falls to
            // the `when` and reports "erro 200".
            if (resp.isSuccessful && corpo != null && corpo.sucesso &&
                corpo.token != null && corpo.usuario != null
            ) {
                // Entrada bem-sucedida: apaga a cópia guardada da sessão anterior.
                cache.limpar()
                val u = corpo.usuario
                sessao.guardarSessao(corpo.token, u.id, u.nome, u.perfil)
                credenciais.guardar(email, password)   // credenciais usadas também pelo ApiClient
                // Setting the id here, not waiting for the session read, switches `pendentes` to
                // the new user at once.
                _usuarioIdAtual.value = u.id        // atualiza os pendentes deste utilizador
                Resultado.Sucesso(u)
            } else when (resp.code()) {
                401 -> Resultado.Erro(mensagemDeErro(resp, "E-mail/telemóvel ou senha incorretos."))
                422 -> Resultado.Erro(mensagemDeErro(resp, "Preencha o e-mail/telemóvel e a senha."))
                403 -> Resultado.Erro(mensagemDeErro(resp, "Esta conta não tem acesso ao aplicativo."))
                429 -> Resultado.Erro(mensagemDeErro(resp,
                    "Demasiadas tentativas de login. Aguarde alguns minutos e tente novamente."))
                in 500..599 -> Resultado.Erro(mensagemDeErro(resp,
                    "O servidor não respondeu. Tente novamente dentro de instantes."))
                else -> Resultado.Erro(mensagemDeErro(resp,
                    "Não foi possível entrar (erro ${resp.code()}). Tente novamente."))
            }
        } catch (e: Exception) {
            Resultado.Erro(mensagemSemLigacao(e))
        }
    }

    suspend fun registarEncarregado(
        nome: String, email: String, password: String, telefone: String
    ): Resultado<Usuario> {
        val resposta = try {
            api.registarEncarregado(RegistarEncarregadoRequest(nome, email, password, telefone))
        } catch (e: Exception) {
            // A failed request persists nothing, so no session is stored for an account that may
            // not exist.
            return Resultado.Erro(mensagemSemLigacao(e))
        }

        return try {
            val corpo = resposta.body()
            // A 2xx status is not enough: the body must report sucesso and carry both token and
            // usuario before anything is saved.
            if (!resposta.isSuccessful || corpo == null || !corpo.sucesso
                || corpo.token == null || corpo.usuario == null
            ) {
                return Resultado.Erro(mensagemDeErro(resposta, "Não foi possível criar a conta."))
            }
            // Conta nova: começa limpa (sem dados de utilizadores anteriores) e autenticada.
            cache.limpar()
            sessao.guardarSessao(corpo.token, corpo.usuario.id, corpo.usuario.nome, corpo.usuario.perfil)
            credenciais.guardar(email, password)
            // The in-memory id changes only after session and credentials are stored, so observers
            // never see the new id without its saved session.
            _usuarioIdAtual.value = corpo.usuario.id
            Resultado.Sucesso(corpo.usuario)
        } catch (e: Exception) {
            // This also covers failures while saving the session or credentials, which then
            // surface as a connection error.
            Resultado.Erro(mensagemSemLigacao(e))
        }
    }

    /** Termina a sessão da conta ATUAL: apaga cache, sessão, dados de acesso e identidade. */
    suspend fun logout() {
        cache.limpar()                   // dados da conta que está a sair não devem ficar em disco
        _dadosDesatualizados.value = false
        sessao.limparSessao()
        credenciais.limpar()
        // Identity is cleared last, after every stored trace of the account is gone.
        _usuarioIdAtual.value = null
    }

    // --- ALUNOS (com cache + pré-registo offline) ---

    suspend fun meusAlunos(): Resultado<List<Aluno>> = lerComCache(
        chave = "meus_alunos",
        tipo = MeusAlunosResponse::class.java,
        msgPadrao = "Não foi possível carregar os alunos.",
        chamada = { api.meusAlunos() },
        valido = { it.sucesso },
        extrair = { it.alunos }
    )

    /** O encarregado pré-regista um aluno; se não houver rede, a ação fica na fila até sincronizar. */
    suspend fun registarAluno(req: RegistarAlunoRequest): Resultado<String> {
        // Sem rede → guarda localmente e deixa a fila enviar quando voltar
        if (!rede.estaOnline()) {
            // Checked before any request, so going offline costs no timeout.
            enfileirarNovoAluno(req)
            return Resultado.Pendente(
                "Sem internet: a pré-inscrição de ${req.nome} foi guardada neste telemóvel " +
                "e será enviada automaticamente assim que houver ligação."
            )
        }

        val resposta = try {
            api.registarAluno(req)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not mistaken for a connection
            // failure and queued.
            throw e
        } catch (e: Exception) {
            // Houve rede mas não chegou à API (ex: internet instável / DNS) → fila
            enfileirarNovoAluno(req)
            return Resultado.Pendente(
                "Sem ligação: a pré-inscrição de ${req.nome} foi guardada e será enviada automaticamente."
            )
        }

        return try {
            val corpo = resposta.body()
            // Success needs both an HTTP success and sucesso in the body; a missing message falls
            // back to a fixed text.
            if (resposta.isSuccessful && corpo != null && corpo.sucesso) {
                Resultado.Sucesso(corpo.mensagem ?: "Aluno pré-registado com sucesso.")
            } else if (resposta.code() in 500..599) {
                // Erro do servidor → guarda para reenviar
                enfileirarNovoAluno(req)
                Resultado.Pendente(
                    "O servidor não respondeu: a pré-inscrição de ${req.nome} foi guardada " +
                    "e será enviada automaticamente."
                )
            } else {
                // Non-5xx failures, such as 4xx, are not queued and are reported as an error.
                Resultado.Erro(mensagemDeErro(resposta, "Não foi possível registar o aluno."))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A response that cannot be read is treated like a lost connection and queued.
            enfileirarNovoAluno(req)
            Resultado.Pendente(
                "Sem ligação: a pré-inscrição de ${req.nome} foi guardada e será enviada automaticamente."
            )
        }
    }

    /** Guarda uma pré-inscrição na fila pendente; a sincronização concretiza-a quando houver rede. */
    private fun enfileirarNovoAluno(req: RegistarAlunoRequest) {
        // Numeric ids are stored as strings and null fields stay null. usuarioId is the current
        // value, which is null when no session is active.
        fila.adicionar(
            AcaoPendente(
                tipo = TipoAcaoPendente.NOVO_ALUNO,
                usuarioId = _usuarioIdAtual.value,
                resumo = "Pré-inscrição de ${req.nome}",
                campos = mapOf(
                    "nome" to req.nome,
                    "data_nascimento" to req.data_nascimento,
                    "numero_documento" to req.numero_documento,
                    "tipo_documento" to req.tipo_documento,
                    "morada" to req.morada,
                    "bairro_id" to req.bairro_id?.toString(),
                    "escola_id" to req.escola_id?.toString(),
                    "turma_turno" to req.turma_turno,
                    "condicao_especial" to req.condicao_especial,
                    "parentesco" to req.parentesco
                )
            )
        )
    }

    // --- LISTAS AUXILIARES ---

    suspend fun escolas(): Resultado<List<Escola>> = lerComCache(
        chave = "escolas",
        tipo = EscolasResponse::class.java,
        msgPadrao = "Não foi possível carregar a lista de escolas.",
        chamada = { api.escolas() },
        valido = { it.sucesso },
        extrair = { it.escolas }
    )

    /**
     * Each list uses its own cache key, because the cached entries are read back with different
     * response classes.
     */
    suspend fun bairros(): Resultado<List<Bairro>> = lerComCache(
        chave = "bairros",
        tipo = BairrosResponse::class.java,
        msgPadrao = "Não foi possível carregar a lista de bairros.",
        chamada = { api.bairros() },
        valido = { it.sucesso },
        extrair = { it.bairros }
    )



    /* ------------------------------ Mensalidades / pagamentos -------------- */

    suspend fun mensalidadesDoAluno(alunoId: Int): Resultado<List<Mensalidade>> =
        lerComCache(
            chave = "mensalidades_$alunoId",
            tipo = MensalidadesResponse::class.java,
            msgPadrao = "Não foi possível carregar as mensalidades.",
            chamada = { api.mensalidadesDoAluno(alunoId) },
            valido = { it.sucesso },
            extrair = { it.mensalidades.orEmpty() },
        )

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
                MultipartBody.Part.createFormData("comprovativo", it.name, it.asRequestBody("image/*".toMediaTypeOrNull()))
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
                resumo = "Comprovativo da mensalidade #$mensalidadeId",
                campos = mapOf(
                    "mensalidade_id" to mensalidadeId.toString(),
                    "metodo" to metodo,
                    "referencia" to referencia,
                    "valor_pago" to valorPago,
                    "tipo_trajeto" to tipoTrajeto,
                ),
                ficheiroCopia = caminhoFicheiro,
            ),
        )
    }

    /* ------------------------------ Passe ---------------------------------- */

    suspend fun passeDoAluno(alunoId: Int): Resultado<Passe> =
        lerComCache(
            chave = "passe_$alunoId",
            tipo = PasseResponse::class.java,
            msgPadrao = "Este aluno ainda não tem passe ativo.",
            chamada = { api.passeDoAluno(alunoId) },
            valido = { it.sucesso && it.passe != null },
            extrair = { it.passe!! },
        )

    /* ------------------------------ Histórico embarques -------------------- */

    suspend fun historicoEmbarques(alunoId: Int): Resultado<List<EmbarqueHistoricoItem>> =
        lerComCache(
            chave = "historico_embarques_$alunoId",
            tipo = HistoricoEmbarquesResponse::class.java,
            msgPadrao = "Não foi possível carregar o histórico.",
            chamada = { api.historicoEmbarques(alunoId) },
            valido = { it.sucesso },
            extrair = { it.historico },
        )

    /* ------------------------------ Rotas ---------------------------------- */

    suspend fun minhaRota(): Resultado<List<Rota>> =
        lerComCache(
            chave = "minha_rota",
            tipo = MinhaRotaResponse::class.java,
            msgPadrao = "Não foi possível carregar a rota.",
            chamada = { api.minhaRota() },
            valido = { it.sucesso },
            extrair = { it.rotas.orEmpty() },
        )

    /* ----------------------------- Manifesto ------------------------------- */

    suspend fun manifesto(rotaId: Int): Resultado<List<AlunoManifesto>> =
        lerComCache(
            chave = "manifesto_$rotaId",
            tipo = ManifestoResponse::class.java,
            msgPadrao = "Não foi possível carregar o manifesto.",
            chamada = { api.manifesto(rotaId) },
            valido = { it.sucesso },
            extrair = { it.alunos.orEmpty() },
        )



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
        val situacao = ValidacaoOffline.situacaoFinanceira(aluno, hoje, pacote.dia_inicio_ciclo ?: ValidacaoOffline.DIA_INICIO_CICLO_PADRAO)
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
            situacao = situacao,
            jaEmbarcouHoje = embarcouSegundoPacote || embarcouNaFila,
            pacoteGeradoEm = geradoFmt,
            pacoteDeOutroDia = pacote.data_referencia != hoje.toString()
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
                resumo = "$acao de $nomeAluno",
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
                resumo = "Ocorrência: ${req.tipo}",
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


    suspend fun notificacoes(): Resultado<NotificacoesResponse> = lerComCache(
        "notificacoes",
        NotificacoesResponse::class.java,
        "Não foi possível carregar as notificações.",
        { api.notificacoes() },
        { it.sucesso },
        { it }
    )

    /**
     * Returns nothing either way, so callers cannot tell whether the server recorded the read.
     */
    suspend fun marcarNotificacaoLida(id: Int) {
        try {
            api.marcarNotificacaoLida(id)
        } catch (e: Exception) {
            // Falhas ao marcar como lida são ignoradas.
        }
    }

    suspend fun registarDispositivo(tokenFcm: String) {
        try {
            api.registarDispositivo(DispositivoRequest(tokenFcm))
        } catch (e: Exception) {
            // Falhas no registo do dispositivo são ignoradas.
        }
    }

    private fun texto(v: String): RequestBody = v.toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * Returns null when there is no file, so the request carries no receipt part; the part keeps
     * the file's own name.
     */
    private fun parteComprovativo(ficheiro: File?): MultipartBody.Part? = ficheiro?.let {
        MultipartBody.Part.createFormData("comprovativo", it.name, it.asRequestBody("image/*".toMediaTypeOrNull()))
    }

    suspend fun areaPagamentos(): Resultado<AreaPagamentosResponse> = lerComCache(
        "area_pagamentos",
        AreaPagamentosResponse::class.java,
        "Não foi possível carregar a área de pagamentos.",
        { api.areaPagamentos() },
        { it.sucesso },
        { it }
    )

    /**
     * Only the alunos list is returned to callers, not the whole response.
     */
    suspend fun situacaoPagamentos(): Resultado<List<SituacaoAluno>> = lerComCache(
        "situacao_pagamentos",
        SituacaoPagamentosResponse::class.java,
        "Não foi possível carregar a situação de pagamentos.",
        { api.situacaoPagamentos() },
        { it.sucesso },
        { it.alunos }
    )

    /**
     * Unlike the other reads, this goes straight to the API with no cache, so every call asks for
     * the current position.
     */
    suspend fun localizacaoDoFilho(alunoId: Int): Resultado<LocalizacaoFilhoResponse> {
        return try {
            val resp = api.localizacaoDoFilho(alunoId)
            val corpo = resp.body()
            // Success needs all three: an HTTP 2xx, a non-null body and the body's own sucesso
            // flag; anything else yields the server-derived message or this fallback.
            if (resp.isSuccessful && corpo != null && corpo.sucesso) {
                Resultado.Sucesso(corpo)
            } else {
                Resultado.Erro(mensagemDeErro(resp, "Não foi possível obter a localização da viatura."))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Resultado.Erro(mensagemSemLigacao(e))
        }
    }

    suspend fun pagamentoColetivo(): Resultado<PagamentoColetivoResponse> = lerComCache(
        "pagamento_coletivo",
        PagamentoColetivoResponse::class.java,
        "Não foi possível carregar o pagamento coletivo.",
        { api.pagamentoColetivo() },
        { it.sucesso },
        { it }
    )

    suspend fun gerarAdiantadoColetivo(alunoId: Int, meses: List<String>): Resultado<String> {
        return try {
            val r = api.gerarAdiantadoColetivo(GerarAdiantadoRequest(alunoId, meses = meses))
            val corpo = r.body()
            if (r.isSuccessful && corpo != null && corpo.sucesso) {
                // Falls back to a fixed text when the server returns no mensagem.
                Resultado.Sucesso(corpo.mensagem ?: "Mensalidades geradas.")
            } else Resultado.Erro(mensagemDeErro(r, "Não foi possível gerar as mensalidades adiantadas."))
        } catch (e: Exception) { Resultado.Erro(mensagemSemLigacao(e)) }
    }

/**
 * Acesso aos dados da app.
 */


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
            Resultado.Erro(mensagemDeErro(resp, "Não foi possível enviar o pagamento coletivo."))
        }
    } catch (e: Exception) {
        // Any exception, including one raised while building the file part, becomes an Erro
        // instead of propagating.
        Resultado.Erro(mensagemSemLigacao(e))
    }

    /**
     * The key includes alunoId, so each student's advance-payment data is cached separately.
     */
    suspend fun infoAdiantado(alunoId: Int): Resultado<InfoAdiantadoResponse> =
        lerComCache(
            chave = "info_adiantado_$alunoId",
            tipo = InfoAdiantadoResponse::class.java,
            msgPadrao = "Não foi possível carregar os dados do pagamento adiantado.",
            chamada = { api.infoAdiantado(alunoId) },
            valido = { it.sucesso },
            extrair = { it },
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
            Resultado.Erro(mensagemDeErro(resp, "Não foi possível enviar o pagamento adiantado."))
        }
    } catch (e: Exception) {
        Resultado.Erro(mensagemSemLigacao(e))
    }

    /**
     * Histórico do motorista.
     */
    suspend fun historicoMotorista(): Resultado<List<HistoricoMotoristaItem>> =
        lerComCache(
            chave = "historico_motorista",
            tipo = HistoricoMotoristaResponse::class.java,
            msgPadrao = "Não foi possível carregar o histórico.",
            chamada = { api.historicoMotorista() },
            valido = { it.sucesso },
            extrair = { it.historico },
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
            Resultado.Erro(mensagemDeErro(resp, "Não foi possível enviar a posição."))
        }
    } catch (e: Exception) {
        Resultado.Erro(mensagemSemLigacao(e))
    }

    // ───────────── Fila de pendentes ─────────────

    /** Remove uma entrada da fila de pendentes. */
    fun removerPendente(id: String) {
        fila.remover(id)
    }

// Syncs queued offline actions with the server, one by one, and sends each kind of
// queued action to its endpoint.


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
