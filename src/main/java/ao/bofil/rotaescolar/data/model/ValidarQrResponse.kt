/*
 * Holds the result of a QR validation. Only sucesso is required, so a result that sets nothing
 * else reads as not valido, with pode_embarcar true and every other field false or null.
 */
package ao.bofil.rotaescolar.data.model

/**
 * The three cobre and ponto flags are nullable, so null stays distinct from false.
 */
data class ValidarQrResponse(
    val sucesso: Boolean,
    val valido: Boolean = false,
    val mensagem: String? = null,
    val aluno: AlunoValidado? = null,
    val ja_embarcou_hoje: Boolean = false,
    val sugestao_tipo: String? = null,
    val situacao_financeira: String? = null,
    val pode_embarcar: Boolean = true,
    val valor_em_atraso: String? = null,
    val aviso_financeiro: String? = null,
    val situacao_financeira_rotulo: String? = null,
    val situacao_financeira_cor: String? = null,
    val tipo_viagem: String? = null,
    val tipo_viagem_rotulo: String? = null,
    val tipo_trajeto_rotulo: String? = null,
    val cobre_embarque: Boolean? = null,
    val cobre_desembarque: Boolean? = null,
    val ponto_recolha_diferente: Boolean? = null
)
