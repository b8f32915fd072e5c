package ao.bofil.rotaescolar.data.repository

import android.content.Context
import ao.bofil.rotaescolar.data.api.BofilApiService
import ao.bofil.rotaescolar.data.local.AcaoPendente
import ao.bofil.rotaescolar.data.local.CacheLocal
import ao.bofil.rotaescolar.data.local.CredenciaisManager
import ao.bofil.rotaescolar.data.local.FilaPendente
import ao.bofil.rotaescolar.data.local.RedeMonitor
import ao.bofil.rotaescolar.data.local.SessaoManager
import ao.bofil.rotaescolar.data.local.TipoAcaoPendente
import ao.bofil.rotaescolar.data.model.Aluno
import ao.bofil.rotaescolar.data.model.Bairro
import ao.bofil.rotaescolar.data.model.BairrosResponse
import ao.bofil.rotaescolar.data.model.Escola
import ao.bofil.rotaescolar.data.model.EscolasResponse
import ao.bofil.rotaescolar.data.model.MeusAlunosResponse
import ao.bofil.rotaescolar.data.model.RegistarAlunoRequest
import ao.bofil.rotaescolar.data.model.RegistarEncarregadoRequest
import ao.bofil.rotaescolar.data.model.Usuario
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking

/**
 * Combines session, network state, offline queue, local cache and stored credentials behind one
 * API; calls return Sucesso, Erro or, for queued work, Pendente.
 */
class BofilRepository(
    private val context: Context
) {

    private val sessao                                      = SessaoManager(context)
    private val rede                                        = RedeMonitor(context)
    private val fila                                        = FilaPendente(context)
    private val cache                                       = CacheLocal(context)
    private val credenciais                                 = CredenciaisManager(context)
    private val api: BofilApiService                        = ServicoApi.obterInterface(context)

    /** Id do utilizador da sessão atual; o valor inicial é lido do SessaoManager. */
    private val _usuarioIdAtual = MutableStateFlow<Int?>(runBlocking { sessao.usuarioId.firstOrNull() })
    /** Expõe a identidade do utilizador ativo num `Flow` reativo para a camada de apresentação. */
    val usuarioIdAtual: Flow<Int?> = _usuarioIdAtual

    /** true quando os dados mostrados podem estar desatualizados; o logout repõe-no a false. */
    private val _dadosDesatualizados = MutableStateFlow(false)
    /** Expõe o estado de frescura dos dados num `Flow` reativo para a camada de apresentação. */
    val dadosDesatualizados: Flow<Boolean> = _dadosDesatualizados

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
        classe = MeusAlunosResponse::class.java,
        mensagem = "Não foi possível carregar os alunos.",
        pedido = { api.meusAlunos() },
        mapa = { it.alunos },
        erro = { it.mensagem }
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
                descricao = "Pré-inscrição de ${req.nome}",
                dados = mapOf(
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
        classe = EscolasResponse::class.java,
        mensagem = "Não foi possível carregar a lista de escolas.",
        pedido = { api.escolas() },
        mapa = { it.escolas },
        erro = { it.mensagem }
    )

    /**
     * Each list uses its own cache key, because the cached entries are read back with different
     * response classes.
     */
    suspend fun bairros(): Resultado<List<Bairro>> = lerComCache(
        chave = "bairros",
        classe = BairrosResponse::class.java,
        mensagem = "Não foi possível carregar a lista de bairros.",
        pedido = { api.bairros() },
        mapa = { it.bairros },
        erro = { it.mensagem }
    )

}
