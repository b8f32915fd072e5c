package ao.bofil.rotaescolar.data.repository

import com.google.gson.JsonParser

import java.io.IOException
import java.net.SocketTimeoutException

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
