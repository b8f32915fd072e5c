/*
 * Declares the HTTP endpoints the app calls through Retrofit, grouped as the section headers show:
 * auth, reference lists, meus-alunos, portal, payments, minha-rota and embarque, and the shared
 * ocorrencias, notificacoes and dispositivos calls. Each call is a suspend function returning
 * retrofit2.Response, so a non-2xx status comes back as a value to inspect instead of an
 * exception, while network failures still throw. No path starts with a slash, so each one resolves
 * against the base URL the Retrofit instance is built with. JSON bodies go through @Body, while
 * multipart uploads pass each text field as a RequestBody and the file as a MultipartBody.Part.
 */
package ao.bofil.rotaescolar.data.api

import ao.bofil.rotaescolar.data.model.AreaPagamentosResponse
import ao.bofil.rotaescolar.data.model.BairrosResponse
import ao.bofil.rotaescolar.data.model.ComprovativoResponse
import ao.bofil.rotaescolar.data.model.DispositivoRequest
import ao.bofil.rotaescolar.data.model.EscolasResponse
import ao.bofil.rotaescolar.data.model.GerarAdiantadoRequest
import ao.bofil.rotaescolar.data.model.HistoricoEmbarquesResponse
import ao.bofil.rotaescolar.data.model.HistoricoMotoristaResponse
import ao.bofil.rotaescolar.data.model.InfoAdiantadoResponse
import ao.bofil.rotaescolar.data.model.LocalizacaoFilhoResponse
import ao.bofil.rotaescolar.data.model.LoginRequest
import ao.bofil.rotaescolar.data.model.LoginResponse
import ao.bofil.rotaescolar.data.model.ManifestoResponse
import ao.bofil.rotaescolar.data.model.MensalidadesResponse
import ao.bofil.rotaescolar.data.model.MeusAlunosResponse
import ao.bofil.rotaescolar.data.model.MinhaRotaResponse
import ao.bofil.rotaescolar.data.model.NotificacoesResponse
import ao.bofil.rotaescolar.data.model.OcorrenciaRequest
import ao.bofil.rotaescolar.data.model.OcorrenciaResponse
import ao.bofil.rotaescolar.data.model.PacoteOfflineResponse
import ao.bofil.rotaescolar.data.model.PagamentoColetivoResponse
import ao.bofil.rotaescolar.data.model.PasseResponse
import ao.bofil.rotaescolar.data.model.PerfilResponse
import ao.bofil.rotaescolar.data.model.PosicaoRequest
import ao.bofil.rotaescolar.data.model.RegistarAlunoRequest
import ao.bofil.rotaescolar.data.model.RegistarAlunoResponse
import ao.bofil.rotaescolar.data.model.RegistarEmbarqueRequest
import ao.bofil.rotaescolar.data.model.RegistarEmbarqueResponse
import ao.bofil.rotaescolar.data.model.RegistarEncarregadoRequest
import ao.bofil.rotaescolar.data.model.RespostaSimples
import ao.bofil.rotaescolar.data.model.SituacaoPagamentosResponse
import ao.bofil.rotaescolar.data.model.ValidarQrRequest
import ao.bofil.rotaescolar.data.model.ValidarQrResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Where RetryInterceptor is in the client, every GET here and the auth/login POST are retried on
 * 502–504 or I/O errors; every other POST, including the multipart uploads, is passed through by
 * that interceptor without a retry.
 */
interface BofilApiService {

    // ── Autenticação ─────────────────────────────────────────────────────────
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    /**
     * Answers with LoginResponse, the same type login returns. Its path does not end in
     * auth/login, so RetryInterceptor does not retry it.
     */
    @POST("auth/registar-encarregado")
    suspend fun registarEncarregado(@Body body: RegistarEncarregadoRequest): Response<LoginResponse>

    @GET("auth/perfil")
    suspend fun perfil(): Response<PerfilResponse>

    // ── Referência ───────────────────────────────────────────────────────────
    @GET("referencia/escolas")
    suspend fun escolas(): Response<EscolasResponse>

    @GET("referencia/bairros")
    suspend fun bairros(): Response<BairrosResponse>

    // ── Encarregado ──────────────────────────────────────────────────────────
    @GET("meus-alunos")
    suspend fun meusAlunos(): Response<MeusAlunosResponse>

    /**
     * Same path as meusAlunos; only the HTTP method separates listing from registering, and as a
     * POST it is not retried.
     */
    @POST("meus-alunos")
    suspend fun registarAluno(@Body body: RegistarAlunoRequest): Response<RegistarAlunoResponse>

    /**
     * {id} is filled from alunoId; the other meus-alunos/{id}/ calls below take an alunoId the
     * same way.
     */
    @GET("meus-alunos/{id}/passe")
    suspend fun passeDoAluno(@Path("id") alunoId: Int): Response<PasseResponse>

    @GET("meus-alunos/{id}/mensalidades")
    suspend fun mensalidadesDoAluno(@Path("id") alunoId: Int): Response<MensalidadesResponse>

    @GET("meus-alunos/{id}/localizacao-rota")
    suspend fun localizacaoDoFilho(@Path("id") alunoId: Int): Response<LocalizacaoFilhoResponse>

