/*
 * Keeps the signed-in session in the private "bofil_sessao" preferences file and mirrors the token
 * and profile in two StateFlows, which are loaded from the file at construction. Both writers
 * commit the file before they update the flows, so a collector that reacts to a change already
 * finds the file written.
 */
package ao.bofil.rotaescolar.data.local

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Sessão do utilizador (token, id, nome e perfil), guardada nas preferências da app.
 * Os Flows dão o valor guardado no momento e cada alteração seguinte.
 */
class SessaoManager(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("bofil_sessao", Context.MODE_PRIVATE)

    private val _token = MutableStateFlow(prefs.getString(CHAVE_TOKEN, null))
    private val _perfil = MutableStateFlow(prefs.getString(CHAVE_PERFIL, null))
    val tokenFlow: Flow<String?> = _token
    val perfilFlow: Flow<String?> = _perfil

    suspend fun tokenAtual(): String? = _token.value

    /**
     * Returns null when no id is stored (the default is -1) or when the token flow is null, as
     * after limparSessao; an id of 0 is still returned.
     */
    suspend fun usuarioIdAtual(): Int? =
        prefs.getInt(CHAVE_ID, -1).takeIf { it >= 0 && _token.value != null }

    suspend fun guardarSessao(token: String, id: Int, nome: String, perfil: String) {
        prefs.edit()
            .putString(CHAVE_TOKEN, token)
            .putInt(CHAVE_ID, id)
            .putString(CHAVE_NOME, nome)
            .putString(CHAVE_PERFIL, perfil)
            .commit()
        _token.value = token
        _perfil.value = perfil
    }

    suspend fun limparSessao() {
        // clear removes every key in the file, nome included, not only the token and profile.
        prefs.edit().clear().commit()
        _token.value = null
        _perfil.value = null
    }

    private companion object {
        const val CHAVE_TOKEN = "token"
        const val CHAVE_ID = "usuario_id"
        const val CHAVE_NOME = "nome"
        const val CHAVE_PERFIL = "perfil"
    }
}
