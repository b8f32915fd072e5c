package ao.bofil.rotaescolar.ui.screens.encarregado

// ─── Estado (imutável) ────────────────────────────────────────────────────────

data class ComprovativoEstado(
    val metodo: String = "transferencia",
    val referencia: String = "",
    val tipoTrajeto: String = "ida_volta",
    val carregando: Boolean = false,
    val erro: String? = null,
    val sucesso: String? = null,
    /** true quando o envio ficou pendente localmente. */
    val pendenteLocal: Boolean = false
)
