/*
 * Immutable student record: only id, nome and estado are required, and the five optional fields
 * default to null.
 */
package ao.bofil.rotaescolar.data.model

data class Aluno(
    val id: Int,
    val nome: String,
    val estado: String,
    val escola_nome: String? = null,
    val parentesco: String? = null,
    val foto_aluno_path: String? = null,
    val condicao_especial: String? = null,
    val rota_id: Int? = null
)
