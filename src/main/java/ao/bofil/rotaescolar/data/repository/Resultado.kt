package ao.bofil.rotaescolar.data.repository

/**
 * Resultado de uma operação:
 * [Sucesso] (com os dados), [Erro] ou [Pendente], estes dois com uma
 * mensagem para o utilizador.
 */
sealed class Resultado<out T> {
    data class Sucesso<T>(val dados: T, val offline: Boolean = false) : Resultado<T>()
    /**
     * Erro and Pendente are Resultado<Nothing>, so with out T they fit any Resultado<T>.
     */
    data class Erro(val mensagem: String) : Resultado<Nothing>()
    data class Pendente(val mensagem: String) : Resultado<Nothing>()
}
