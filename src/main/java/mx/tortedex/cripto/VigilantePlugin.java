/*
 * Stores the key, server URL and a device id in the private preferences that SondeoWorker reads,
 * schedules that worker with WorkManager, and reports status back to the web side. configurar must
 * run first, because the worker returns without contacting the server while no key is stored.
 * olvidar removes the key and cancels both unique work names. configurar and estado answer through
 * estadoJson, which reads the same preferences the worker writes, plus the notification permission
 * and the battery exemption.
 */
package mx.tortedex.cripto;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

/** Deja la clave de Cripto Alertas en el celular, programa el sondeo del servicio y reporta el estado. */
@CapacitorPlugin(name = "Vigilante")
public class VigilantePlugin extends Plugin {

    /**
     * SondeoWorker opens this same file by name, so the stored key names must match in both
     * classes.
     */
    static final String PREFS = "cripto_vigilante";
    static final String TRABAJO_PERIODICO = "cripto-sondeo";
    /**
     * configurar and revisarAhora both use this name, so an immediate poll still waiting for
     * network is replaced rather than stacked.
     */
    static final String TRABAJO_AHORA = "cripto-sondeo-ahora";
    static final String VERSION = BuildConfig.VERSION_NAME;

    @PluginMethod
    public void configurar(PluginCall call) {
        String clave = call.getString("clave", "");
        String url   = call.getString("url", "https://cripto.example/");
        // A missing "clave" arrives as the "" default and an explicit null stays null, so both are
        // rejected here.
        if (clave == null || clave.isEmpty()) { call.reject("Falta la clave"); return; }

        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String device = prefs.getString("device", null);
        // The device id is created once and reused. If ANDROID_ID is null, the hex of the current
        // time in milliseconds is used instead.
        if (device == null) {
            String android = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            device = "android-" + (android != null ? android : Long.toHexString(System.currentTimeMillis()));
        }
        // The worker appends "api.php?..." directly to url, so url needs its trailing slash.
        prefs.edit().putString("clave", clave).putString("url", url).putString("device", device).apply();

        // Reconciliar el trabajo periódico con WorkManager (cada 15 min) + un sondeo inmediato.
        Constraints red = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest periodico = new PeriodicWorkRequest.Builder(SondeoWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(red).build();
        // UPDATE keeps a single periodic job under this name, so calling configurar again does not
        // add a second one. Fifteen minutes is the shortest interval WorkManager allows.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(TRABAJO_PERIODICO, ExistingPeriodicWorkPolicy.UPDATE, periodico);

        OneTimeWorkRequest unaVez = new OneTimeWorkRequest.Builder(SondeoWorker.class).setConstraints(red).build();
        WorkManager.getInstance(ctx).enqueueUniqueWork(TRABAJO_AHORA, ExistingWorkPolicy.REPLACE, unaVez);

        // apply() updates the in-memory preferences at once, so estadoJson already reports
        // configurada as true here.
        JSObject st = estadoJson(ctx, prefs);
        // Modelo del equipo.
        st.put("model", Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");
        call.resolve(st);
    }

    /** Lanza un sondeo de las alertas pendientes en cuanto hay red, sin esperar al trabajo periódico de 15 minutos.
     *  REPLACE reemplaza una corrida previa, así un segundo toque no se duplica. */
    @PluginMethod
    public void revisarAhora(PluginCall call) {
        // This does not check for a key. With none stored, the worker finishes without calling the
        // server.
        Constraints red = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest unaVez = new OneTimeWorkRequest.Builder(SondeoWorker.class).setConstraints(red).build();
        WorkManager.getInstance(getContext()).enqueueUniqueWork(TRABAJO_AHORA, ExistingWorkPolicy.REPLACE, unaVez);
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    @PluginMethod
    public void estado(PluginCall call) {
        Context ctx = getContext();
        call.resolve(estadoJson(ctx, ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)));
    }

    /** Pide que Android no aplique la optimización de batería a la app. Abre el permiso directo. */
    @PluginMethod
    public void pedirIgnorarBateria(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package: URI points the system dialog at this app.
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            // Si el equipo no deja pedirlo directo, abrimos la lista de optimización.
            try {
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Exception ignorar) {}
        }
        // This resolves even when neither screen could be opened. The caller learns the result
        // only from ignoraBateria in a later estado call.
        call.resolve();
    }

    /** Olvida la clave y apaga el sondeo. */
    @PluginMethod
    public void olvidar(PluginCall call) {
        Context ctx = getContext();
        // Only the key is removed. device, url and since stay, so a later configurar keeps the
        // same device id and resumes from the stored since.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("clave").apply();
        WorkManager.getInstance(ctx).cancelUniqueWork(TRABAJO_PERIODICO);
        WorkManager.getInstance(ctx).cancelUniqueWork(TRABAJO_AHORA);
        call.resolve();
    }

    static JSObject estadoJson(Context ctx, SharedPreferences prefs) {
        JSObject o = new JSObject();
        o.put("device", prefs.getString("device", null));
        // The worker removes the key on a 401 with "Clave incorrecta", which turns this false.
        o.put("configurada", prefs.getString("clave", null) != null);
        // This is in seconds since the epoch and is written only after a successful poll. It is 0
        // if none has succeeded yet.
        o.put("ultimoSondeo", prefs.getLong("ultimo_sondeo", 0));
        o.put("permiso", permiso(ctx));
        o.put("version", "CriptoApp/" + VERSION);
        // ¿La app está libre de la optimización de batería?
        boolean ignora = false;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // If PowerManager is unavailable, ignoraBateria is reported as false.
        if (pm != null) ignora = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        o.put("ignoraBateria", ignora);
        return o;
    }

    /** "granted" | "denied": permiso de Android 13+, toggle de la app y canal de alertas. */
    static String permiso(Context ctx) {
        // The checks run in order and the first failure returns "denied". Before Android 13 there
        // is no runtime permission, so this one is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return "denied";
        }
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return "denied";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel exists only after SondeoWorker.notificar first runs. Until then ch is
            // null and the result stays "granted".
            NotificationChannel ch = nm == null ? null : nm.getNotificationChannel(SondeoWorker.CANAL);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return "denied";
        }
        return "granted";
    }
}
