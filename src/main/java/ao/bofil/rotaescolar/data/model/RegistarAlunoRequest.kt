/*
 * Bundles the fields sent to register an aluno; nome is the only one the caller must supply.
 */
package ao.bofil.rotaescolar.data.model

/**
 * Every field after nome defaults to null, so a caller can leave out any unknown detail.
 */
data class RegistarAlunoRequest(
    val nome: String,
    val data_nascimento: String? = null,
    val numero_documento: String? = null,
    val tipo_documento: String? = null,
    val morada: String? = null,
    val bairro_id: Int? = null,
    val escola_id: Int? = null,
    val turma_turno: String? = null,
    val condicao_especial: String? = null,
    val parentesco: String? = null,
)
