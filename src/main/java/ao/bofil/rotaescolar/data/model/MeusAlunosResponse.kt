package ao.bofil.rotaescolar.data.model

// ========== ALUNOS ==========
data class MeusAlunosResponse(
    val sucesso: Boolean,
    val alunos: List<Aluno> = emptyList()
)
