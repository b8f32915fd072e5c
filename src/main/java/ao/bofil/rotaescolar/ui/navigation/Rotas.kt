/*
 * Defines the route strings for the splash, login, guardian and driver screens, some as templates
 * with {placeholders} and some fixed. Helper functions fill those templates in the same segment
 * order. Names pass through Uri.encode so that spaces or slashes in a name stay inside one path
 * segment. Ids and the value are inserted as given.
 */
package ao.bofil.rotaescolar.ui.navigation

import android.net.Uri

object Rotas {
    const val SPLASH = "splash"

    // Autenticação
    const val LOGIN = "login"
    const val REGISTO_ENCARREGADO = "registo_encarregado"

    // Perfil Encarregado
    const val ENCARREGADO_HOME = "encarregado_home"
    const val ENCARREGADO_AREA_PAGAMENTOS = "encarregado_area_pagamentos"
    const val ENCARREGADO_SITUACAO_PAGAMENTOS = "encarregado_situacao_pagamentos"
    const val ENCARREGADO_PAGAMENTO_COLETIVO = "encarregado_pagamento_coletivo"
    const val ENCARREGADO_NOVO_ALUNO = "encarregado_novo_aluno"
    /**
     * Each placeholder is filled positionally by the matching helper below, so reordering segments
     * here means changing that helper too.
     */
    const val ENCARREGADO_PASSE = "encarregado_passe/{alunoId}/{alunoNome}"
    const val ENCARREGADO_MENSALIDADES = "encarregado_mensalidades/{alunoId}/{alunoNome}"
    const val ENCARREGADO_LOCALIZACAO = "encarregado_localizacao/{alunoId}/{alunoNome}"
    const val ENCARREGADO_HISTORICO = "encarregado_historico/{alunoId}/{alunoNome}"
    const val ENCARREGADO_COMPROVATIVO = "encarregado_comprovativo/{mensalidadeId}/{valor}"
    const val ENCARREGADO_PAGAR_ADIANTADO = "encarregado_pagar_adiantado/{alunoId}"

    // Perfil Motorista
    const val MOTORISTA_HOME = "motorista_home"
    const val MOTORISTA_HISTORICO = "motorista_historico"
    const val MOTORISTA_MAPA = "motorista_mapa"
    const val MOTORISTA_MANIFESTO = "motorista_manifesto/{rotaId}/{rotaNome}"
    const val MOTORISTA_SCANNER = "motorista_scanner/{rotaId}"
    const val MOTORISTA_OCORRENCIA = "motorista_ocorrencia/{rotaId}"

    const val NOTIFICACOES = "notificacoes"
    const val PENDENCIAS = "pendencias"

    // Helpers para navegação com argumentos
    fun passe(alunoId: Int, alunoNome: String) = "encarregado_passe/$alunoId/${Uri.encode(alunoNome)}"
    fun mensalidades(alunoId: Int, alunoNome: String) = "encarregado_mensalidades/$alunoId/${Uri.encode(alunoNome)}"
    fun localizacao(alunoId: Int, alunoNome: String) =
        "encarregado_localizacao/$alunoId/${Uri.encode(alunoNome)}"
    fun historico(alunoId: Int, alunoNome: String) = "encarregado_historico/$alunoId/${Uri.encode(alunoNome)}"
    /**
     * The valor argument goes into the path unencoded, unlike the name arguments of the other
     * helpers.
     */
    fun comprovativo(mensalidadeId: Int, valor: String) = "encarregado_comprovativo/$mensalidadeId/$valor"
    /**
     * This route carries only the id, matching the single placeholder in
     * ENCARREGADO_PAGAR_ADIANTADO.
     */
    fun pagarAdiantado(alunoId: Int) = "encarregado_pagar_adiantado/$alunoId"
    fun manifesto(rotaId: Int, rotaNome: String) = "motorista_manifesto/$rotaId/${Uri.encode(rotaNome)}"
    fun scanner(rotaId: Int) = "motorista_scanner/$rotaId"
    fun ocorrencia(rotaId: Int) = "motorista_ocorrencia/$rotaId"
}
