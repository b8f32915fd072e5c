package ao.bofil.rotaescolar.data.local

/**
 * Último estado financeiro conhecido do aluno, para as validações de embarque offline.
 */
data class SituacaoFinanceiraOffline(
    val estado: String,
    val podeEmbarcar: Boolean,
    val tipoTrajeto: String,
    val valorEmAtraso: String?,
    val aviso: String?,
)
