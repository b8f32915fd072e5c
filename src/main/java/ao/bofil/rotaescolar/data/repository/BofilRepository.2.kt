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
import ao.bofil.rotaescolar.data.model.Aluno
import ao.bofil.rotaescolar.data.model.LoginRequest
import ao.bofil.rotaescolar.data.model.MeusAlunosResponse
import ao.bofil.rotaescolar.data.model.MinhaRotaResponse
import ao.bofil.rotaescolar.data.model.Rota
import ao.bofil.rotaescolar.data.model.Usuario
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import retrofit2.Response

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

}
