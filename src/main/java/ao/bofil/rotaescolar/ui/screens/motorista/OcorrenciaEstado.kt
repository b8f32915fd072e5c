/*
 * Immutable state with defaults: type aluno_ausente, empty description, not loading, no error,
 * success or local pending.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

data class OcorrenciaEstado(
    val tipo: String = "aluno_ausente",
    val descricao: String = "",
    val carregando: Boolean = false,
    val erro: String? = null,
    val sucesso: String? = null,
    val pendenteLocal: Boolean = false
)
