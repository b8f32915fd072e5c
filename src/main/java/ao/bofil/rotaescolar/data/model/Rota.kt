/*
 * Immutable record where id, nome, turno, capacidade_maxima and estado are all required and
 * non-nullable.
 */
package ao.bofil.rotaescolar.data.model

data class Rota(
    val id: Int,
    val nome: String,
    val turno: String,
    val capacidade_maxima: Int,
    val estado: String
)
