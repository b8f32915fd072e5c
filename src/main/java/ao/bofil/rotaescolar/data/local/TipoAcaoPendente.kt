/*
 * Enumerates exactly five fixed kinds of pending action, one constant each.
 */
package ao.bofil.rotaescolar.data.local

enum class TipoAcaoPendente {
    EMBARQUE,
    DESEMBARQUE,
    OCORRENCIA,
    COMPROVATIVO,
    NOVO_ALUNO
}
