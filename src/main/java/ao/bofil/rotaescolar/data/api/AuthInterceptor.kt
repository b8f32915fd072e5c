package ao.bofil.rotaescolar.data.api

import ao.bofil.rotaescolar.data.local.CredenciaisManager
import ao.bofil.rotaescolar.data.local.SessaoManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Anexa o token a cada pedido e trata a sessão persistente:
 *  - Lê o token no momento de criar o pedido (dinâmico).
 *  - Numa resposta 401 (a menos que seja o pedido de login), faz UM re-login automático com
 *    as credenciais guardadas e repete o pedido com o token novo.
 *  - Só termina a sessão (→ login) se o servidor recusar o re-login com a credencial guardada.
 *    Um re-login falhado por rede NÃO termina a sessão.
 */
class AuthInterceptor(
    private val sessaoManager: SessaoManager,
    private val credenciais: CredenciaisManager,
    private val baseUrl: String,
    private val aoSessaoInvalida: () -> Unit
) : Interceptor {

    private val gson = Gson()

    // Cliente próprio (sem logging nem auth) para o re-login, evitando recursão no interceptor.
    private val clienteReLogin = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Cache do token obtido num re-login recente. Evita "tempestade" de logins quando vários
    // pedidos rebentam com 401 ao mesmo tempo (só o 1.º refresca; os seguintes reaproveitam).
    private val lockReLogin = Any()
    @Volatile private var tokenReLoginCache: String? = null
    @Volatile private var tokenReLoginCacheEm: Long = 0L
    private val janelaReaproveitamentoMs = 5_000L

    override fun intercept(chain: Interceptor.Chain): Response {
        val pedido = chain.request()
        // A 401 on the login call itself is returned unchanged. Otherwise a wrong password would
        // trigger a re-login loop.
        val ehLogin = pedido.url.encodedPath.endsWith("auth/login")
        val token = runBlocking { sessaoManager.tokenAtual() }

        val pedidoComToken = pedido.newBuilder().apply {
            if (!token.isNullOrBlank()) addHeader("Authorization", "Bearer $token")
        }.build()

        var response = chain.proceed(pedidoComToken)

        // 401 fora do login → token expirou/inválido. Tenta re-login com a credencial guardada.
        if (response.code == 401 && !ehLogin) {
            val cred = credenciais.obter()
            if (cred != null) {
                // Fecha a resposta 401 antes de repetir o pedido.
                response.close()

                // Concurrent 401s queue on the lock here. Threads that arrive after a successful
                // re-login reuse the cached token instead of logging in again.
                when (val r = obterTokenReLogin(cred.identificador, cred.password)) {
                    is ReLogin.Sucesso -> {
                        // This starts from the original request, and header() replaces any
                        // existing value, so only one Authorization header is sent.
                        val pedidoRetry = pedido.newBuilder()
                            .header("Authorization", "Bearer ${r.token}")
                            .build()
                        // Whatever this retry returns is passed back, even another 401. There is
                        // only one re-login per request.
                        response = chain.proceed(pedidoRetry)
                    }
                    ReLogin.CredenciaisInvalidas -> {
                        // O servidor recusou a credencial guardada. Termina a sessão para o
                        // utilizador voltar ao login.
                        runBlocking { sessaoManager.limparSessao() }
                        credenciais.limpar()
                        aoSessaoInvalida()
                        // Repete o pedido com o token antigo para devolver uma resposta ao chamador.
                        response = chain.proceed(pedidoComToken)
                    }
                    ReLogin.Transitorio -> {
                        // Sem rede / servidor a falhar. NÃO termina a sessão. Repete o pedido
                        // com o token antigo; a próxima ação do utilizador tenta novo re-login.
                        response = chain.proceed(pedidoComToken)
                    }
                }
            }
            // Sem credenciais guardadas → 401 devolvido tal como está.
        }

        return response
    }

    private sealed class ReLogin {
        data class Sucesso(val token: String) : ReLogin()
        object CredenciaisInvalidas : ReLogin()
        object Transitorio : ReLogin()
    }

    private fun obterTokenReLogin(identificador: String, password: String): ReLogin = synchronized(lockReLogin) {
        val agora = System.currentTimeMillis()
        val cache = tokenReLoginCache
        // Reuse window example: after a re-login at t=0, a 401 at t=4999 ms reuses the cached
        // token, while one at t=5000 ms logs in again.
        if (cache != null && (agora - tokenReLoginCacheEm) < janelaReaproveitamentoMs) {
            return@synchronized ReLogin.Sucesso(cache)
        }

        val resultado = tentarReLogin(identificador, password)
        when (resultado) {
            is ReLogin.Sucesso -> {
                tokenReLoginCache = resultado.token
                tokenReLoginCacheEm = agora
            }
            // Clearing the cache stops a rejected session's token from being reused inside the
            // window.
            ReLogin.CredenciaisInvalidas -> tokenReLoginCache = null
            ReLogin.Transitorio -> { /* não invalida nem guarda */ }
        }
        resultado
    }

    /** Faz POST /auth/login; se OK, guarda a nova sessão e devolve o token. */
    private fun tentarReLogin(identificador: String, password: String): ReLogin {
        return try {
            val json = gson.toJson(mapOf("email" to identificador, "password" to password))
            val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/auth/login")
                .post(body)
                .build()

            // Each `return` inside `use` leaves tentarReLogin directly, and `use` still closes the
            // response.
            clienteReLogin.newCall(request).execute().use { resp ->
                return when {
                    resp.code == 429 -> ReLogin.Transitorio          // rate limit: tenta depois, sem derrubar sessão
                    resp.code in 500..599 -> ReLogin.Transitorio      // servidor a falhar: não termina a sessão
                    // Any other non-2xx code, such as 400, 401 or 403, counts as rejected
                    // credentials and ends the session.
                    !resp.isSuccessful -> ReLogin.CredenciaisInvalidas // restantes erros: credenciais recusadas
                    else -> {
                        val corpo = resp.body?.string()
                        val obj = runCatching { gson.fromJson(corpo, JsonObject::class.java) }.getOrNull()
                            ?: return ReLogin.Transitorio
                        val sucesso = obj.get("sucesso")?.asBoolean == true
                        if (!sucesso) return ReLogin.CredenciaisInvalidas
                        val token = obj.get("token")?.takeUnless { it.isJsonNull }?.asString
                            ?: return ReLogin.CredenciaisInvalidas
                        val usuario = obj.getAsJsonObject("usuario") ?: return ReLogin.CredenciaisInvalidas
                        // If "id", "nome" or "perfil" is missing, the accessor throws. That is
                        // caught below and yields Transitorio, and the session is not saved.
                        runBlocking {
                            sessaoManager.guardarSessao(
                                token,
                                usuario.get("id").asInt,
                                usuario.get("nome").asString,
                                usuario.get("perfil").asString
                            )
                        }
                        ReLogin.Sucesso(token)
                    }
                }
            }
        } catch (e: IOException) {
            ReLogin.Transitorio // sem rede / timeout: não termina a sessão
        } catch (e: Exception) {
            // Any other exception, including malformed user fields, is also treated as transient,
            // so the session is never ended on it.
            ReLogin.Transitorio
        }
    }
}
