/*
 * Replays the page calls listed in the -Dllamadas file against one app, printing each call, its
 * reply and every activity it started. At the end it prints the notifications left once the
 * immediate poll has run.
 */
package mx.tortedex.cripto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * El arranque (no es prueba): la app en Robolectric con las llamadas de la página del archivo -Dllamadas.
 * mvn -B -q test -Dtest=Arranque -Dllamadas=ejemplo/llamadas.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void correr() throws Exception {
        Anfitrion android = new Anfitrion();
        // The llamadas property must be set; without it Paths.get receives null and the run fails.
        for (String linea : Files.readAllLines(Paths.get(System.getProperty("llamadas")))) {
            // The limit of 2 keeps spaces inside the JSON: configurar {"clave": "k1"} gives
            // configurar and {"clave": "k1"}.
            String[] partes = linea.trim().split("\\s+", 2);
            // Blank lines and lines starting with # are skipped; a method name with no options
            // sends {}.
            if (partes[0].isEmpty() || partes[0].startsWith("#")) continue;
            String opciones = partes.length > 1 ? partes[1] : "{}";
            System.out.println("> " + partes[0] + " " + opciones);
            System.out.println("< " + android.llamar(partes[0], opciones));
            Intent abre;
            while ((abre = shadowOf(android.app).getNextStartedActivity()) != null) {
                System.out.println("abre: " + abre.toUri(0));
            }
        }
        // Waits even when no call enqueued the work; esperar then returns null after one round.
        android.esperar(VigilantePlugin.TRABAJO_AHORA);
        NotificationManager nm = (NotificationManager) android.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            System.out.println("notificación " + n.getId() + ": " + n.getNotification().extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.getNotification().extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
