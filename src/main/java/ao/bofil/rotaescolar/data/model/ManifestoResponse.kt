/*
 * Holds a manifest reply: a success flag plus its students.
 */
package ao.bofil.rotaescolar.data.model

/**
 * Students default to an empty list when none are given.
 */
data class ManifestoResponse(
    val sucesso: Boolean,
    val alunos: List<AlunoManifesto> = emptyList()
)
