// Substituto do servidor da API da aplicação (o servidor real não está disponível), escrito para
// correr a aplicação aqui. Leitor mínimo de multipart/form-data para os envios de comprovativos.
package ao.bofil.rotaescolar.stubs;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

/** Campos de texto e ficheiros de um corpo multipart/form-data. */
final class Multipart {
    record Ficheiro(String nome, String tipo, byte[] bytes) {}

    final Map<String, List<String>> campos = new LinkedHashMap<>();
    final Map<String, Ficheiro> ficheiros = new LinkedHashMap<>();

    private static final Pattern NOME = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\""),
        FICHEIRO = Pattern.compile("(?i)filename=\"([^\"]*)\""), TIPO = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$"),
        BOUNDARY = Pattern.compile("(?i)^multipart/form-data;.*boundary=\"?([^\";]+)\"?");

    /** Lê o corpo; o separador vem do parâmetro boundary do Content-Type. */
    static Multipart ler(String contentType, byte[] corpo) {
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType.trim());
        if (!b.find()) throw new IllegalArgumentException("Esperava multipart/form-data.");
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Multipart mp = new Multipart();
        for (int pos = indexOf(corpo, delim, 0), prox; pos >= 0; pos = prox) {
            int inicio = pos + delim.length + 2; // salta o separador e o CRLF
            if (inicio - 2 >= corpo.length || corpo[inicio - 2] == '-') break; // "--" final
            if ((prox = indexOf(corpo, delim, inicio)) < 0) break;
            int fim = Math.max(inicio, prox - 2), sep = indexOf(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicio);
            if (sep < 0 || sep > fim) continue;
            String cab = new String(corpo, inicio, sep - inicio, StandardCharsets.UTF_8);
            byte[] conteudo = Arrays.copyOfRange(corpo, Math.min(sep + 4, fim), fim);
            String nome = grupo(NOME, cab), ficheiro = grupo(FICHEIRO, cab);
            if (nome == null) continue;
            if (ficheiro == null) mp.campos.computeIfAbsent(nome, k -> new ArrayList<>()).add(new String(conteudo, StandardCharsets.UTF_8));
            else if (!ficheiro.isEmpty() || conteudo.length > 0) mp.ficheiros.put(nome, new Ficheiro(ficheiro, grupo(TIPO, cab), conteudo));
        }
        return mp;
    }

    /** Primeiro valor de um campo de texto ("nome" ou "nome[]"), ou null. */
    String campo(String nome) {
        List<String> v = campos.getOrDefault(nome, campos.getOrDefault(nome + "[]", List.of()));
        return v.isEmpty() ? null : v.get(0).trim();
    }

    /** Valores (sem espaços, não vazios) de um campo repetido, enviado como "nome[]" ou "nome". */
    List<String> lista(String nome) {
        List<String> r = new ArrayList<>();
        for (String chave : List.of(nome + "[]", nome))
            for (String v : campos.getOrDefault(chave, List.of())) if (!v.isBlank()) r.add(v.trim());
        return r;
    }

    private static String grupo(Pattern p, String texto) {
        Matcher m = p.matcher(texto);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] h, byte[] n, int de) {
        fora:
        for (int i = Math.max(0, de); i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue fora;
            return i;
        }
        return -1;
    }
}
