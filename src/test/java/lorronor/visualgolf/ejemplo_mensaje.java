/*
 * Builds a message from the mensaje system property, delivers it to the messaging service inside
 * Robolectric, and prints every notification the shadow NotificationManager recorded. For each
 * notification with a content intent, it fires the PendingIntent and builds the cover activity
 * from the Intent Robolectric captured. It then prints that activity's three text views. A
 * RuntimeException thrown during delivery is printed instead of ending the run, so notifications
 * posted before it are still listed.
 */
package lorronor.visualgolf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import lorronor.visualgolf.services.servicio_firebase_mensajeria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example that starts the app, not a test (the default test run leaves it out). Robolectric
 * stands in for the phone and this class plays FCM's part: it delivers one message, given as
 * -Dmensaje="clave=valor;clave=valor", to servicio_firebase_mensajeria, prints each notification
 * posted, and taps the interactive ones to print what actividad_portada shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ejemplo_mensaje {

    @Test
    public void entregarMensaje() throws Exception {
        Bundle bundle = new Bundle();
        // Each ;-separated pair splits on its first = only, so "enlace=a=b" stores "a=b". A pair
        // with no = gets an empty value. An unset property yields one entry with an empty key and
        // an empty value.
        for (String par : System.getProperty("mensaje", "").split(";")) {
            String[] claveValor = par.split("=", 2);
            bundle.putString(claveValor[0], claveValor.length > 1 ? claveValor[1] : "");
        }
        servicio_firebase_mensajeria servicio = Robolectric.buildService(servicio_firebase_mensajeria.class).create().get();
        try {
            servicio.onMessageReceived(new RemoteMessage(bundle));
        } catch (RuntimeException e) {
            System.out.println("Mensaje rechazado: " + e);
        }

        NotificationManager notificationManager = (NotificationManager) servicio.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
            // getParcelable returns null when no picture was set, and that case is printed as
            // ninguna.
            Bitmap imagen = n.extras.getParcelable(Notification.EXTRA_PICTURE);
            System.out.println("Canal: " + n.getChannelId());
            System.out.println("Título: " + n.extras.getString(Notification.EXTRA_TITLE));
            System.out.println("Texto: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("Texto largo: " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            System.out.println("Imagen: " + (imagen == null ? "ninguna" : imagen.getWidth() + "x" + imagen.getHeight()));
            System.out.println("Icono grande: " + (n.getLargeIcon() == null ? "no" : "sí"));
            System.out.println("Al tocarla: " + (n.contentIntent == null ? "nada" : "abre actividad_portada"));
            if (n.contentIntent != null) {
                // Under Robolectric, send() records the started Intent instead of launching
                // anything. getNextStartedActivity removes and returns it, so each tap is read
                // before the next one.
                n.contentIntent.send();
                actividad_portada portada = Robolectric.buildActivity(actividad_portada.class,
                        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
                for (int id : new int[] {R.id.texto_asunto, R.id.texto_cuerpo, R.id.texto_detalles}) {
                    System.out.println("Portada: " + ((TextView) portada.findViewById(id)).getText());
                }
            }
        }
    }
}
