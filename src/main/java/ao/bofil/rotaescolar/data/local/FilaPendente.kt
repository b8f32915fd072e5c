package ao.bofil.rotaescolar.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Fila persistente (ficheiro JSON) das acções pendentes para envio online.
 * Thread-safe via métodos sincronizados simples.
 * Mantém um StateFlow com a lista para a UI mostrar as acções pendentes.
 */
class FilaPendente(context: Context) {

    private val gson = Gson()
    private val ctx = context.applicationContext
    private val ficheiro = File(ctx.filesDir, "fila_pendentes.json")
    private val pastaMedia = File(ctx.filesDir, "fila_media").apply { mkdirs() }
    private val tipoLista: Type = object : TypeToken<List<AcaoPendente>>() {}.type

    /**
     * The initial value is read from disk synchronously, on the thread that builds the queue.
     */
    private val _itens = MutableStateFlow<List<AcaoPendente>>(carregarDoDisco())
    val itens: StateFlow<List<AcaoPendente>> = _itens.asStateFlow()

    @Synchronized
    private fun carregarDoDisco(): List<AcaoPendente> = try {
        if (!ficheiro.exists()) emptyList()
        else gson.fromJson<List<AcaoPendente>>(ficheiro.readText(), tipoLista) ?: emptyList()
    } catch (_: Exception) {
        // Ficheiro corrompido: começa vazio em vez de rebentar.
        emptyList()
    }

    @Synchronized
    private fun gravar(lista: List<AcaoPendente>) {
        try {
            // The list is written to a sibling .tmp file and then renamed, so a crash mid-write
            // leaves the previous queue file whole wherever rename replaces atomically.
            val tmp = File(ficheiro.parentFile, ficheiro.name + ".tmp")
            tmp.writeText(gson.toJson(lista))
            if (!tmp.renameTo(ficheiro)) {
                // Fallback para alvos sem rename atómico (melhor esforço — nunca propagar,
                // pois um ficheiro de fila cheio/corrompido não pode derrubar o app)
                ficheiro.delete()
                tmp.renameTo(ficheiro)
            }
        } catch (_: Exception) {
            // Melhor esforço: a cópia em memória continua válida.
        }
        // The StateFlow is updated even when the disk write failed, so the UI shows the in-memory
        // list.
        _itens.value = lista
    }

    /**
     * Copia um ficheiro temporário (ex.: capturado pela câmara) para o armazenamento
     * privado da app, para sobreviver ao reinício do app.
     * Devolve o caminho absoluto da cópia, ou null se falhar.
     */
    fun copiarFicheiro(origem: File): String? = try {
        // The random UUID prefix stops two sources with the same name from overwriting each
        // other's copy.
        val destino = File(pastaMedia, "${UUID.randomUUID()}_${origem.name}")
        origem.copyTo(destino, overwrite = true)
        destino.absolutePath
    } catch (_: Exception) {
        null
    }

    @Synchronized
    fun adicionar(acao: AcaoPendente) {
        // Every change re-reads the file and rewrites the whole list. @Synchronized on the same
        // instance keeps concurrent changes from overwriting each other.
        val lista = carregarDoDisco().toMutableList()
        lista.add(acao)
        gravar(lista)
    }

    @Synchronized
    fun remover(id: String) {
        val lista = carregarDoDisco().toMutableList()
        // The media path is captured before removal so its copy can be deleted after the list is
        // saved. Every item with that id is removed.
        val removido = lista.find { it.id == id }
        lista.removeAll { it.id == id }
        gravar(lista)
        // Limpa a cópia de media associada (se existir)
        removido?.ficheiroCopia?.let { try { File(it).delete() } catch (_: Exception) {} }
    }

    @Synchronized
    fun marcarFalha(id: String, mensagem: String) {
        val lista = carregarDoDisco().toMutableList()
        val idx = lista.indexOfFirst { it.id == id }
        // An unknown id leaves the list unchanged, though it is still rewritten.
        if (idx >= 0) {
            val item = lista[idx]
            lista[idx] = item.copy(tentativas = item.tentativas + 1, ultimoErro = mensagem)
        }
        gravar(lista)
    }

    fun listar(): List<AcaoPendente> = carregarDoDisco()
}
