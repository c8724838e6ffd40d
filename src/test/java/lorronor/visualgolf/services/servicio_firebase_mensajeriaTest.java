/*
 * Drives servicio_firebase_mensajeria with RemoteMessages built from key/value pairs. It then
 * checks the notifications recorded by Robolectric's shadow NotificationManager and the cover
 * activity their content intents open. A loopback HTTP server started before each test supplies
 * image URLs: /imagen.png answers with a real PNG and every other path answers 404. This lets both
 * successful and failed image loading be exercised without network access. JUnit creates a new
 * test object per method, so the service field, the server and the recorded notifications all
 * start fresh for every test.
 */
package lorronor.visualgolf.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import lorronor.visualgolf.R;
import lorronor.visualgolf.actividad_portada;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Delivers messages to the service as FCM does, and reads what Android was handed. */
@RunWith(RobolectricTestRunner.class)
public class servicio_firebase_mensajeriaTest {
    private HttpServer servidor;
    /**
     * Base address ending in /, filled in by servirImagenes with the port the system assigned.
     */
    private String url;
    private final servicio_firebase_mensajeria servicio =
            Robolectric.buildService(servicio_firebase_mensajeria.class).create().get();

    // Serves the app's own icon PNG under /imagen.png; any other path answers 404.
    @Before
    public void servirImagenes() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_icono_notificacion.png"));
        // Port 0 lets the system pick a free port, so runs cannot collide on a fixed one; backlog
        // 0 takes the default.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            boolean existe = intercambio.getRequestURI().getPath().equals("/imagen.png");
            // A length of -1 tells HttpServer that the 404 has no body.
            intercambio.sendResponseHeaders(existe ? 200 : 404, existe ? png.length : -1);
            if (existe) intercambio.getResponseBody().write(png);
            intercambio.close();
        });
        servidor.start();
        url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    @After
    public void pararServidor() {
        // stop(0) closes the server at once without waiting for exchanges still in progress.
        servidor.stop(0);
    }

    private void entregar(String... claveValor) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value, so an even count is required.
        for (int i = 0; i < claveValor.length; i += 2) bundle.putString(claveValor[i], claveValor[i + 1]);
        servicio.onMessageReceived(new RemoteMessage(bundle));
    }

    private List<Notification> notificaciones() {
        return shadowOf((NotificationManager) servicio.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String texto(actividad_portada actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    @Test
    public void nuevoTokenSeRegistra() {
        servicio.onNewToken("token-1");
        // The token is expected as the first log entry under tag NEW_TOKEN.
        assertEquals("token-1", ShadowLog.getLogsForTag("NEW_TOKEN").get(0).msg);
    }

    @Test
    public void mensajeDeDatosDaSuNotificacionPorTipo() {
        // Each row pairs a tipo with the style class EXTRA_TEMPLATE should hold; info expects no
        // style, hence null.
        String[][] tipos = {{"info", null}, {"texto", "android.app.Notification$BigTextStyle"}, {"imagen", "android.app.Notification$BigPictureStyle"}};
        for (String interactiva : new String[] {"1", "0"}) {
            for (String[] tipo : tipos) {
                ((NotificationManager) servicio.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                // The notification from the previous iteration is cancelled just above, so get(0)
                // below reads this case. poster points to a 404 while icono and media point to the
                // PNG, so the imagen case's picture has to come from media.
                String[] mensaje = {"interactiva", interactiva, "tipo", tipo[0], "icono", url + "imagen.png", "asunto", "A", "cuerpo", "C",
                        "poster", url + "no-existe.png", "origen", "O", "destino", "D", "dato", "X", "adjunto", "J",
                        "media", url + "imagen.png", "enlace", "E"};
                entregar(mensaje);
                Notification n = notificaciones().get(0);
                // Labels every assertion, for example "0 imagen", so a failure names its
                // combination.
                String caso = interactiva + " " + tipo[0];
                assertEquals(caso, servicio.getString(R.string.default_notification_channel_id), n.getChannelId());
                assertEquals(caso, "A", n.extras.getString(Notification.EXTRA_TITLE));
                assertEquals(caso, "C", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                assertEquals(caso, R.drawable.ic_icono_notificacion, n.getSmallIcon().getResId());
                assertNotNull(caso, n.getLargeIcon());
                assertEquals(caso, tipo[1], n.extras.getString(Notification.EXTRA_TEMPLATE));
                if (tipo[0].equals("texto")) assertEquals("C", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
                if (tipo[0].equals("imagen")) assertNotNull(caso, n.extras.getParcelable(Notification.EXTRA_PICTURE));
                // Non-interactive notifications must carry no content intent, so the tap checks
                // below apply only to interactiva=1.
                if (interactiva.equals("0")) {
                    assertNull(caso, n.contentIntent);
                    continue;
                }
                // getSavedIntent exposes the Intent wrapped in the PendingIntent without sending
                // it.
                Intent intent = shadowOf(n.contentIntent).getSavedIntent();
                assertEquals(actividad_portada.class.getName(), intent.getComponent().getClassName());
                // The nine values after interactiva, tipo and icono ride along as notificacion_* extras.
                for (int i = 6; i < mensaje.length; i += 2) assertEquals(caso, mensaje[i + 1], intent.getStringExtra("notificacion_" + mensaje[i]));
            }
        }
    }

    @Test
    public void imagenDeUnMp4MuestraElPoster() {
        for (String interactiva : new String[] {"1", "0"}) {
            // Here poster is the served PNG and media is an mp4 path that answers 404, so the
            // picture can only come from the poster. asunto is set to the interactiva value
            // because nothing is cancelled between rounds; notificacionCon then tells the two
            // notifications apart.
            entregar("interactiva", interactiva, "tipo", "imagen", "asunto", interactiva, "poster", url + "imagen.png", "media", url + "video.mp4");
            assertNotNull(interactiva, notificacionCon(interactiva).extras.getParcelable(Notification.EXTRA_PICTURE));
        }
    }

    @Test
    public void mensajeSoloDeNotificacionSeMuestra() {
        // gcm.n.e=1 together with the gcm.notification.* keys makes RemoteMessage treat the bundle
        // as a notification payload rather than a data message.
        entregar("gcm.n.e", "1", "gcm.notification.title", "Titulo", "gcm.notification.body", "Cuerpo");
        assertEquals(1, notificaciones().size());
        Notification n = notificaciones().get(0);
        assertEquals("Titulo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cuerpo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cadaToqueAbreLaPortadaConSuMensaje() throws Exception {
        entregar("interactiva", "1", "tipo", "info", "asunto", "Primero", "cuerpo", "uno");
        entregar("interactiva", "1", "tipo", "texto", "asunto", "Segundo", "cuerpo", "dos");
        assertEquals(2, notificaciones().size());
        // Keeps the last controller so the third message can reach an instance that already
        // exists.
        ActivityController<actividad_portada> portada = null;
        for (Notification n : notificaciones()) {
            n.contentIntent.send();
            // Each Intent is read right after its send, because getNextStartedActivity removes
            // what it returns.
            Intent abierta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            portada = Robolectric.buildActivity(actividad_portada.class, abierta).setup();
            assertEquals(n.extras.getString(Notification.EXTRA_TITLE), texto(portada.get(), R.id.texto_asunto));
            assertEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), texto(portada.get(), R.id.texto_cuerpo));
        }
        // A third message tapped while the cover screen is on top reaches it through onNewIntent.
        entregar("interactiva", "1", "tipo", "info", "asunto", "Tercero", "cuerpo", "tres", "origen", "Club");
        // newIntent calls onNewIntent on the same instance. The detail assertion checks that only
        // the extras present, here origen, are listed.
        portada.newIntent(shadowOf(notificacionCon("Tercero").contentIntent).getSavedIntent());
        assertEquals("Tercero", texto(portada.get(), R.id.texto_asunto));
        assertEquals("tres", texto(portada.get(), R.id.texto_cuerpo));
        assertEquals("origen: Club\n", texto(portada.get(), R.id.texto_detalles));
    }

    /**
     * Matches by title instead of list position; an unmatched title fails the test with that title
     * as the message.
     */
    private Notification notificacionCon(String asunto) {
        for (Notification n : notificaciones()) if (asunto.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        throw new AssertionError(asunto);
    }

    @Test
    public void erroresQueElServicioManeja() {
        // An icono URL that answers 404 still yields a notification, only without a large icon.
        entregar("interactiva", "0", "tipo", "info", "icono", url + "no-existe.png", "asunto", "A", "cuerpo", "C");
        assertEquals(1, notificaciones().size());
        assertNull(notificaciones().get(0).getLargeIcon());

        // An unknown tipo with interactiva=1 must throw IllegalStateException and post nothing, so
        // the count stays at the 1 from the first delivery.
        assertThrows(IllegalStateException.class,
                () -> entregar("interactiva", "1", "tipo", "otro", "icono", url + "imagen.png", "asunto", "A", "cuerpo", "C"));
        assertEquals(1, notificaciones().size());
    }
}
