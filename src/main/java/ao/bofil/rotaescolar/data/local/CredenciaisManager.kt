package ao.bofil.rotaescolar.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class CredenciaisManager(context: Context) {

    // Armazenamento criptografado com chave guardada no Android Keystore.
    // Em caso de corrupção/erro de chave, prefs = null
    // e as operações degradam silenciosamente em vez de derrubar o app.
    private val prefs = try {
        // applicationContext keeps the manager from holding on to an Activity.
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context.applicationContext,
            "bofil_credenciais_seguras",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        null
    }

    /**
     * Both values go under fixed keys, so each call replaces the previous pair. When prefs is null
     * nothing is stored and no error is raised.
     */
    fun guardar(identificador: String, password: String) {
        try {
            prefs?.edit()
                ?.putString(CHAVE_ID, identificador)
                ?.putString(CHAVE_PW, password)
                ?.apply()
        } catch (_: Exception) {
            // Falha de armazenamento não deve bloquear o utilizador.
        }
    }

    fun obter(): CredenciaisGuardadas? = try {
        val id = prefs?.getString(CHAVE_ID, null)
        val pw = prefs?.getString(CHAVE_PW, null)
        // A pair with either value missing or blank counts as no saved credentials.
        if (id.isNullOrBlank() || pw.isNullOrBlank()) null
        else CredenciaisGuardadas(id, pw)
    } catch (_: Exception) {
        null
    }

    fun limpar() {
        try {
            // clear() wipes every key in this preferences file, not only the two credential keys.
            prefs?.edit()?.clear()?.apply()
        } catch (_: Exception) { }
    }

    private companion object {
        const val CHAVE_ID = "identificador"
        const val CHAVE_PW = "password"
    }
}
