// Substituto do servidor da API da aplicação (o servidor real não está disponível), escrito para
// correr a aplicação aqui: servidor HTTP local com os dados em memória, carregados de stubs/dados.json.
package ao.bofil.rotaescolar.stubs;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;

/**
 * Servidor da API REST usada pela app Bofil Rota Escolar, com estado em memória.
 * Tudo o que devolve é calculado a partir desse estado (semente + pedidos recebidos).
 */
public final class ServidorApi {
    private static final DateTimeFormatter DH = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] MESES = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
        "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};
    private static final Set<String> POR_PAGAR = Set.of("pendente", "atrasado");
    private static final SecureRandom ALEATORIO = new SecureRandom();

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Rota> rotasHttp = new ArrayList<>();

    // ── Estado em memória ────────────────────────────────────────────────────
    private final int diaInicio, maxMeses;
    private final Map<String, Object> dadosBancarios;
    private final List<Map<String, Object>> usuarios, escolas, bairros, rotas, pontos, alunos, mensalidades,
        notificacoes, embarques, ocorrencias = new ArrayList<>(), posicoes = new ArrayList<>(),
        uploads = new ArrayList<>(), dispositivos = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private volatile boolean recusarLogin;

    // ── API pública ──────────────────────────────────────────────────────────
    /** Carrega a semente (propriedade stubs.dados ou stubs/dados.json) e arranca em 127.0.0.1:porta. */
    public static ServidorApi iniciar(int porta) {
        Path semente = Path.of(System.getProperty("stubs.dados", "stubs/dados.json"));
        try {
            ServidorApi s = new ServidorApi(Files.readString(semente), porta);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível arrancar o servidor (semente " + semente.toAbsolutePath() + ")", e);
        }
    }

    public String urlBase() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/"; }
    public void parar() { http.stop(0); executor.shutdownNow(); }
    /** Invalida todos os tokens emitidos: o próximo pedido com qualquer deles recebe 401. */
    public synchronized void expirarTokens() { tokens.clear(); }
    /** Enquanto true, /auth/login responde 401 mesmo com credenciais certas. */
    public void recusarLogin(boolean recusar) { this.recusarLogin = recusar; }
    public synchronized List<Map<String, Object>> embarques() { return copia(embarques); }
    public synchronized List<Map<String, Object>> ocorrencias() { return copia(ocorrencias); }
    public synchronized List<Map<String, Object>> posicoes() { return copia(posicoes); }
    /** Ficheiros recebidos: nome_ficheiro, tipo_conteudo, bytes (byte[]), destino, mensalidade_ids... */
    public synchronized List<Map<String, Object>> uploads() { return copia(uploads); }

    public static void main(String[] a) {
        ServidorApi s = iniciar(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("API de substituição a correr em " + s.urlBase());
    }

    // ── Arranque e semente ───────────────────────────────────────────────────
    private ServidorApi(String json, int porta) throws IOException {
        Map<String, Object> d = GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        diaInicio = num(d.getOrDefault("dia_inicio_ciclo", 5L));
        maxMeses = num(d.getOrDefault("max_meses", 12L));
        dadosBancarios = mapa(d.get("dados_bancarios"));
        usuarios = lista(d, "usuarios"); escolas = lista(d, "escolas"); bairros = lista(d, "bairros");
        rotas = lista(d, "rotas"); pontos = lista(d, "pontos_recolha"); alunos = lista(d, "alunos");
        mensalidades = lista(d, "mensalidades"); notificacoes = lista(d, "notificacoes"); embarques = lista(d, "embarques");
        // Datas relativas a hoje: "mes" é o desvio em meses face ao ciclo em curso.
        for (Map<String, Object> m : mensalidades) {
            if (!m.containsKey("referencia_periodo")) m.put("referencia_periodo", ciclo().plusMonths(num(m.remove("mes"))).toString());
            YearMonth ym = YearMonth.parse(str(m.get("referencia_periodo")));
            m.putIfAbsent("data_vencimento", fim(ym).toString());
            m.putIfAbsent("valor", aluno(num(m.get("aluno_id"))).get("valor_mensal"));
            if ("pago".equals(m.get("estado")) && m.get("data_pagamento") == null)
                m.put("data_pagamento", inicio(ym).minusDays(2).atTime(10, 15).format(DH));
        }
        for (Map<String, Object> n : notificacoes)
            if (n.containsKey("horas_atras")) n.put("criado_em", LocalDateTime.now().minusHours(num(n.remove("horas_atras"))).format(DH));
        for (Map<String, Object> e : embarques)
            if (e.containsKey("dias_atras")) e.put("data_hora", LocalDate.now().minusDays(num(e.remove("dias_atras")))
                .atTime(LocalTime.parse(str(e.remove("hora")))).format(DH));
        for (Map<String, Object> a : alunos) {
            Map<String, Object> p = mapa(a.get("passe"));
            if (p != null && p.containsKey("emitido_dias_atras"))
                p.put("emitido_em", LocalDate.now().minusDays(num(p.remove("emitido_dias_atras"))).atTime(9, 0).format(DH));
        }
        registarRotas();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.setExecutor(executor);
        http.createContext("/", this::tratar);
    }

    private void registarRotas() {
        rota("POST", "auth/login", true, this::login);
        rota("POST", "auth/registar-encarregado", true, this::registarEncarregado);
        rota("GET", "auth/perfil", false, p -> m("sucesso", true, "usuario", usuarioJson(p.usuario)));
        rota("GET", "referencia/escolas", false, p -> m("sucesso", true, "escolas", escolas.stream()
            .map(e -> m("id", e.get("id"), "nome", e.get("nome"), "tipo", e.get("tipo"), "endereco", e.get("endereco"))).toList()));
        rota("GET", "referencia/bairros", false, p -> m("sucesso", true, "bairros", bairros.stream()
            .map(b -> m("id", b.get("id"), "nome", b.get("nome"), "municipio", b.get("municipio"), "zona", b.get("zona"))).toList()));
        rota("GET", "meus-alunos", false, p -> m("sucesso", true, "alunos", meusAlunos(p).stream().map(this::alunoJson).toList()));
        rota("POST", "meus-alunos", false, this::registarAluno);
        rota("GET", "meus-alunos/(\\d+)/passe", false, this::passe);
        rota("GET", "meus-alunos/(\\d+)/mensalidades", false, p -> m("sucesso", true, "mensalidades",
            mensalidadesDe(meuAluno(p, p.id(0))).stream().sorted(porRef().reversed()).map(this::mensalidadeJson).toList()));
        rota("GET", "meus-alunos/(\\d+)/localizacao-rota", false, this::localizacao);
        rota("GET", "meus-alunos/(\\d+)/historico-embarques", false, this::historicoAluno);
        rota("GET", "meus-alunos/(\\d+)/pagar-adiantado", false, this::infoAdiantado);
        rota("POST", "meus-alunos/(\\d+)/pagar-adiantado", false, this::pagarAdiantado);
        rota("GET", "portal/area-pagamentos", false, this::areaPagamentos);
        rota("GET", "portal/situacao-pagamentos", false, this::situacaoPagamentos);
        rota("GET", "portal/pagamento-coletivo", false, this::pagamentoColetivo);
        rota("POST", "portal/pagamento-coletivo", false, this::enviarColetivo);
        rota("POST", "portal/pagamento-coletivo/gerar-adiantado", false, this::gerarAdiantado);
        rota("POST", "pagamentos/(\\d+)/comprovativo", false, this::comprovativo);
        rota("GET", "minha-rota", false, p -> m("sucesso", true, "rotas", rotasDe(p).stream().map(r -> m("id", r.get("id"),
            "nome", r.get("nome"), "turno", r.get("turno"), "capacidade_maxima", r.get("capacidade_maxima"), "estado", r.get("estado"))).toList()));
        rota("GET", "minha-rota/historico", false, this::historicoMotorista);
        rota("GET", "minha-rota/(\\d+)/manifesto", false, this::manifesto);
        rota("GET", "minha-rota/(\\d+)/pacote-offline", false, this::pacoteOffline);
        rota("POST", "minha-rota/(\\d+)/posicao", false, this::posicao);
        rota("POST", "embarque/validar-qr", false, this::validarQr);
        rota("POST", "embarque/registar-embarque", false, p -> registarEmbarque(p, "embarque"));
        rota("POST", "embarque/registar-desembarque", false, p -> registarEmbarque(p, "desembarque"));
        rota("POST", "ocorrencias", false, this::ocorrencia);
        rota("GET", "notificacoes", false, this::notificacoes);
        rota("POST", "notificacoes/(\\d+)/marcar-lida", false, this::marcarLida);
        rota("POST", "dispositivos", false, this::dispositivo);
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────
    private interface Acao { Object tratar(Pedido p) throws Exception; }
    private record Rota(String metodo, Pattern padrao, boolean publica, Acao acao) {}
    private record Resposta(int estado, Object corpo) {}
    private static final class Erro extends RuntimeException {
        final int estado;
        Erro(int estado, String mensagem) { super(mensagem); this.estado = estado; }
    }

    private record Pedido(Map<String, Object> usuario, List<String> params, byte[] corpo, String tipo, Map<String, Object> json) {
        int id(int i) { return Integer.parseInt(params.get(i)); }
        int uid() { return num(usuario.get("id")); }
        Multipart multipart() {
            try { return Multipart.ler(tipo, corpo); }
            catch (IllegalArgumentException e) { throw new Erro(422, e.getMessage()); }
        }
    }

    /** Corpo JSON como mapa (vazio se o pedido não for JSON). */
    private static Map<String, Object> lerJson(String tipo, byte[] corpo) {
        String t = new String(corpo, StandardCharsets.UTF_8);
        if (t.isBlank() || (tipo != null && tipo.startsWith("multipart/"))) return new HashMap<>();
        try { Map<String, Object> m = GSON.fromJson(t, new TypeToken<Map<String, Object>>() {}.getType()); return m == null ? new HashMap<>() : m; }
        catch (JsonParseException e) { throw new Erro(400, "Pedido com JSON inválido."); }
    }

    private void rota(String metodo, String caminho, boolean publica, Acao acao) {
        rotasHttp.add(new Rota(metodo, Pattern.compile("/api/" + caminho + "/?"), publica, acao));
    }

    private void tratar(HttpExchange ex) throws IOException {
        int estado; Object corpo;
        try (InputStream in = ex.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            String caminho = ex.getRequestURI().getPath();
            Rota alvo = null; Matcher achado = null; boolean outroMetodo = false;
            for (Rota r : rotasHttp) {
                Matcher mt = r.padrao.matcher(caminho);
                if (!mt.matches()) continue;
                if (r.metodo.equalsIgnoreCase(ex.getRequestMethod())) { alvo = r; achado = mt; break; }
                outroMetodo = true;
            }
            if (alvo == null) throw new Erro(outroMetodo ? 405 : 404, outroMetodo ? "Método não permitido." : "Recurso não encontrado.");
            List<String> params = new ArrayList<>();
            for (int i = 1; i <= achado.groupCount(); i++) params.add(achado.group(i));
            synchronized (this) {
                Map<String, Object> u = null;
                if (!alvo.publica) {
                    String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
                    Integer uid = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
                    if (uid == null) throw new Erro(401, "Sessão expirada.");
                    u = porId(usuarios, uid, 401, "Sessão expirada.");
                }
                String tipo = ex.getRequestHeaders().getFirst("Content-Type");
                Object r = alvo.acao.tratar(new Pedido(u, params, bytes, tipo, lerJson(tipo, bytes)));
                if (r instanceof Resposta resp) { estado = resp.estado; corpo = resp.corpo; } else { estado = 200; corpo = r; }
            }
        } catch (Erro e) {
            estado = e.estado; corpo = m("sucesso", false, "mensagem", e.getMessage());
        } catch (Exception e) {
            estado = 500; corpo = m("sucesso", false, "mensagem", "Erro interno: " + e);
            e.printStackTrace();
        }
        byte[] saida = GSON.toJson(corpo).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(estado, saida.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(saida); }
    }

    // ── Autenticação ─────────────────────────────────────────────────────────
    private Object login(Pedido p) {
        String id = str(p.json.get("email")).trim(), senha = str(p.json.get("password"));
        if (id.isEmpty() || senha.isEmpty()) throw new Erro(422, "Preencha o e-mail/telemóvel e a senha.");
        Map<String, Object> u = recusarLogin ? null : usuarios.stream()
            .filter(x -> (id.equalsIgnoreCase(str(x.get("email"))) || (!digitos(id).isEmpty() && digitos(id).equals(digitos(str(x.get("telefone"))))))
                && senha.equals(x.get("password"))).findFirst().orElse(null);
        if (u == null) throw new Erro(401, "E-mail/telemóvel ou senha incorretos.");
        if (!"ativo".equals(u.get("estado"))) throw new Erro(403, "Esta conta não tem acesso ao aplicativo.");
        return sessao(u);
    }

    private Object registarEncarregado(Pedido p) {
        Map<String, Object> b = p.json;
        String nome = str(b.get("nome")).trim(), email = str(b.get("email")).trim(), senha = str(b.get("password"));
        String tel = str(b.get("telefone")).trim();
        if (nome.isEmpty() || email.isEmpty() || senha.isEmpty()) throw new Erro(422, "Preencha o nome, o e-mail e a senha.");
        if (!email.contains("@")) throw new Erro(422, "Indique um e-mail válido.");
        if (senha.length() < 6) throw new Erro(422, "A senha deve ter pelo menos 6 caracteres.");
        if (usuarios.stream().anyMatch(u -> email.equalsIgnoreCase(str(u.get("email")))))
            throw new Erro(422, "Já existe uma conta com este e-mail.");
        if (!tel.isEmpty() && usuarios.stream().anyMatch(u -> digitos(tel).equals(digitos(str(u.get("telefone"))))))
            throw new Erro(422, "Já existe uma conta com este telemóvel.");
        Map<String, Object> u = m("id", proximoId(usuarios), "nome", nome, "email", email, "telefone", tel.isEmpty() ? null : tel,
            "password", senha, "perfil", "encarregado", "estado", "ativo");
        usuarios.add(u);
        return new Resposta(201, sessao(u));
    }

    private Map<String, Object> sessao(Map<String, Object> u) {
        byte[] b = new byte[24];
        ALEATORIO.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        tokens.put(token, num(u.get("id")));
        return m("sucesso", true, "token", token, "usuario", usuarioJson(u), "mensagem", "Sessão iniciada.");
    }

    private Map<String, Object> usuarioJson(Map<String, Object> u) {
        return m("id", u.get("id"), "nome", u.get("nome"), "email", u.get("email"), "perfil", u.get("perfil"),
            "telefone", u.get("telefone"), "estado", u.get("estado"));
    }

    private void exigir(Pedido p, String perfil) {
        if (!perfil.equals(p.usuario.get("perfil"))) throw new Erro(403, "Esta funcionalidade não está disponível para o seu perfil.");
    }

    // ── Encarregado: alunos ──────────────────────────────────────────────────
    private List<Map<String, Object>> meusAlunos(Pedido p) {
        exigir(p, "encarregado");
        return alunos.stream().filter(a -> num(a.get("encarregado_id")) == p.uid()).toList();
    }

    private Map<String, Object> meuAluno(Pedido p, int id) { return porId(meusAlunos(p), id, 404, "Aluno não encontrado."); }

    private Map<String, Object> alunoJson(Map<String, Object> a) {
        return m("id", a.get("id"), "nome", a.get("nome"), "estado", a.get("estado"), "escola_nome", nomeDe(escolas, a.get("escola_id")),
            "parentesco", a.get("parentesco"), "foto_aluno_path", a.get("foto_aluno_path"),
            "condicao_especial", a.get("condicao_especial"), "rota_id", a.get("rota_id"));
    }

    private Object registarAluno(Pedido p) {
        exigir(p, "encarregado");
        Map<String, Object> b = p.json;
        String nome = str(b.get("nome")).trim();
        if (nome.isEmpty()) throw new Erro(422, "O nome do aluno é obrigatório.");
        Integer escola = inteiro(b.get("escola_id")), bairro = inteiro(b.get("bairro_id"));
        if (escola != null && nomeDe(escolas, escola) == null) throw new Erro(422, "Escola desconhecida.");
        if (bairro != null && nomeDe(bairros, bairro) == null) throw new Erro(422, "Bairro desconhecido.");
        Map<String, Object> a = m("id", proximoId(alunos), "nome", nome, "estado", "pendente", "encarregado_id", p.uid(),
            "escola_id", escola, "bairro_id", bairro, "rota_id", null, "ponto_recolha_id", null, "valor_mensal", valorMensalPadrao());
        for (String k : List.of("data_nascimento", "numero_documento", "tipo_documento", "morada", "turma_turno", "condicao_especial", "parentesco"))
            a.put(k, blankNull(b.get(k)));
        a.put("tipo_viagem", "ida_volta");
        alunos.add(a);
        return new Resposta(201, m("sucesso", true, "mensagem", "Aluno " + nome + " pré-registado. Aguarda validação de documentos pela administração.",
            "aluno_id", a.get("id")));
    }

    private Object passe(Pedido p) {
        Map<String, Object> a = meuAluno(p, p.id(0)), passe = mapa(a.get("passe"));
        if (passe == null) throw new Erro(404, "Este aluno ainda não tem passe ativo.");
        String token = str(passe.get("codigo_token"));
        return m("sucesso", true, "mensagem", null, "passe", m("codigo_token", token, "estado", passe.get("estado"),
            "emitido_em", passe.get("emitido_em"), "qr_svg_base64", qrSvgDataUri(token)));
    }

    private Object localizacao(Pedido p) {
        Map<String, Object> a = meuAluno(p, p.id(0));
        if (a.get("rota_id") == null) throw new Erro(404, "Este aluno ainda não tem rota atribuída.");
        Map<String, Object> pos = ultimaPosicao(num(a.get("rota_id")));
        if (pos == null) throw new Erro(404, "A viatura desta rota ainda não partilhou a localização.");
        boolean emViagem = Boolean.TRUE.equals(pos.get("em_viagem"));
        return m("sucesso", true, "disponivel", emViagem, "mensagem", emViagem ? null : "A viatura não está em viagem neste momento.",
            "posicao", m("latitude", pos.get("latitude"), "longitude", pos.get("longitude"), "atualizado_em", pos.get("atualizado_em")));
    }

    private Object historicoAluno(Pedido p) {
        int id = num(meuAluno(p, p.id(0)).get("id"));
        List<Map<String, Object>> h = embarques.stream().filter(e -> num(e.get("aluno_id")) == id).sorted(porDataHora().reversed())
            .map(e -> m("id", e.get("id"), "aluno_id", id, "rota_id", e.get("rota_id"), "rota_nome", nomeDe(rotas, e.get("rota_id")),
                "tipo", e.get("tipo"), "resultado", e.get("resultado"), "motivo_negado", e.get("motivo_negado"), "data_hora", e.get("data_hora")))
            .toList();
        return m("sucesso", true, "historico", h);
    }

    // ── Encarregado: pagamentos ──────────────────────────────────────────────
    private Object areaPagamentos(Pedido p) {
        List<Map<String, Object>> lista = new ArrayList<>();
        for (Map<String, Object> a : meusAlunos(p)) {
            Map<String, Object> pend = mensalidadesDe(a).stream().filter(f -> POR_PAGAR.contains(estado(f))).min(porRef()).orElse(null);
            lista.add(m("id", a.get("id"), "nome", a.get("nome"), "estado", a.get("estado"), "escola_nome", nomeDe(escolas, a.get("escola_id")),
                "mensalidade_pendente", pend == null ? null : m("id", pend.get("id"),
                    "referencia_periodo", pend.get("referencia_periodo"), "valor", valorTxt(pend), "data_vencimento", pend.get("data_vencimento"),
                    "estado", estado(pend)),
                "acesso", acesso(a)));
        }
        return m("sucesso", true, "alunos", lista, "tem_mais_de_um_filho", lista.size() > 1);
    }

    private Object situacaoPagamentos(Pedido p) {
        List<Map<String, Object>> lista = new ArrayList<>();
        for (Map<String, Object> a : meusAlunos(p)) {
            List<Map<String, Object>> ms = mensalidadesDe(a);
            Map<String, Object> atual = mensalidadeDe(a, ciclo());
            Integer dias = atual != null && POR_PAGAR.contains(estado(atual))
                ? (int) ChronoUnit.DAYS.between(hoje(), LocalDate.parse(str(atual.get("data_vencimento")))) : null;
            lista.add(m("aluno", m("id", a.get("id"), "nome", a.get("nome"), "escola_nome", nomeDe(escolas, a.get("escola_id"))),
                "mensalidades", ms.stream().map(f -> m("id", f.get("id"), "referencia_periodo", f.get("referencia_periodo"),
                    "mes_extenso", rotulo(f), "valor", valorTxt(f), "estado", estado(f),
                    "data_vencimento", f.get("data_vencimento"), "cor", cor(estado(f)))).toList(),
                "dias_restantes_mes_atual", dias,
                "total_dividas", ms.stream().filter(f -> "atrasado".equals(estado(f))).count(),
                "total_pagas", ms.stream().filter(f -> "pago".equals(estado(f))).count(),
                "acesso", acesso(a),
                "historico", ms.stream().filter(f -> Set.of("pago", "em_confirmacao").contains(estado(f))).sorted(porRef().reversed())
                    .map(f -> m("referencia_periodo", f.get("referencia_periodo"), "periodo_extenso", rotulo(f),
                        "valor", f.get("valor_pago") != null ? f.get("valor_pago") : dbl(f.get("valor")),
                        "data", primeiros10(f.get("data_pagamento") != null ? f.get("data_pagamento") : f.get("submetido_em")),
                        "referencia", f.get("referencia"), "metodo", rotuloMetodo(f.get("metodo")),
                        "estado", estado(f), "estado_label", "pago".equals(estado(f)) ? "Pago" : "Em confirmação")).toList()));
        }
        return m("sucesso", true, "alunos", lista);
    }

    private Object pagamentoColetivo(Pedido p) {
        List<Map<String, Object>> ativos = meusAlunos(p).stream().filter(a -> "ativo".equals(a.get("estado"))).toList();
        List<Map<String, Object>> ms = new ArrayList<>();
        for (Map<String, Object> a : ativos)
            for (Map<String, Object> f : mensalidadesDe(a))
                if (POR_PAGAR.contains(estado(f))) ms.add(m("id", f.get("id"), "aluno_id", a.get("id"), "referencia_periodo", f.get("referencia_periodo"),
                    "valor", valorTxt(f), "data_vencimento", f.get("data_vencimento"), "estado", estado(f), "aluno_nome", a.get("nome")));
        return m("sucesso", true, "mensalidades", ms,
            "filhos_ativos", ativos.stream().map(a -> m("id", a.get("id"), "nome", a.get("nome"))).toList(),
            "filhos_meses", ativos.stream().map(a -> m("id", a.get("id"), "nome", a.get("nome"), "valor_mensal", dbl(a.get("valor_mensal")),
                "meses", mesesPagaveis(a))).toList(),
            "max_meses", maxMeses, "dados_bancarios", dadosBancarios);
    }

    private Object infoAdiantado(Pedido p) {
        Map<String, Object> a = meuAluno(p, p.id(0));
        List<Map<String, Object>> meses = mesesPagaveis(a);
        Object inicio = meses.stream().filter(x -> Boolean.TRUE.equals(x.get("pagavel"))).map(x -> x.get("inicio")).findFirst().orElse(null);
        return m("sucesso", true, "aluno", m("id", a.get("id"), "nome", a.get("nome")), "valor_mensal", dbl(a.get("valor_mensal")),
            "max_meses", maxMeses, "inicio_periodo", inicio, "meses", meses, "acesso", acesso(a), "dados_bancarios", dadosBancarios);
    }

    /** POST pagamentos/{id}/comprovativo: a mensalidade passa a em_confirmacao. */
    private Object comprovativo(Pedido p) {
        Map<String, Object> f = porId(mensalidades, p.id(0), 404, "Mensalidade não encontrada.");
        meuAluno(p, num(f.get("aluno_id")));
        if (!POR_PAGAR.contains(estado(f))) throw new Erro(422, "Esta mensalidade não está por pagar (estado: " + estado(f) + ").");
        Multipart mp = p.multipart();
        String valorPago = blankNull(mp.campo("valor_pago")), trajeto = blankNull(mp.campo("tipo_trajeto"));
        if (valorPago != null && !valorPago.replace(",", ".").matches("\\d+(\\.\\d+)?")) throw new Erro(422, "Valor pago inválido.");
        marcarEmConfirmacao(f, guardarUpload(p, mp, "mensalidade", List.of(num(f.get("id")))));
        if (valorPago != null) f.put("valor_pago", Double.parseDouble(valorPago.replace(",", ".")));
        if (trajeto != null) f.put("tipo_trajeto", trajeto);
        return m("sucesso", true, "mensagem", "Comprovativo de " + rotulo(f) + " enviado. A confirmação é feita em até 72 horas úteis.",
            "pagamento_id", f.get("pagamento_id"));
    }

    /** POST portal/pagamento-coletivo: um comprovativo para várias mensalidades. */
    private Object enviarColetivo(Pedido p) {
        exigir(p, "encarregado");
        Multipart mp = p.multipart();
        List<Map<String, Object>> fs = new ArrayList<>();
        for (String s : mp.lista("mensalidade_ids")) {
            Map<String, Object> f = porId(mensalidades, inteiro(s), 422, "Mensalidade " + s + " desconhecida.");
            if (num(aluno(num(f.get("aluno_id"))).get("encarregado_id")) != p.uid()) throw new Erro(422, "Mensalidade " + s + " desconhecida.");
            if (!POR_PAGAR.contains(estado(f))) throw new Erro(422, "A mensalidade de " + rotulo(f) + " não está por pagar.");
            if (!fs.contains(f)) fs.add(f);
        }
        if (fs.isEmpty()) throw new Erro(422, "Selecione pelo menos uma mensalidade.");
        Map<String, Object> up = guardarUpload(p, mp, "coletivo", fs.stream().map(f -> num(f.get("id"))).toList());
        fs.forEach(f -> marcarEmConfirmacao(f, up));
        return m("sucesso", true, "mensagem", fs.size() + " mensalidade(s) enviadas com um comprovativo. Aguarde a confirmação.");
    }

    /** POST meus-alunos/{id}/pagar-adiantado: os meses escolhidos ficam em_confirmacao (criados se preciso). */
    private Object pagarAdiantado(Pedido p) {
        Map<String, Object> a = meuAluno(p, p.id(0));
        if (!"ativo".equals(a.get("estado"))) throw new Erro(422, "O aluno ainda não foi validado; não é possível pagar adiantado.");
        Multipart mp = p.multipart();
        List<Map<String, Object>> pagaveis = mesesPagaveis(a).stream().filter(x -> Boolean.TRUE.equals(x.get("pagavel"))).toList();
        List<String> meses = mp.lista("meses");
        if (meses.isEmpty() && inteiro(mp.campo("quantidade_meses")) != null)
            meses = pagaveis.stream().limit(inteiro(mp.campo("quantidade_meses"))).map(x -> str(x.get("referencia"))).toList();
        meses = meses.stream().distinct().sorted().toList();
        if (meses.isEmpty()) throw new Erro(422, "Selecione pelo menos um mês.");
        if (meses.size() > maxMeses) throw new Erro(422, "O máximo é " + maxMeses + " meses por envio.");
        for (int i = 0; i < meses.size(); i++)
            if (i >= pagaveis.size() || !meses.get(i).equals(pagaveis.get(i).get("referencia")))
                throw new Erro(422, "Os meses são pagos por ordem: comece por " + (pagaveis.isEmpty() ? "—" : pagaveis.get(Math.min(i, pagaveis.size() - 1)).get("rotulo")) + ".");
        List<Map<String, Object>> fs = new ArrayList<>();
        for (String ref : meses) fs.add(Objects.requireNonNullElseGet(mensalidadeDe(a, YearMonth.parse(ref)), () -> novaMensalidade(a, YearMonth.parse(ref))));
        Map<String, Object> up = guardarUpload(p, mp, "adiantado", fs.stream().map(f -> num(f.get("id"))).toList());
        fs.forEach(f -> marcarEmConfirmacao(f, up));
        return m("sucesso", true, "mensagem", "Pagamento de " + fs.size() + " mês(es) enviado. Aguarde a confirmação.");
    }

    /** POST portal/pagamento-coletivo/gerar-adiantado: cria mensalidades pendentes para os meses pedidos. */
    private Object gerarAdiantado(Pedido p) {
        Map<String, Object> b = p.json;
        Integer alunoId = inteiro(b.get("aluno_id"));
        if (alunoId == null) throw new Erro(422, "Indique o aluno.");
        Map<String, Object> a = meuAluno(p, alunoId);
        if (!"ativo".equals(a.get("estado"))) throw new Erro(422, "O aluno ainda não foi validado.");
        // A grelha da app obriga a escolher primeiro os meses que já estão em aberto: esses ficam como estão.
        List<Map<String, Object>> pagaveis = mesesPagaveis(a).stream().filter(x -> Boolean.TRUE.equals(x.get("pagavel"))).toList();
        List<Map<String, Object>> livres = pagaveis.stream().filter(x -> x.get("mensalidade_id") == null).toList();
        List<String> meses = new ArrayList<>();
        if (b.get("meses") instanceof List<?> l) l.forEach(x -> meses.add(str(x).trim()));
        else if (inteiro(b.get("quantidade_meses")) != null)
            livres.stream().limit(inteiro(b.get("quantidade_meses"))).forEach(x -> meses.add(str(x.get("referencia"))));
        if (meses.isEmpty()) throw new Erro(422, "Escolha pelo menos um mês.");
        if (meses.size() > maxMeses) throw new Erro(422, "O máximo é " + maxMeses + " meses.");
        Set<String> refsLivres = livres.stream().map(x -> str(x.get("referencia"))).collect(Collectors.toSet());
        for (String ref : meses) if (pagaveis.stream().noneMatch(x -> ref.equals(x.get("referencia"))))
            throw new Erro(422, "O mês " + ref + " não pode ser gerado (já está pago ou está fora do período).");
        List<String> novos = meses.stream().distinct().sorted().filter(refsLivres::contains).toList();
        novos.forEach(ref -> novaMensalidade(a, YearMonth.parse(ref)));
        return m("sucesso", true, "mensagem", novos.size() + " mensalidade(s) gerada(s) para " + a.get("nome") + ". Já aparecem no pagamento coletivo.");
    }

    private Map<String, Object> guardarUpload(Pedido p, Multipart mp, String destino, List<Integer> ids) {
        Multipart.Ficheiro fich = mp.ficheiros.get("comprovativo");
        if (fich == null || fich.bytes().length == 0) throw new Erro(422, "Anexe o comprovativo de pagamento (imagem ou PDF).");
        String metodo = mp.campo("metodo");
        Map<String, Object> up = m("id", proximoId(uploads), "usuario_id", p.uid(), "destino", destino, "mensalidade_ids", ids,
            "nome_ficheiro", fich.nome(), "tipo_conteudo", fich.tipo(), "tamanho", fich.bytes().length, "bytes", fich.bytes(),
            "metodo", metodo == null ? "transferencia" : metodo,
            "referencia", mp.campo("referencia_transacao"),
            "valor_pago", mp.campo("valor_pago"), "criado_em", agora());
        uploads.add(up);
        return up;
    }

    private void marcarEmConfirmacao(Map<String, Object> f, Map<String, Object> up) {
        f.put("estado", "em_confirmacao"); f.put("submetido_em", up.get("criado_em")); f.put("pagamento_id", up.get("id"));
        f.put("metodo", up.get("metodo")); f.put("referencia", blankNull(up.get("referencia")));
    }

    private Map<String, Object> novaMensalidade(Map<String, Object> a, YearMonth ym) {
        Map<String, Object> f = m("id", proximoId(mensalidades), "aluno_id", a.get("id"), "referencia_periodo", ym.toString(),
            "valor", dbl(a.get("valor_mensal")), "data_vencimento", fim(ym).toString(), "estado", "pendente", "data_pagamento", null,
            "tipo_trajeto", a.get("tipo_viagem"));
        mensalidades.add(f);
        return f;
    }

    /** Grelha de meses: dívidas anteriores + ciclo em curso + os meses seguintes (até max_meses). */
    private List<Map<String, Object>> mesesPagaveis(Map<String, Object> a) {
        YearMonth c = ciclo(), de = c, ate = c.plusMonths(maxMeses - 1);
        for (Map<String, Object> f : mensalidadesDe(a)) {
            YearMonth ym = YearMonth.parse(str(f.get("referencia_periodo")));
            if (POR_PAGAR.contains(estado(f)) && ym.isBefore(de)) de = ym;
            if (ym.isAfter(ate)) ate = ym;
        }
        List<Map<String, Object>> r = new ArrayList<>();
        for (YearMonth ym = de; !ym.isAfter(ate); ym = ym.plusMonths(1)) {
            Map<String, Object> f = mensalidadeDe(a, ym);
            String e = f == null ? (ym.isBefore(c) ? "indisponivel" : null) : estado(f);
            boolean pagavel = e == null || POR_PAGAR.contains(e);
            String rotulo = pagavel ? ("atrasado".equals(e) || ym.isBefore(c) ? "em_atraso" : ym.equals(c) ? "em_curso" : "adiantado") : e;
            r.add(m("referencia", ym.toString(), "rotulo", rotulo(ym), "inicio", inicio(ym).toString(), "fim", fim(ym).toString(),
                "estado", rotulo, "pagavel", pagavel, "mensalidade_id", f == null ? null : f.get("id"),
                "valor", f == null ? dbl(a.get("valor_mensal")) : dbl(f.get("valor")),
                "tipo_trajeto", f == null ? a.get("tipo_viagem") : f.get("tipo_trajeto")));
        }
        return r;
    }

    /** Meses pagos seguidos a partir do ciclo em curso. */
    private Map<String, Object> acesso(Map<String, Object> a) {
        int n = 0;
        for (YearMonth ym = ciclo(); mensalidadeDe(a, ym) != null && "pago".equals(estado(mensalidadeDe(a, ym))); ym = ym.plusMonths(1)) n++;
        if (n == 0) return m("tem_acesso", false, "data_limite", null, "dias_restantes", null, "meses_pagos_adiante", 0);
        LocalDate limite = fim(ciclo().plusMonths(n - 1));
        return m("tem_acesso", true, "data_limite", limite.toString(), "dias_restantes", ChronoUnit.DAYS.between(hoje(), limite),
            "meses_pagos_adiante", n);
    }

    // ── Motorista ────────────────────────────────────────────────────────────
    private List<Map<String, Object>> rotasDe(Pedido p) {
        exigir(p, "motorista");
        return rotas.stream().filter(r -> num(r.get("motorista_id")) == p.uid()).toList();
    }

    private Map<String, Object> minhaRota(Pedido p, int id) { return porId(rotasDe(p), id, 404, "Rota não encontrada."); }
    private List<Map<String, Object>> alunosDaRota(int rotaId) { return alunos.stream().filter(a -> Objects.equals(inteiro(a.get("rota_id")), rotaId)).toList(); }

    private Object manifesto(Pedido p) {
        int rotaId = num(minhaRota(p, p.id(0)).get("id"));
        return m("sucesso", true, "alunos", alunosDaRota(rotaId).stream().map(a -> m("id", a.get("id"), "nome", a.get("nome"),
            "foto_aluno_path", a.get("foto_aluno_path"), "condicao_especial", a.get("condicao_especial"),
            "ponto_recolha", nomeDe(pontos, a.get("ponto_recolha_id")))).toList());
    }

    private Object pacoteOffline(Pedido p) {
        Map<String, Object> rota = minhaRota(p, p.id(0));
        List<Map<String, Object>> lista = new ArrayList<>();
        for (Map<String, Object> a : alunosDaRota(num(rota.get("id")))) {
            Map<String, Object> passe = mapa(a.get("passe"));
            List<String> hashes = passe != null && "ativo".equals(passe.get("estado")) ? List.of(sha256(str(passe.get("codigo_token")))) : List.of();
            lista.add(m("id", a.get("id"), "nome", a.get("nome"), "condicao_especial", a.get("condicao_especial"),
                "turma_turno", a.get("turma_turno"), "turno", a.get("turno"), "escola_nome", nomeDe(escolas, a.get("escola_id")),
                "rota_id", rota.get("id"), "rota_nome", rota.get("nome"), "ponto_recolha_id", a.get("ponto_recolha_id"),
                "ponto_recolha_nome", nomeDe(pontos, a.get("ponto_recolha_id")), "prorrogado_ate", a.get("prorrogado_ate"),
                "ja_embarcou_hoje", jaEmbarcouHoje(a), "tipo_viagem", a.get("tipo_viagem"), "token_hashes", hashes,
                "mensalidades", mensalidadesDe(a).stream().map(f -> m("estado", estado(f), "referencia_periodo", f.get("referencia_periodo"),
                    "data_vencimento", f.get("data_vencimento"), "valor", valorTxt(f), "tipo_trajeto", f.get("tipo_trajeto"))).toList()));
        }
        return m("sucesso", true, "rota_id", rota.get("id"), "gerado_em", agora(), "data_referencia", hoje().toString(),
            "ciclo_atual", ciclo().toString(), "dia_inicio_ciclo", diaInicio, "alunos", lista);
    }

    private Object posicao(Pedido p) {
        Map<String, Object> rota = minhaRota(p, p.id(0)), b = p.json;
        Object lat = b.get("latitude"), lng = b.get("longitude");
        if (!(lat instanceof Number) || !(lng instanceof Number)) throw new Erro(422, "Indique a latitude e a longitude.");
        posicoes.add(m("rota_id", rota.get("id"), "motorista_id", p.uid(), "latitude", dbl(lat), "longitude", dbl(lng),
            "em_viagem", !Boolean.FALSE.equals(b.get("em_viagem")), "atualizado_em", agora()));
        return m("sucesso", true, "mensagem", "Posição registada.");
    }

    private Map<String, Object> ultimaPosicao(int rotaId) {
        for (int i = posicoes.size() - 1; i >= 0; i--) if (num(posicoes.get(i).get("rota_id")) == rotaId) return posicoes.get(i);
        return null;
    }

    private Object historicoMotorista(Pedido p) {
        Set<Integer> minhas = rotasDe(p).stream().map(r -> num(r.get("id"))).collect(Collectors.toSet());
        return m("sucesso", true, "historico", embarques.stream()
            .filter(e -> (e.get("motorista_id") != null && num(e.get("motorista_id")) == p.uid()) || (e.get("rota_id") != null && minhas.contains(num(e.get("rota_id")))))
            .sorted(porDataHora().reversed()).map(e -> {
                Map<String, Object> a = aluno(num(e.get("aluno_id")));
                return m("id", e.get("id"), "aluno_id", e.get("aluno_id"), "rota_id", e.get("rota_id"), "tipo", e.get("tipo"),
                    "resultado", e.get("resultado"), "motivo_negado", e.get("motivo_negado"), "data_hora", e.get("data_hora"),
                    "aluno_nome", a.get("nome"), "rota_nome", nomeDe(rotas, e.get("rota_id")), "ponto_recolha_nome", nomeDe(pontos, a.get("ponto_recolha_id")));
            }).toList());
    }

    private Object validarQr(Pedido p) {
        exigir(p, "motorista");
        String token = normalizarToken(str(p.json.get("codigo_token")));
        if (token.isEmpty()) throw new Erro(422, "Código QR vazio.");
        Map<String, Object> a = alunos.stream().filter(x -> mapa(x.get("passe")) != null && token.equals(mapa(x.get("passe")).get("codigo_token")))
            .findFirst().orElseThrow(() -> new Erro(404, "QR Code inválido: passe desconhecido."));
        String estadoPasse = str(mapa(a.get("passe")).get("estado"));
        if (!"ativo".equals(estadoPasse)) return m("sucesso", true, "valido", false, "mensagem", "Passe " + estadoPasse + ": não é válido para transporte.");
        if (!"ativo".equals(a.get("estado"))) return m("sucesso", true, "valido", false, "mensagem", "O aluno ainda não foi validado pela administração.");
        Sit s = situacao(a);
        Map<String, Object> ultimo = ultimoRegistoHoje(a);
        String[] rs = ROTULOS_SITUACAO.getOrDefault(s.estado, new String[]{s.estado, "secondary"});
        boolean daMinhaRota = a.get("rota_id") != null && rotasDe(p).stream().anyMatch(r -> num(r.get("id")) == num(a.get("rota_id")));
        return m("sucesso", true, "valido", true, "mensagem", "Passe válido.",
            "aluno", m("id", a.get("id"), "nome", a.get("nome"), "foto_aluno_path", a.get("foto_aluno_path"),
                "condicao_especial", a.get("condicao_especial"), "rota_id", a.get("rota_id"), "escola_nome", nomeDe(escolas, a.get("escola_id")),
                "turma_turno", a.get("turma_turno"), "turno", a.get("turno"), "rota_nome", nomeDe(rotas, a.get("rota_id")),
                "ponto_recolha_nome", nomeDe(pontos, a.get("ponto_recolha_id"))),
            "ja_embarcou_hoje", jaEmbarcouHoje(a),
            "sugestao_tipo", ultimo != null && "embarque".equals(ultimo.get("tipo")) ? "desembarque" : "embarque",
            "situacao_financeira", s.estado, "pode_embarcar", s.pode, "valor_em_atraso", s.valor, "aviso_financeiro", s.aviso,
            "situacao_financeira_rotulo", rs[0], "situacao_financeira_cor", rs[1],
            "tipo_viagem", a.get("tipo_viagem"), "tipo_viagem_rotulo", rotuloTrajeto(str(a.get("tipo_viagem"))),
            "tipo_trajeto_rotulo", rotuloTrajeto(s.tipo), "cobre_embarque", coberto(s.tipo, "embarque"),
            "cobre_desembarque", coberto(s.tipo, "desembarque"), "ponto_recolha_diferente", !daMinhaRota);
    }

    private Object registarEmbarque(Pedido p, String tipo) {
        exigir(p, "motorista");
        Map<String, Object> b = p.json;
        Integer alunoId = inteiro(b.get("aluno_id"));
        if (alunoId == null) throw new Erro(422, "Indique o aluno.");
        Map<String, Object> a = aluno(alunoId);
        Integer rotaId = inteiro(b.get("rota_id")) != null ? inteiro(b.get("rota_id")) : inteiro(a.get("rota_id"));
        if (rotaId != null && nomeDe(rotas, rotaId) == null) throw new Erro(404, "Rota não encontrada.");
        Sit s = situacao(a);
        String motivo = null, motivoForcar = blankNull(b.get("motivo_forcar"));
        List<String> avisos = new ArrayList<>();
        if (!"ativo".equals(a.get("estado"))) motivo = "O aluno ainda não foi validado pela administração.";
        else if ("embarque".equals(tipo) && !s.pode) {
            if (Boolean.TRUE.equals(b.get("forcar_mesmo_em_atraso"))) avisos.add("Embarque autorizado pelo motorista apesar da situação financeira"
                + (motivoForcar == null ? "." : ": " + motivoForcar + "."));
            else motivo = s.aviso;
        }
        if (motivo == null && !coberto(s.tipo, tipo)) {
            if (Boolean.TRUE.equals(b.get("forcar_mesmo_fora_do_direito"))) avisos.add("Registado fora do direito de trajeto (" + rotuloTrajeto(s.tipo) + ").");
            else motivo = "Mensalidade cobre apenas \"" + rotuloTrajeto(s.tipo) + "\" — sem direito a " + rotuloTrajeto("desembarque".equals(tipo) ? "volta" : "ida") + ".";
        }
        Map<String, Object> ultimo = ultimoRegistoHoje(a);
        if (motivo == null && ultimo != null && tipo.equals(ultimo.get("tipo")))
            avisos.add("Atenção: o último registo de hoje já era um " + tipo + " (" + str(ultimo.get("data_hora")).substring(11, 16) + ").");
        String quando = dataHoraOuAgora(b.get("ocorrido_em"));
        Map<String, Object> r = m("id", proximoId(embarques), "aluno_id", alunoId, "rota_id", rotaId, "tipo", tipo,
            "resultado", motivo == null ? "permitido" : "negado", "motivo_negado", motivo, "data_hora", quando, "motorista_id", p.uid(),
            "latitude", b.get("latitude"), "longitude", b.get("longitude"), "motivo_forcar", motivoForcar);
        embarques.add(r);
        String verbo = "embarque".equals(tipo) ? "Embarque" : "Desembarque";
        return m("sucesso", true, "resultado", r.get("resultado"), "tipo", tipo, "motivo_negado", motivo,
            "aviso", avisos.isEmpty() ? null : String.join(" ", avisos), "embarque_id", r.get("id"),
            "mensagem", verbo + (motivo == null ? " de " + a.get("nome") + " registado." : " de " + a.get("nome") + " negado."));
    }

    /** Registos permitidos de hoje deste aluno, por ordem de data/hora. */
    private List<Map<String, Object>> registosHoje(Map<String, Object> a) {
        return embarques.stream().filter(e -> num(e.get("aluno_id")) == num(a.get("id")) && "permitido".equals(e.get("resultado"))
            && str(e.get("data_hora")).startsWith(hoje().toString())).sorted(porDataHora()).toList();
    }
    private Map<String, Object> ultimoRegistoHoje(Map<String, Object> a) { List<Map<String, Object>> l = registosHoje(a); return l.isEmpty() ? null : l.get(l.size() - 1); }
    private boolean jaEmbarcouHoje(Map<String, Object> a) { return registosHoje(a).stream().anyMatch(e -> "embarque".equals(e.get("tipo"))); }

    // ── Comum ────────────────────────────────────────────────────────────────
    private Object ocorrencia(Pedido p) {
        Map<String, Object> b = p.json;
        String tipo = str(b.get("tipo")).trim();
        if (tipo.isEmpty()) throw new Erro(422, "Indique o tipo de ocorrência.");
        Integer rotaId = inteiro(b.get("rota_id")), alunoId = inteiro(b.get("aluno_id"));
        if (rotaId == null && "motorista".equals(p.usuario.get("perfil")) && !rotasDe(p).isEmpty()) rotaId = num(rotasDe(p).get(0).get("id"));
        if (rotaId != null && nomeDe(rotas, rotaId) == null) throw new Erro(422, "Rota desconhecida.");
        Map<String, Object> a = alunoId == null ? null : porId(alunos, alunoId, 422, "Aluno desconhecido.");
        String quando = dataHoraOuAgora(b.get("ocorrido_em"));
        Map<String, Object> o = m("id", proximoId(ocorrencias), "usuario_id", p.uid(), "tipo", tipo, "rota_id", rotaId, "aluno_id", alunoId,
            "descricao", blankNull(b.get("descricao")), "ocorrido_em", quando, "registado_em", agora());
        ocorrencias.add(o);
        if (a != null) notificacoes.add(m("id", proximoId(notificacoes), "usuario_id", a.get("encarregado_id"), "tipo", "ocorrencia",
            "titulo", "Ocorrência no transporte", "mensagem", "Foi registada uma ocorrência (" + tipo.replace('_', ' ') + ") envolvendo "
                + a.get("nome") + (o.get("descricao") == null ? "." : ": " + o.get("descricao")), "lida", 0, "criado_em", agora()));
        return new Resposta(201, m("sucesso", true, "mensagem", "Ocorrência registada.", "ocorrencia_id", o.get("id")));
    }

    private Object notificacoes(Pedido p) {
        List<Map<String, Object>> minhas = notificacoes.stream().filter(n -> num(n.get("usuario_id")) == p.uid())
            .sorted(Comparator.comparing((Map<String, Object> n) -> str(n.get("criado_em"))).reversed()).toList();
        return m("sucesso", true, "nao_lidas", minhas.stream().filter(n -> num(n.get("lida")) == 0).count(),
            "notificacoes", minhas.stream().map(n -> m("id", n.get("id"), "tipo", n.get("tipo"), "titulo", n.get("titulo"),
                "mensagem", n.get("mensagem"), "lida", num(n.get("lida")), "criado_em", n.get("criado_em"))).toList());
    }

    private Object marcarLida(Pedido p) {
        Map<String, Object> n = porId(notificacoes.stream().filter(x -> num(x.get("usuario_id")) == p.uid()).toList(), p.id(0), 404, "Notificação não encontrada.");
        n.put("lida", 1);
        return m("sucesso", true, "mensagem", "Notificação marcada como lida.");
    }

    private Object dispositivo(Pedido p) {
        String token = str(p.json.get("token_fcm")).trim();
        if (token.isEmpty()) throw new Erro(422, "Indique o token do dispositivo.");
        dispositivos.removeIf(d -> token.equals(d.get("token_fcm")));
        dispositivos.add(m("usuario_id", p.uid(), "token_fcm", token, "plataforma",
            Objects.requireNonNullElse(blankNull(p.json.get("plataforma")), "android"), "registado_em", agora()));
        return m("sucesso", true, "mensagem", "Dispositivo registado.");
    }

    // ── Regras financeiras (as mesmas de ValidacaoOffline na app) ────────────
    private record Sit(String estado, boolean pode, String tipo, String valor, String aviso) {}

    private Sit situacao(Map<String, Object> a) {
        String hoje = hoje().toString(), ciclo = ciclo().toString(), prorr = str(a.get("prorrogado_ate"));
        boolean prorrogado = !prorr.isBlank() && prorr.compareTo(hoje) >= 0;
        List<Map<String, Object>> ms = new ArrayList<>();
        for (Map<String, Object> f : mensalidadesDe(a)) {
            Map<String, Object> c = new HashMap<>(f);
            if ("pendente".equals(f.get("estado")) && (str(f.get("referencia_periodo")).compareTo(ciclo) <= 0 || str(f.get("data_vencimento")).compareTo(hoje) < 0))
                c.put("estado", "atrasado");
            ms.add(c);
        }
        Comparator<Map<String, Object>> porVenc = Comparator.comparing(f -> str(f.get("data_vencimento")));
        Optional<Map<String, Object>> doCiclo = ms.stream().filter(f -> "pago".equals(f.get("estado")) && str(f.get("referencia_periodo")).compareTo(ciclo) >= 0).max(porRef());
        if (doCiclo.isPresent()) return sit("em_dia", true, doCiclo.get());
        Map<String, Object> aAtrasar = ms.stream().filter(f -> "atrasado".equals(f.get("estado"))
            || (Set.of("pendente", "em_confirmacao").contains(f.get("estado")) && str(f.get("data_vencimento")).compareTo(hoje) < 0)).min(porVenc).orElse(null);
        Map<String, Object> emConf = aAtrasar != null && "em_confirmacao".equals(aAtrasar.get("estado")) ? aAtrasar
            : ms.stream().filter(f -> "em_confirmacao".equals(f.get("estado"))).min(porVenc).orElse(null);
        Map<String, Object> ultimaPaga = ms.stream().filter(f -> "pago".equals(f.get("estado"))).max(porRef()).orElse(null);
        if (aAtrasar != null) return sit("em_confirmacao".equals(aAtrasar.get("estado")) ? "em_confirmacao" : "atrasado", prorrogado, aAtrasar);
        if (emConf != null) return sit("em_confirmacao", prorrogado, emConf);
        if (ultimaPaga != null) return sit("periodo_expirado", prorrogado, ultimaPaga);
        return sit("sem_mensalidade", prorrogado, null);
    }

    private Sit sit(String estado, boolean pode, Map<String, Object> f) {
        String tipo = f == null || str(f.get("tipo_trajeto")).isBlank() ? "ida_volta" : str(f.get("tipo_trajeto"));
        String ref = f == null ? "" : " (" + f.get("referencia_periodo") + ")";
        String aviso = pode ? null : switch (estado) {
            case "periodo_expirado" -> "ATENÇÃO: a última mensalidade paga" + ref + " já terminou; a do mês atual não está paga.";
            case "em_confirmacao" -> "ATENÇÃO: pagamento" + ref + " submetido, a aguardar confirmação da administração.";
            case "sem_mensalidade" -> "ATENÇÃO: o aluno não tem nenhuma mensalidade paga.";
            default -> "ATENÇÃO: mensalidade em atraso" + ref + ".";
        };
        return new Sit(estado, pode, tipo, Set.of("periodo_expirado", "em_dia").contains(estado) || f == null ? null : valorTxt(f), aviso);
    }

    private static final Map<String, String[]> ROTULOS_SITUACAO = Map.of("em_dia", new String[]{"Mensalidade em dia", "success"},
        "atrasado", new String[]{"Mensalidade em atraso", "danger"}, "pendente", new String[]{"Pagamento pendente", "warning"},
        "em_confirmacao", new String[]{"Pagamento por confirmar", "danger"}, "periodo_expirado", new String[]{"Período pago terminou", "danger"},
        "sem_mensalidade", new String[]{"Sem mensalidade paga", "danger"});

    private static String rotuloTrajeto(String t) { return "ida".equals(t) ? "Só Ida" : "volta".equals(t) ? "Só Volta" : "Ida e Volta"; }

    /** Uma mensalidade sem tipo de trajeto, ou ida_volta, cobre os dois sentidos. */
    private static boolean coberto(String trajeto, String tipoEmbarque) {
        return trajeto == null || trajeto.isEmpty() || "ida_volta".equals(trajeto) || trajeto.equals("desembarque".equals(tipoEmbarque) ? "volta" : "ida");
    }

    /** Como ValidacaoOffline.normalizarToken: o último segmento do caminho, antes de ? ou #. */
    static String normalizarToken(String lido) {
        String t = lido.trim().replaceAll("[?#].*$", "").replaceAll("/+$", "");
        return t.substring(t.lastIndexOf('/') + 1).trim();
    }

    // ── Mensalidades e datas ─────────────────────────────────────────────────
    private List<Map<String, Object>> mensalidadesDe(Map<String, Object> a) {
        return mensalidades.stream().filter(f -> num(f.get("aluno_id")) == num(a.get("id"))).sorted(porRef()).toList();
    }

    private Map<String, Object> mensalidadeDe(Map<String, Object> a, YearMonth ym) {
        return mensalidadesDe(a).stream().filter(f -> ym.toString().equals(f.get("referencia_periodo")) && !"cancelado".equals(f.get("estado")))
            .reduce((x, y) -> y).orElse(null);
    }

    /** Estado visto pela app: uma pendente cujo vencimento já passou é "atrasado". */
    private String estado(Map<String, Object> f) {
        String e = str(f.get("estado"));
        return "pendente".equals(e) && str(f.get("data_vencimento")).compareTo(hoje().toString()) < 0 ? "atrasado" : e;
    }

    private Map<String, Object> mensalidadeJson(Map<String, Object> f) {
        return m("id", f.get("id"), "aluno_id", f.get("aluno_id"), "referencia_periodo", f.get("referencia_periodo"), "valor", valorTxt(f),
            "data_vencimento", f.get("data_vencimento"), "estado", estado(f), "data_pagamento", f.get("data_pagamento"));
    }

    private static String cor(String estado) {
        return switch (estado) { case "pago" -> "verde"; case "atrasado" -> "vermelho"; case "pendente", "em_confirmacao" -> "laranja"; default -> "cinza"; };
    }

    private static String rotuloMetodo(Object m) {
        return m == null ? "—" : switch (str(m)) {
            case "transferencia" -> "Transferência"; case "multicaixa" -> "Multicaixa"; case "numerario" -> "Numerário"; default -> str(m);
        };
    }

    private Object valorMensalPadrao() { return alunos.stream().map(a -> a.get("valor_mensal")).filter(Objects::nonNull).findFirst().orElse(25000L); }

    private static LocalDate hoje() { return LocalDate.now(); }
    private static String agora() { return LocalDateTime.now().format(DH); }
    private static String dataHoraOuAgora(Object o) { try { return LocalDateTime.parse(str(o), DH).format(DH); } catch (Exception e) { return agora(); } }
    private YearMonth ciclo() { LocalDate h = hoje(); return YearMonth.from(h.getDayOfMonth() >= diaInicio ? h : h.minusMonths(1)); }
    private LocalDate inicio(YearMonth ym) { return ym.atDay(Math.min(diaInicio, ym.lengthOfMonth())); }
    private LocalDate fim(YearMonth ym) { return inicio(ym.plusMonths(1)).minusDays(1); }
    private static String rotulo(YearMonth ym) { return MESES[ym.getMonthValue() - 1] + " " + ym.getYear(); }
    private static String rotulo(Map<String, Object> f) { return rotulo(YearMonth.parse(str(f.get("referencia_periodo")))); }
    private static String valorTxt(Map<String, Object> f) { return String.format(Locale.ROOT, "%.2f", dbl(f.get("valor"))); }
    private static Comparator<Map<String, Object>> porRef() { return Comparator.comparing(f -> str(f.get("referencia_periodo"))); }
    private static Comparator<Map<String, Object>> porDataHora() {
        return Comparator.comparing((Map<String, Object> e) -> str(e.get("data_hora"))).thenComparing(e -> num(e.get("id")));
    }

    // ── QR ───────────────────────────────────────────────────────────────────
    /** SVG do QR (um quadrado por módulo), como data URI base64: a app usa-o como src de um <img>. */
    static String qrSvgDataUri(String texto) {
        try {
            BitMatrix bm = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 2));
            StringBuilder d = new StringBuilder();
            for (int y = 0; y < bm.getHeight(); y++)
                for (int x = 0; x < bm.getWidth(); x++) if (bm.get(x, y)) d.append('M').append(x).append(',').append(y).append("h1v1h-1z");
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + bm.getWidth() + " " + bm.getHeight()
                + "\" shape-rendering=\"crispEdges\"><rect width=\"100%\" height=\"100%\" fill=\"#fff\"/><path fill=\"#000\" d=\"" + d + "\"/></svg>";
            return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Falha a gerar o QR", e);
        }
    }

    static String sha256(String texto) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ── Utilitários de mapas ─────────────────────────────────────────────────
    /** Mapa ordenado a partir de pares chave, valor (aceita valores null). */
    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapa(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> lista(Map<String, Object> d, String k) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Object o : (List<Object>) d.getOrDefault(k, List.of())) r.add(new LinkedHashMap<>((Map<String, Object>) o));
        return r;
    }

    private static List<Map<String, Object>> copia(List<Map<String, Object>> l) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> x : l) {
            Map<String, Object> c = new LinkedHashMap<>(x);
            c.replaceAll((k, v) -> v instanceof byte[] b ? b.clone() : v instanceof List<?> li ? new ArrayList<>(li) : v);
            r.add(c);
        }
        return r;
    }

    private Map<String, Object> aluno(int id) { return porId(alunos, id, 404, "Aluno não encontrado."); }

    private static Map<String, Object> porId(List<Map<String, Object>> l, Integer id, int estado, String erro) {
        return l.stream().filter(x -> id != null && num(x.get("id")) == id).findFirst().orElseThrow(() -> new Erro(estado, erro));
    }

    private static String nomeDe(List<Map<String, Object>> l, Object id) {
        Integer i = inteiro(id);
        return i == null ? null : l.stream().filter(x -> num(x.get("id")) == i).map(x -> str(x.get("nome"))).findFirst().orElse(null);
    }

    private static int proximoId(List<Map<String, Object>> l) { return l.stream().mapToInt(x -> num(x.get("id"))).max().orElse(0) + 1; }
    private static int num(Object o) { return ((Number) o).intValue(); }
    private static double dbl(Object o) { return o == null ? 0 : ((Number) o).doubleValue(); }
    private static String str(Object o) { return o == null ? "" : o instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : o.toString(); }
    private static String blankNull(Object o) { return o == null || str(o).isBlank() ? null : str(o).trim(); }
    private static String primeiros10(Object o) { return o == null ? null : str(o).substring(0, Math.min(10, str(o).length())); }
    private static String digitos(String s) { String d = s.replaceAll("\\D", ""); return d.length() == 12 && d.startsWith("244") ? d.substring(3) : d; }

    private static Integer inteiro(Object o) {
        if (o instanceof Number n) return n.intValue();
        try { return o == null ? null : Integer.valueOf(o.toString().trim()); } catch (NumberFormatException e) { return null; }
    }
}
