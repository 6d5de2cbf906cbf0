package mx.tortedex.cripto;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Trabajo periódico: pide las alertas pendientes de este equipo y las muestra como notificaciones. */
public class SondeoWorker extends Worker {

    /**
     * Channel id shared by every notification here and read back by VigilantePlugin.permiso.
     * Renaming it creates a separate channel, and the user's settings on the old one stop
     * applying.
     */
    static final String CANAL = "alertas";
    /** Aviso de que cambiaron la clave del servicio. */
    static final int ID_AVISO_CLAVE = 7001;

    public SondeoWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(VigilantePlugin.PREFS, Context.MODE_PRIVATE);
        // Stored by VigilantePlugin.configurar. It is null when the app was never configured,
        // after olvidar, or after the server rejected it.
        String clave  = prefs.getString("clave", null);
        String url    = prefs.getString("url", "https://cripto.example/");
        String device = prefs.getString("device", "");
        if (clave == null) return Result.success(); // sin clave no hay nada que hacer

        long since = prefs.getLong("since", 0);
        // Timestamps here are Unix seconds, so the first poll asks for the last 21600 s.
        if (since == 0) since = System.currentTimeMillis() / 1000 - 6 * 3600; // primera vez: últimas 6 h

        HttpURLConnection con = null;
        try {
            // The stored url is concatenated as is, so it must end with a slash.
            URL u = new URL(url + "api.php?action=pendientes&since=" + since
                    + "&device=" + URLEncoder.encode(device, "UTF-8"));
            con = (HttpURLConnection) u.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestProperty("X-Key", clave);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "CriptoApp/" + BuildConfig.VERSION_NAME + " sondeo");

            int code = con.getResponseCode();
            if (code == 401) {
                // Solo tiramos la clave si el servidor dice que es incorrecta; otro rechazo puede arreglarse solo.
                String cuerpo = leer(con.getErrorStream());
                if (cuerpo.contains("Clave incorrecta")) {
                    prefs.edit().remove("clave").apply();
                    // Una vez: sin clave, los siguientes sondeos ya no consultan al servidor.
                    notificar(ctx, "La clave de Cripto Alertas cambió",
                            "Abre la app y escribe la clave nueva para seguir recibiendo alertas.", ID_AVISO_CLAVE);
                    return Result.success(); // no tiene caso reintentar lo mismo
                }
                return Result.retry(); // otro rechazo: puede arreglarse solo
            }
            // 429 (pegó muy seguido) y los 5xx del servidor no son falla del equipo: se reintenta más tarde.
            if (code == 429 || code >= 500) return Result.retry();
            // Any other status, such as a redirect or another 4xx, fails this run without
            // retrying.
            if (code != 200) return Result.failure();

            // Malformed JSON lands in the generic catch and fails, while network errors retry.
            JSONObject resp = new JSONObject(leer(con.getInputStream()));
            JSONArray alertas = resp.optJSONArray("alertas");
            // Without "now" the cursor stays put, so the next poll asks for the same window again.
            long ahora = resp.optLong("now", since);
            if (alertas != null) {
                for (int i = 0; i < alertas.length(); i++) {
                    JSONObject a = alertas.getJSONObject(i);
                    String titulo = a.optString("title", "Cripto Alertas");
                    String cuerpo = a.optString("body", "");
                    // ID estable por alerta (fecha+título): si el servidor la reenvía, no se duplica.
                    long at = a.optLong("at", ahora);
                    // Example: at 100 and a title hash of 5 give 3105. The mask clears the sign
                    // bit, so the id stays non-negative even when at*31 overflows int.
                    int idNotif = (int) ((at * 31L + titulo.hashCode()) & 0x7FFFFFFFL);
                    notificar(ctx, titulo, cuerpo, idNotif);
                }
            }
            // The cursor advances only after every alert is posted. If the loop throws, the same
            // alerts come again, and their stable ids replace the shown notifications instead of
            // stacking.
            prefs.edit()
                    .putLong("since", ahora)
                    .putLong("ultimo_sondeo", System.currentTimeMillis() / 1000)
                    .apply();
            return Result.success();

        } catch (IOException e) {
            return Result.retry();      // sin red, en el túnel, etc.: más tarde
        } catch (Exception e) {
            return Result.failure();    // algo anormal: no insistir
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Line breaks are dropped while joining, which is harmless for JSON and for the text check on
     * 401 bodies.
     */
    private static String leer(InputStream in) throws IOException {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String linea;
            while ((linea = r.readLine()) != null) sb.append(linea);
        }
        return sb.toString();
    }

    static void notificar(Context ctx, String titulo, String cuerpo, int id) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not reset the importance the user chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CANAL, "Alertas de mercado", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Oportunidades, precios objetivo, caídas fuertes y recordatorios");
            nm.createNotificationChannel(ch);
        }
        // Al tocar la notificación, se abre la app.
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id doubles as the request code, so each alert gets its own
        // PendingIntent. FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_stat_cripto)
                .setContentTitle(titulo)
                .setContentText(cuerpo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // Sin el permiso de Android 13, el aviso simplemente no aparece.
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignorar) {}
    }
}
