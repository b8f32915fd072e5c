/*
 * Bank details in which every field, including iban and nib, is optional and defaults to null.
 */
package ao.bofil.rotaescolar.data.model

data class DadosBancarios(
    val banco: String? = null,
    val titular: String? = null,
    val iban: String? = null,
    val nib: String? = null,
    val instrucoes: String? = null
)
