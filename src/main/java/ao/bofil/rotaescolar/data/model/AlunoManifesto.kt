/*
 * Student record needing only id and nome; its three nullable text fields default to null.
 */
package ao.bofil.rotaescolar.data.model

data class AlunoManifesto(
    val id: Int,
    val nome: String,
    val foto_aluno_path: String? = null,
    val condicao_especial: String? = null,
    val ponto_recolha: String? = null
)
