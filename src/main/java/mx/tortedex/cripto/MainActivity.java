/*
 * Starts the Capacitor bridge with VigilantePlugin registered.
 */
package mx.tortedex.cripto;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Pantalla de la app: el puente de Capacitor con el plugin Vigilante. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, where the bridge is built with the registered plugins.
        registerPlugin(VigilantePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
