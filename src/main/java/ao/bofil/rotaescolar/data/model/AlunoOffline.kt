package ao.bofil.rotaescolar.data.model

/**
 * AlunoOffline - Versão do aluno para cache
 * Inclui o status financeiro por mês, o embarque do dia e os hashes dos tokens
 */
data class AlunoOffline(
    val id: Int,
    val nome: String,
    val condicao_especial: String? = null,
    val turma_turno: String? = null,
    val turno: String? = null,
    val escola_nome: String? = null,
    val rota_id: Int? = null,
    val rota_nome: String? = null,
    val ponto_recolha_id: Int? = null,
    val ponto_recolha_nome: String? = null,
    val prorrogado_ate: String? = null,
    val ja_embarcou_hoje: Boolean = false,
    val tipo_viagem: String? = null,
    val token_hashes: List<String>? = null,  // Hashes dos tokens para validação offline
    val mensalidades: List<MensalidadeOffline>? = null  // Status de pagamento por mês
)
