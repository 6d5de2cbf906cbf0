/*
 * Boots the app under Robolectric from a clean state and drives VigilantePlugin through the
 * bridge's JavaScript interface. The constructor resets leftover singletons, runs the startup
 * provider, and fakes the WebView, the network and the notification permission. Only then does it
 * build MainActivity. After that, llamar sends one call and polls for its reply, and esperar polls
 * WorkManager until a unique work has run.
 */
package mx.tortedex.cripto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * La parte de Android bajo Robolectric: arranca la app como lo hace el sistema y lanza
 * MainActivity; luego llama al plugin como lo hace el JavaScript de la página.
 */
class Anfitrion {

    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity actividad;
    private int siguienteCallback = 1;

    Anfitrion() {
        // Los singletons de WorkManager y androidx.startup sobreviven a la prueba anterior.
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
        // Al arrancar, Android inicia los providers del manifiesto.
        Robolectric.setupContentProvider(InitializationProvider.class, "mx.tortedex.cripto.androidx-startup");
        // Gives the bridge a WebView package with a version name to read, as a device would have.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities red = ShadowNetworkCapabilities.newInstance();
        shadowOf(red).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), red);
        // Granted up front, so the plugin's estado starts from granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setup() runs create, start and resume, so the bridge and its plugins exist when the
        // constructor returns.
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Envía la llamada al puente "androidBridge" y devuelve lo que el puente responde a la página. */
    JSONObject llamar(String metodo, String opciones) throws Exception {
        String id = String.valueOf(siguienteCallback++);
        // opciones must be the text of a JSON object; anything else makes new JSONObject throw
        // before the call is sent.
        JSONObject mensaje = new JSONObject().put("callbackId", id).put("pluginId", "Vigilante")
                .put("methodName", metodo).put("options", new JSONObject(opciones)).put("type", "message");
        ShadowWebView web = shadowOf(actividad.getBridge().getWebView());
        ((com.getcapacitor.MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(mensaje.toString());
        // The reply may come later than the first idle, so each round idles the looper and sleeps
        // 10 ms. It gives up after 1000 rounds, about ten seconds plus idling.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            String respuesta = "window.Capacitor.fromNative(";
            if (js != null && js.startsWith(respuesta)) {
                // Strips the prefix and the closing parenthesis:
                // window.Capacitor.fromNative({...}) gives {...}.
                JSONObject r = new JSONObject(js.substring(respuesta.length(), js.length() - 1));
                // Only the last evaluated script is checked, and a reply for another callback id
                // is skipped rather than taken.
                if (id.equals(r.optString("callbackId"))) return r;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("sin respuesta a " + metodo);
    }

    /** Espera a que el trabajo único corra (o quede para reintentar) y devuelve su estado; null si no hay. */
    WorkInfo esperar(String nombre) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(nombre).get();
            WorkInfo w = null; // el vigente: REPLACE deja cancelado al anterior
            // Keeps the last entry that is not cancelled. If all are cancelled, the first entry
            // stands and counts as finished below.
            for (WorkInfo x : infos) if (w == null || x.getState() != WorkInfo.State.CANCELLED) w = x;
            // A null return means no work of that name exists. ENQUEUED with a run attempt means
            // the work ran and was set to retry.
            if (w == null || (w.getState().isFinished()
                    || w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() > 0)) return w;
            Thread.sleep(10);
        }
        throw new AssertionError("el trabajo " + nombre + " no corrió");
    }
}
