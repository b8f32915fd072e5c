/*
 * Carries a sucesso flag plus an optional mensagem and aluno_id, both null by default.
 */
package ao.bofil.rotaescolar.data.model

data class RegistarAlunoResponse(
    val sucesso: Boolean,
    val mensagem: String? = null,
    val aluno_id: Int? = null
)
