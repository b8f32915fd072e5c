/*
 * Retries a request through the OkHttp chain, but only a GET or a path ending in auth/login, and
 * only after a 502–504 reply or an IOException while online and not cancelled.
 */
package ao.bofil.rotaescolar.data.api

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RetryInterceptor(
    private val estaOnline: () -> Boolean,
    private val maxTentativas: Int = 2
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val pedido = chain.request()
        val seguroRepetir = pedido.method == "GET" || pedido.url.encodedPath.endsWith("auth/login")
        var tentativa = 0

        while (true) {
            try {
                val resposta = chain.proceed(pedido)
                // With the default of 2, a request is sent at most three times, waiting 700 ms and
                // then 1400 ms.
                if (!seguroRepetir || resposta.code !in 502..504 || tentativa >= maxTentativas) {
                    return resposta
                }
                // Closed before proceeding again so the discarded response releases its
                // connection.
                resposta.close()
                tentativa++
                esperar(tentativa)
            } catch (e: IOException) {
                val deveRepetir = seguroRepetir
                    && estaOnline()
                    && tentativa < maxTentativas
                    && !chain.call().isCanceled()
                if (!deveRepetir) throw e
                tentativa++
                esperar(tentativa)
            }
        }
    }

    private fun esperar(tentativa: Int) {
        try {
            Thread.sleep(700L * tentativa)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("Pedido interrompido")
        }
    }
}
