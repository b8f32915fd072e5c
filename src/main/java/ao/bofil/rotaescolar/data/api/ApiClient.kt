package ao.bofil.rotaescolar.data.api

import ao.bofil.rotaescolar.BuildConfig
import ao.bofil.rotaescolar.data.local.CredenciaisManager
import ao.bofil.rotaescolar.data.local.SessaoManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Retrofit requires the base URL to end in "/". AuthInterceptor trims that slash before
     * appending "/auth/login", so both paths resolve to the same login endpoint.
     */
    // The system property "rotaescolar.api.url" points the app at another server (e.g. one on
    // this machine); without it the fixed URL stays.
    private val BASE_URL = System.getProperty("rotaescolar.api.url") ?: "https://escola-transportes.example/api/"

    /**
     * Constrói o [BofilApiService].
     *
     * @param sessaoManager gestão do token atual.
     * @param credenciais   credenciais guardadas para re-login automático (sessão persistente).
     * @param estaOnline    indica se há rede (para a retentativa).
     * @param aoSessaoInvalida dispara quando o servidor rejeita o re-login com as credenciais
     *        guardadas — a app termina a sessão (→ login).
     */
    fun criar(
        sessaoManager: SessaoManager,
        credenciais: CredenciaisManager,
        estaOnline: () -> Boolean,
        aoSessaoInvalida: () -> Unit = {}
    ): BofilApiService {
        val logging = HttpLoggingInterceptor().apply {
            // BODY logs full headers and bodies, including the Bearer token and the re-login
            // password, so it is limited to debug builds.
            level = if (BuildConfig.DEBUG)
                HttpLoggingInterceptor.Level.BODY
            else
                HttpLoggingInterceptor.Level.NONE
        }

        // Interceptors run in the order they are added. Logging sits innermost, so it sees the
        // Authorization header set by AuthInterceptor, and every retried call passes through
        // RetryInterceptor again.
        val client = OkHttpClient.Builder()
            // Ordem: AuthInterceptor (token e re-login) → RetryInterceptor (retentativas) → logging.
            .addInterceptor(AuthInterceptor(sessaoManager, credenciais, BASE_URL, aoSessaoInvalida))
            .addInterceptor(RetryInterceptor(estaOnline))
            .addInterceptor(logging)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BofilApiService::class.java)
    }
}
