/*
 * Shows the subject, body and any present detail extras from the Intent that opened or reached the
 * cover screen. onCreate and onNewIntent both go through mostrarMensaje, so all three views are
 * overwritten from the newest Intent. A missing subject or body extra leaves that view empty
 * rather than keeping older text.
 */
package lorronor.visualgolf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's cover screen. A tap on an interactive notification opens it with the message's
 * notificacion_* extras, which it shows. Opened from the launcher it has no message to show.
 */
public class actividad_portada extends Activity {
    /**
     * The order here is the order of the lines in texto_detalles; each name gets the notificacion_
     * prefix to form its extra key.
     */
    private static final String[] DETALLES = {"poster", "origen", "destino", "dato", "adjunto", "media", "enlace"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_portada);
        mostrarMensaje(getIntent());
    }

    // With CLEAR_TOP|SINGLE_TOP a tap reaches an instance already on top here.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mostrarMensaje(intent);
    }

    private void mostrarMensaje(Intent intent) {
        ((TextView) findViewById(R.id.texto_asunto)).setText(intent.getStringExtra("notificacion_asunto"));
        ((TextView) findViewById(R.id.texto_cuerpo)).setText(intent.getStringExtra("notificacion_cuerpo"));

        // Absent extras are skipped, so an Intent carrying only notificacion_origen=Club gives
        // "origen: Club\n", trailing newline included.
        StringBuilder detalles = new StringBuilder();
        for (String detalle : DETALLES) {
            String valor = intent.getStringExtra("notificacion_" + detalle);
            if (valor != null) {
                detalles.append(detalle).append(": ").append(valor).append('\n');
            }
        }
        ((TextView) findViewById(R.id.texto_detalles)).setText(detalles);
    }
}
