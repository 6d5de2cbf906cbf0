/*
 * Checks that a freshly booted app has a plugin registered under the id Vigilante in its Capacitor
 * bridge.
 */
package mx.tortedex.cripto;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConElPuenteYElPluginVigilante() {
        Anfitrion android = new Anfitrion();
        assertNotNull(android.actividad.getBridge().getPlugin("Vigilante"));
    }
}
