/*
 * Stores and reads objects as Gson JSON files under filesDir/cache_api, one file per key. Every
 * key character outside letters, digits, underscore and hyphen becomes an underscore, so "a/b" and
 * "a_b" share one file. Writes go to a .tmp file that is then renamed over the target. All methods
 * are synchronized and swallow exceptions, and ler returns null on any failure.
 */
package ao.bofil.rotaescolar.data.local

import android.content.Context

import com.google.gson.Gson

import java.io.File

class CacheLocal(context: Context) {
    private val gson = Gson()
    private val pasta = File(context.applicationContext.filesDir, "cache_api").apply { mkdirs() }

    private fun ficheiro(chave: String): File {
        val nome = chave.replace(Regex("[^A-Za-z0-9_\\-]"), "_") + ".json"
        return File(pasta, nome)
    }

    @Synchronized
    fun <T> guardar(chave: String, valor: T) {
        try {
            val destino = ficheiro(chave)
            val temporario = File(pasta, destino.name + ".tmp")
            temporario.writeText(gson.toJson(valor))
            if (!temporario.renameTo(destino)) {
                destino.delete()
                temporario.renameTo(destino)
            }
        } catch (_: Exception) { }
    }

    @Synchronized
    fun <T> ler(chave: String, tipo: Class<T>): T? {
        return try {
            val f = ficheiro(chave)
            if (f.exists()) gson.fromJson(f.readText(), tipo) else null
        } catch (_: Exception) { null }
    }

    @Synchronized
    fun limpar() {
        try { pasta.listFiles()?.forEach { it.delete() } } catch (_: Exception) { }
    }
}