    // ── Portal do encarregado ────────────────────────────────────────────────
    @GET("portal/area-pagamentos")
    suspend fun areaPagamentos(): Response<AreaPagamentosResponse>

    @GET("portal/situacao-pagamentos")
    suspend fun situacaoPagamentos(): Response<SituacaoPagamentosResponse>

    @GET("portal/pagamento-coletivo")
    suspend fun pagamentoColetivo(): Response<PagamentoColetivoResponse>

    /**
     * Sends a JSON GerarAdiantadoRequest and reads only a RespostaSimples; being a POST it is not
     * retried.
     */
    @POST("portal/pagamento-coletivo/gerar-adiantado")
    suspend fun gerarAdiantadoColetivo(@Body body: GerarAdiantadoRequest): Response<RespostaSimples>

    @Multipart
    @POST("portal/pagamento-coletivo")
    suspend fun enviarPagamentoColetivo(
        @Part comprovativo: MultipartBody.Part?,
        @Part("mensalidade_ids[]") mensalidadeIds: List<@JvmSuppressWildcards RequestBody>,
        @Part("metodo") metodo: RequestBody,
        @Part("referencia_transacao") referencia: RequestBody?
    ): Response<RespostaSimples>

    // ── Pagamentos ───────────────────────────────────────────────────────────
    @Multipart
    @POST("pagamentos/{mensalidadeId}/comprovativo")
    suspend fun enviarComprovativo(
        @Path("mensalidadeId") mensalidadeId: Int,
        @Part comprovativo: MultipartBody.Part?,
        @Part("metodo") metodo: RequestBody,
        @Part("referencia_transacao") referencia: RequestBody?,
        @Part("valor_pago") valorPago: RequestBody?,
        @Part("tipo_trajeto") tipoTrajeto: RequestBody?
    ): Response<ComprovativoResponse>

    /**
     * GET on the same path that pagarAdiantado posts to, returning InfoAdiantadoResponse.
     */
    @GET("meus-alunos/{id}/pagar-adiantado")
    suspend fun infoAdiantado(@Path("id") alunoId: Int): Response<InfoAdiantadoResponse>

    /**
     * quantidade_meses is dropped when null, and an empty meses list adds no parts, so the request
     * carries only what the caller filled in.
     */
    @Multipart
    @POST("meus-alunos/{id}/pagar-adiantado")
    suspend fun pagarAdiantado(
        @Path("id") alunoId: Int,
        @Part comprovativo: MultipartBody.Part?,
        @Part("quantidade_meses") quantidadeMeses: RequestBody?,
        @Part("meses[]") meses: List<@JvmSuppressWildcards RequestBody>,
        @Part("metodo") metodo: RequestBody,
        @Part("referencia_transacao") referencia: RequestBody?
    ): Response<RespostaSimples>

    @GET("meus-alunos/{id}/historico-embarques")
    suspend fun historicoEmbarques(@Path("id") alunoId: Int): Response<HistoricoEmbarquesResponse>

    // ── Motorista ────────────────────────────────────────────────────────────
    @GET("minha-rota")
    suspend fun minhaRota(): Response<MinhaRotaResponse>

    /**
     * Here {id} is a rotaId, unlike the meus-alunos paths where it is an alunoId.
     */
    @GET("minha-rota/{id}/manifesto")
    suspend fun manifesto(@Path("id") rotaId: Int): Response<ManifestoResponse>

    @GET("minha-rota/{id}/pacote-offline")
    suspend fun pacoteOffline(@Path("id") rotaId: Int): Response<PacoteOfflineResponse>

    /**
     * JSON PosicaoRequest sent as a POST, so RetryInterceptor does not retry it and a failed send
     * reaches the caller directly.
     */
    @POST("minha-rota/{id}/posicao")
    suspend fun enviarPosicao(@Path("id") rotaId: Int, @Body body: PosicaoRequest): Response<RespostaSimples>

    @GET("minha-rota/historico")
    suspend fun historicoMotorista(): Response<HistoricoMotoristaResponse>

    /**
     * registarEmbarque and registarDesembarque share the same request and response types; only the
     * path decides which of the two is recorded.
     */
    @POST("embarque/registar-embarque")
    suspend fun registarEmbarque(@Body body: RegistarEmbarqueRequest): Response<RegistarEmbarqueResponse>

    @POST("embarque/registar-desembarque")
    suspend fun registarDesembarque(@Body body: RegistarEmbarqueRequest): Response<RegistarEmbarqueResponse>

    /**
     * POST, so it is not retried.
     */
    @POST("embarque/validar-qr")
    suspend fun validarQr(@Body body: ValidarQrRequest): Response<ValidarQrResponse>

    // ── Comum ────────────────────────────────────────────────────────────────
    @POST("ocorrencias")
    suspend fun registarOcorrencia(@Body body: OcorrenciaRequest): Response<OcorrenciaResponse>

    @GET("notificacoes")
    suspend fun notificacoes(): Response<NotificacoesResponse>

    /**
     * {id} is the notification id.
     */
    @POST("notificacoes/{id}/marcar-lida")
    suspend fun marcarNotificacaoLida(@Path("id") id: Int): Response<RespostaSimples>

    @POST("dispositivos")
    suspend fun registarDispositivo(@Body body: DispositivoRequest): Response<RespostaSimples>
}
