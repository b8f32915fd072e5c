package ao.bofil.rotaescolar.data.repository

import ao.bofil.rotaescolar.data.api.BofilApiService
import ao.bofil.rotaescolar.data.model.AreaPagamentosResponse
import ao.bofil.rotaescolar.data.model.DispositivoRequest
import ao.bofil.rotaescolar.data.model.GerarAdiantadoRequest
import ao.bofil.rotaescolar.data.model.LocalizacaoFilhoResponse
import ao.bofil.rotaescolar.data.model.NotificacoesResponse
import ao.bofil.rotaescolar.data.model.PagamentoColetivoResponse
import ao.bofil.rotaescolar.data.model.SituacaoAluno
import ao.bofil.rotaescolar.data.model.SituacaoPagamentosResponse
import java.io.File
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class BofilRepository(
    private val api: BofilApiService
) {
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
}
