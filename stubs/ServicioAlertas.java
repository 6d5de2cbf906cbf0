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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServicioAlertas {

    public static void main(String[] args) throws IOException {
        String clave = args[1];
        Path alertas = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api.php", ex -> {
            if (!clave.equals(ex.getRequestHeaders().getFirst("X-Key"))) {
                responder(ex, 401, "{\"ok\":false,\"error\":\"Clave incorrecta\"}");
                return;
            }
            Matcher m = Pattern.compile("(^|&)since=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
            long since = m.find() ? Long.parseLong(m.group(2)) : 0;
            StringBuilder json = new StringBuilder();
            for (String linea : Files.readAllLines(alertas, StandardCharsets.UTF_8)) {
                String[] c = linea.split("\t", 3);
                if (c.length < 3 || Long.parseLong(c[0].trim()) <= since) continue;
                json.append(json.length() == 0 ? "" : ",").append("{\"title\":").append(texto(c[1]))
                        .append(",\"body\":").append(texto(c[2])).append(",\"at\":").append(c[0].trim()).append('}');
            }
            responder(ex, 200, "{\"alertas\":[" + json + "],\"now\":" + System.currentTimeMillis() / 1000 + "}");
        });
        server.start();
        System.out.println("Servicio de alertas en http://127.0.0.1:" + args[0] + "/api.php");
    }

    /** The text as a JSON string. */
    private static String texto(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t") + "\"";
    }

    private static void responder(HttpExchange ex, int codigo, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
