/*
 * Tests each plugin method through the bridge as the page calls it. Each test checks the reply,
 * what lands in SharedPreferences under PREFS, and how many unique works stay scheduled.
 * configurar and olvidar are checked against the stored key, URL, device id and cursor, and
 * against the periodic and immediate works. estado is checked against the preferences, the battery
 * exemption and the notification permission. pedirIgnorarBateria is checked against the activity
 * it starts.
 */
package mx.tortedex.cripto;

import static mx.tortedex.cripto.VigilantePlugin.TRABAJO_AHORA;
import static mx.tortedex.cripto.VigilantePlugin.TRABAJO_PERIODICO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VigilantePluginTest {

    private static final String CONFIG = "{\"clave\":\"k1\",\"url\":\"http://127.0.0.1:9/\"}";
    private Anfitrion android;
    private SharedPreferences prefs;

    @Before
    public void arrancar() {
        android = new Anfitrion();
        prefs = android.app.getSharedPreferences(VigilantePlugin.PREFS, Context.MODE_PRIVATE);
    }

    private JSONObject datos(String metodo, String opciones) throws Exception {
        JSONObject r = android.llamar(metodo, opciones);
        // A call that reports failure stops the test here, with the whole reply as the message;
        // optJSONObject gives null when no data came back.
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    /** REPLACE y olvidar dejan cancelados los anteriores. */
    private int vigentes(String nombre) throws Exception {
        // Entries that finished without being cancelled, whether succeeded or failed, still count.
        int n = 0;
        for (WorkInfo w : WorkManager.getInstance(android.app).getWorkInfosForUniqueWork(nombre).get()) {
            if (w.getState() != WorkInfo.State.CANCELLED) n++;
        }
        return n;
    }

    @Test
    public void configurarGuardaLaClaveYProgramaElSondeo() throws Exception {
        JSONObject st = datos("configurar", CONFIG);
        assertTrue(st.getBoolean("configurada"));
        assertTrue(st.getString("device").startsWith("android-"));
        assertEquals("CriptoApp/1.0.1", st.getString("version"));
        assertTrue(st.getString("model").contains("Android"));
        assertEquals("k1", prefs.getString("clave", null));
        assertEquals("http://127.0.0.1:9/", prefs.getString("url", null));
        assertEquals(st.getString("device"), prefs.getString("device", null));
        assertEquals(1, vigentes(TRABAJO_PERIODICO));
        assertEquals(1, vigentes(TRABAJO_AHORA));

        // A second configurar with another key reuses the same device id and still leaves one work
        // of each kind.
        JSONObject otra = datos("configurar", CONFIG.replace("k1", "k2"));
        assertEquals(st.getString("device"), otra.getString("device"));
        assertEquals(1, vigentes(TRABAJO_PERIODICO));
        assertEquals(1, vigentes(TRABAJO_AHORA));
    }

    @Test
    public void configurarSinClaveSeRechaza() throws Exception {
        // Both a missing clave and an empty one are refused before anything is stored: no
        // preferences, not even a device id, and no work.
        for (String opciones : new String[] {"{\"url\":\"http://127.0.0.1:9/\"}", "{\"clave\":\"\"}"}) {
            JSONObject r = android.llamar("configurar", opciones);
            assertFalse(r.getBoolean("success"));
            assertEquals("Falta la clave", r.getJSONObject("error").getString("message"));
        }
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(0, vigentes(TRABAJO_PERIODICO) + vigentes(TRABAJO_AHORA));
    }

    @Test
    public void revisarAhoraEncolaUnSondeo() throws Exception {
        assertTrue(datos("revisarAhora", "{}").getBoolean("ok"));
        assertEquals(1, vigentes(TRABAJO_AHORA));
    }

    @Test
    public void estadoReportaClaveSondeoBateriaYPermiso() throws Exception {
        // The host granted POST_NOTIFICATIONS, so estado starts at granted.
        assertEquals("granted", datos("estado", "{}").getString("permiso"));
        prefs.edit().putString("clave", "k").putLong("ultimo_sondeo", 1234).apply();
        // ignoraBateria follows PowerManager's exemption for this package.
        shadowOf((PowerManager) android.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("mx.tortedex.cripto", true);
        JSONObject st = datos("estado", "{}");
        assertTrue(st.getBoolean("configurada"));
        assertEquals(1234, st.getLong("ultimoSondeo"));
        assertTrue(st.getBoolean("ignoraBateria"));

        // Three separate causes each make permiso denied: the permission revoked, notifications
        // switched off for the app, and the alerts channel at IMPORTANCE_NONE. Each earlier cause
        // is undone first, so only one applies at a time.
        shadowOf(android.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("denied", datos("estado", "{}").getString("permiso"));
        shadowOf(android.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) android.app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("denied", datos("estado", "{}").getString("permiso"));
        shadowOf(nm).setNotificationsEnabled(true);
        nm.createNotificationChannel(new NotificationChannel(SondeoWorker.CANAL, "Alertas", NotificationManager.IMPORTANCE_NONE));
        assertEquals("denied", datos("estado", "{}").getString("permiso"));
    }

    @Test
    public void pedirIgnorarBateriaAbreLaSolicitudDeAndroid() throws Exception {
        // The call opens Android's request screen for this package; the reply data is not checked.
        datos("pedirIgnorarBateria", "{}");
        Intent abierto = shadowOf(android.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, abierto.getAction());
        assertEquals("package:mx.tortedex.cripto", abierto.getDataString());
    }

    @Test
    public void olvidarBorraSoloLaClaveYApagaElSondeo() throws Exception {
        String device = datos("configurar", CONFIG).getString("device");
        // A cursor of 99 is stored first to show that olvidar leaves it in place.
        prefs.edit().putLong("since", 99).apply();
        datos("olvidar", "{}");
        assertNull(prefs.getString("clave", null));
        assertEquals("http://127.0.0.1:9/", prefs.getString("url", null));
        assertEquals(device, prefs.getString("device", null));
        assertEquals(99, prefs.getLong("since", 0));
        // Zero means every entry is cancelled, since finished entries would still be counted.
        assertEquals(0, vigentes(TRABAJO_PERIODICO) + vigentes(TRABAJO_AHORA));
        assertFalse(datos("estado", "{}").getBoolean("configurada"));
    }
}
