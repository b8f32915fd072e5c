package ao.bofil.rotaescolar.ui.screens.encarregado

/** Estados comuns de carregamento usados pelos ecrãs do encarregado. */
internal sealed class Carga<out T> {
    /**
     * Typed Nothing so one shared object fits every Carga<T>.
     */
    object Carregando : Carga<Nothing>()
    data class Falha(val mensagem: String) : Carga<Nothing>()
    data class Ok<T>(val dados: T) : Carga<T>()
}
