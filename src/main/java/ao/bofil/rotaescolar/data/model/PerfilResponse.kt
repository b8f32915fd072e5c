/*
 * Pairs a success flag with a nullable Usuario that has no default value.
 */
package ao.bofil.rotaescolar.data.model

data class PerfilResponse(
    val sucesso: Boolean,
    val usuario: Usuario?
)
