/*
 * Stand-in for the alerts service (api.php), which can't be had here: a small working replacement
 * of the one request that SondeoWorker makes, GET /api.php?action=pendientes&since=S&device=D.
 * A request whose X-Key is not CLAVE gets 401 "Clave incorrecta"; otherwise 200 with
 * {"alertas":[{"title","body","at"}...],"now":<Unix seconds>}, the alerts of ALERTS_FILE whose at
 * is after since. ALERTS_FILE holds one alert a line, at<TAB>title<TAB>body, and is read on each
 * request, so alerts can be added while it runs.
 *
 * Run (JDK only, listens on 127.0.0.1): java stubs/ServicioAlertas.java PORT CLAVE ALERTS_FILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServicioAlertas {

    public static void main(String[] args) throws IOException {
        int puerto = Integer.parseInt(args[0]);
        String clave = args[1];
        Path alertas = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/api.php", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            if (!clave.equals(ex.getRequestHeaders().getFirst("X-Key"))) {
                responder(ex, 401, "{\"ok\":false,\"error\":\"Clave incorrecta\"}");
            } else if (!"pendientes".equals(parametro(query, "action"))) {
                responder(ex, 404, "{\"ok\":false,\"error\":\"Acción desconocida\"}");
            } else {
                String s = parametro(query, "since");
                long since = s == null ? 0 : Long.parseLong(s);
                StringBuilder json = new StringBuilder("{\"alertas\":[");
                for (String linea : Files.readAllLines(alertas, StandardCharsets.UTF_8)) {
                    String[] c = linea.split("\t", 3);
                    if (c.length < 3 || Long.parseLong(c[0].trim()) <= since) continue;
                    if (json.charAt(json.length() - 1) == '}') json.append(',');
                    json.append("{\"title\":").append(texto(c[1])).append(",\"body\":").append(texto(c[2]))
                            .append(",\"at\":").append(c[0].trim()).append('}');
                }
                responder(ex, 200, json.append("],\"now\":").append(System.currentTimeMillis() / 1000).append('}').toString());
            }
        });
        server.start();
        System.out.println("Servicio de alertas en http://127.0.0.1:" + puerto + "/api.php");
    }

    private static String parametro(String query, String nombre) {
        if (query == null) return null;
        for (String par : query.split("&")) {
            String[] kv = par.split("=", 2);
            if (kv[0].equals(nombre)) return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    /** The text as a JSON string. */
    private static String texto(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static void responder(HttpExchange ex, int codigo, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
