/*
 * Exercises the poll worker against a local JDK HttpServer that answers /api.php with the code and
 * body each test sets and records every request. Each test stores the key and URL and asks for a
 * poll through the page's calls. It then waits for the unique work TRABAJO_AHORA and checks its
 * state, the stored cursor and key, the requests made and the notifications posted. ENQUEUED after
 * a run means a retry; FAILED means a permanent error.
 */
package mx.tortedex.cripto;

import static mx.tortedex.cripto.VigilantePlugin.TRABAJO_AHORA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SondeoWorkerTest {

    private Anfitrion android;
    private SharedPreferences prefs;
    private NotificationManager nm;
    private HttpServer servidor;
    private String url;
    /** Lo que contesta el servidor de la prueba, y lo que le piden ("consulta X-Key"). */
    private volatile int codigo = 200;
    private volatile String cuerpo = "{}";
    /**
     * A thread-safe list for the same reason.
     */
    private final List<String> pedidos = new CopyOnWriteArrayList<>();

    @Before
    public void arrancar() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build url.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/api.php", ex -> {
            pedidos.add(ex.getRequestURI().getQuery() + " " + ex.getRequestHeaders().getFirst("X-Key"));
            byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(codigo, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        servidor.start();
        url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
        android = new Anfitrion();
        prefs = android.app.getSharedPreferences(VigilantePlugin.PREFS, Context.MODE_PRIVATE);
        nm = (NotificationManager) android.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void parar() {
        servidor.stop(0);
    }

    /** Con la clave guardada, el servidor contesta así a un sondeo que pide la página. */
    private WorkInfo.State sondear(int codigo, String cuerpo) throws Exception {
        this.codigo = codigo;
        this.cuerpo = cuerpo;
        // The key and URL go straight into the preferences, skipping configurar. apply() updates
        // the in-memory preferences at once, so the worker sees them.
        prefs.edit().putString("clave", "k").putString("url", url).apply();
        android.llamar("revisarAhora", "{}");
        return android.esperar(TRABAJO_AHORA).getState();
    }

    @Test
    public void lasAlertasSeVuelvenNotificacionesQueAbrenLaApp() throws Exception {
        cuerpo = "{\"alertas\":[{\"title\":\"BTC\",\"body\":\"Subió\",\"at\":100},"
                + "{\"title\":\"ETH\",\"body\":\"Bajó\",\"at\":200}],\"now\":300}";
        android.llamar("configurar", "{\"clave\":\"k1\",\"url\":\"" + url + "\"}");
        assertEquals(WorkInfo.State.SUCCEEDED, android.esperar(TRABAJO_AHORA).getState());
        // La primera vez pide las últimas 6 h.
        String pedido = pedidos.get(0);
        // The query carries since and the device id, and the X-Key header carries the configured
        // key k1.
        assertTrue(pedido, pedido.matches("action=pendientes&since=\\d+&device=android-\\w+ k1"));
        // Keeps only the first number: action=pendientes&since=1000&device=android-x k1 becomes
        // 1000.
        long since = Long.parseLong(pedido.replaceAll("\\D*(\\d+)&.*", "$1"));
        // 21600 seconds back, with a minute of slack for the time the poll took.
        assertEquals(System.currentTimeMillis() / 1000 - 6 * 3600, since, 60);
        // The cursor becomes the server's now, 300, not the newest alert's at of 200.
        assertEquals(300, prefs.getLong("since", 0));
        assertTrue(android.llamar("estado", "{}").getJSONObject("data").getLong("ultimoSondeo") > 0);
        assertEquals(2, nm.getActiveNotifications().length);

        // A second poll returning the same two alerts still leaves exactly two notifications.
        assertEquals(WorkInfo.State.SUCCEEDED, sondear(200, cuerpo));
        StatusBarNotification[] activas = nm.getActiveNotifications();
        assertEquals(2, activas.length);
        String textos = "";
        for (StatusBarNotification n : activas) {
            assertEquals(SondeoWorker.CANAL, n.getNotification().getChannelId());
            textos += n.getNotification().extras.getString(Notification.EXTRA_TITLE) + ":"
                    + n.getNotification().extras.getString(Notification.EXTRA_TEXT) + " ";
        }
        assertTrue(textos, textos.contains("BTC:Subió ") && textos.contains("ETH:Bajó "));

        activas[0].getNotification().contentIntent.send();
        shadowOf(android.actividad.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(android.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laClaveIncorrectaSeBorraYAvisaUnaVez() throws Exception {
        // A 401 alone does not drop the key: with another error text the work retries and the key
        // stays.
        assertEquals(WorkInfo.State.ENQUEUED, sondear(401, "{\"error\":\"Token vencido\"}"));
        assertEquals("k", prefs.getString("clave", null));

        // The error text Clave incorrecta clears the key and ends the run as succeeded.
        assertEquals(WorkInfo.State.SUCCEEDED, sondear(401, "{\"error\":\"Clave incorrecta\"}"));
        assertNull(prefs.getString("clave", null));
        int hechos = pedidos.size();
        // With no key, the next poll makes no request, and the one notification left is the key
        // warning.
        android.llamar("revisarAhora", "{}");
        assertEquals(WorkInfo.State.SUCCEEDED, android.esperar(TRABAJO_AHORA).getState());
        assertEquals(hechos, pedidos.size());
        assertEquals(1, nm.getActiveNotifications().length);
        assertEquals(SondeoWorker.ID_AVISO_CLAVE, nm.getActiveNotifications()[0].getId());
    }

    @Test
    public void losErroresDelServidorReintentanOFallan() throws Exception {
        // 429 and 503 retry; 404 and a 200 whose body is not JSON fail without retry.
        assertEquals(WorkInfo.State.ENQUEUED, sondear(429, "{}"));
        assertEquals(WorkInfo.State.ENQUEUED, sondear(503, "{}"));
        assertEquals(WorkInfo.State.FAILED, sondear(404, "{}"));
        assertEquals(WorkInfo.State.FAILED, sondear(200, "<html>"));
        // Stopping the server makes the connection fail, which retries like 429 and 503.
        servidor.stop(0);
        assertEquals(WorkInfo.State.ENQUEUED, sondear(200, "{}"));
    }

    @Test
    public void sinNowElCursorSeQuedaDondeEstaba() throws Exception {
        // A cursor already stored is sent as is instead of the 6-hour fallback.
        prefs.edit().putLong("since", 12345).apply();
        assertEquals(WorkInfo.State.SUCCEEDED, sondear(200, "{\"alertas\":[]}"));
        assertTrue(pedidos.get(0), pedidos.get(0).contains("since=12345&"));
        assertEquals(12345, prefs.getLong("since", 0));
    }
}
