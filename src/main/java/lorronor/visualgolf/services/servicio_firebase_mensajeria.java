/*
 * Turns each incoming Firebase Cloud Messaging push into an Android notification.
 * onMessageReceived uses the data map when it has any entries and falls back to the notification
 * part only when the map is empty. Both paths end in sendNotification, which downloads a large
 * icon, picks one of three layouts from "tipo" and, when "interactiva" is "1", adds a tap action
 * that opens actividad_portada with the message fields as extras. The class keeps no state between
 * messages apart from its constant key names.
 */
package lorronor.visualgolf.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import lorronor.visualgolf.R;
import lorronor.visualgolf.actividad_portada;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

public class servicio_firebase_mensajeria extends FirebaseMessagingService {
    private static final String TAG = "Servicio_Mensajeria";
    /**
     * Keys that the sender must use in the data payload; a key with a different spelling is read
     * as null.
     */
    private static final String INTERACTIVA = "interactiva";
    private static final String ICONO = "icono";

    /**
     * Fields that shape the visible notification; origen and destino are only passed on as intent
     * extras.
     */
    private static final String TIPO = "tipo";
    private static final String ASUNTO = "asunto";
    private static final String CUERPO = "cuerpo";
    private static final String POSTER = "poster";
    private static final String ORIGEN = "origen";
    private static final String DESTINO = "destino";

    /**
     * Fields that are never shown. Of these, media also chooses the picture for "imagen"; the rest
     * only travel as extras.
     */
    private static final String DATO = "dato";
    private static final String ADJUNTO = "adjunto";
    private static final String MEDIA = "media";
    private static final String ENLACE = "enlace";



    /**
     * The refreshed registration token is only logged here; nothing in this class stores it or
     * sends it anywhere.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", token);
    }

    /**
     * If a message carries both a data map and a notification part, only the data map is used. A
     * message with neither shows nothing.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleData(remoteMessage.getData());
        }
        else if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            handleNotification(remoteMessage.getNotification());
        }
    }

    /**
     * A plain notification message always becomes a non-interactive "info" notification, with a
     * null icon address and no media or extras.
     */
    private void handleNotification(RemoteMessage.Notification notificacion){
        Log.d(TAG, "handleNotification");
        String cuerpo = notificacion.getBody();
        String asunto = notificacion.getTitle();
        sendNotification("0", null, "info", asunto, cuerpo, null, null, null, null, null, null, null);
    }

    /**
     * Map.get returns null for any missing key. The payload must include interactiva and tipo,
     * because sendNotification calls equals on the first and switches on the second. It must also
     * include media when tipo is "imagen".
     */
    private void handleData(Map<String, String> data){
        Log.d(TAG, "handleData");

        String interactiva = data.get(INTERACTIVA);
        String icono = data.get(ICONO);

        String tipo = data.get(TIPO);
        String asunto = data.get(ASUNTO);
        String cuerpo = data.get(CUERPO);
        String poster = data.get(POSTER);
        String origen = data.get(ORIGEN);
        String destino = data.get(DESTINO);

        String dato = data.get(DATO);
        String adjunto = data.get(ADJUNTO);
        String media = data.get(MEDIA);
        String enlace = data.get(ENLACE);

        sendNotification(interactiva, icono, tipo, asunto, cuerpo, poster, origen, destino, dato, adjunto, media, enlace);
    }
    
    /**
     * Blocking network fetch, run on whatever thread calls it. The stream is closed by
     * try-with-resources, and the connection is closed in finally even when decoding fails. Any
     * IOException, including a malformed address, is caught and returns null. decodeStream also
     * returns null when the bytes are not an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void sendNotification(String interactiva, String icono, String tipo, String asunto, String cuerpo, String poster, String origen, String destino, String dato, String adjunto, String media, String enlace){
        NotificationCompat.Builder builder;

        // The icon is fetched before branching, so every message pays for one download even when
        // the chosen layout does not need it.
        Bitmap icono_notificacion = getBitmapFromURL(icono);
        // The same id is used both by the builders and by the channel created below; the two must
        // match for the notification to post on Android 8 and later.
        String id_canal = getString(R.string.default_notification_channel_id);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Draws an id from 0 to 1000, so each message usually gets its own
        // notification instead of replacing the last one. Two messages can draw the same id, and
        // then the later one replaces the earlier.
        int id_notificacion = new Random().nextInt(1001);

        // Only the exact string "1" adds the tap action; "0", any other value or a different case
        // all give the simple notification.
        if(interactiva.equals("1")){
            Intent intent = new Intent(this, actividad_portada.class);
            // CLEAR_TOP with SINGLE_TOP means that if actividad_portada is already in the task,
            // the activities above it are closed. The existing instance then receives the intent
            // instead of a new one being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("notificacion_asunto", asunto);
            intent.putExtra("notificacion_cuerpo", cuerpo);
            intent.putExtra("notificacion_poster", poster);
            intent.putExtra("notificacion_origen", origen);
            intent.putExtra("notificacion_destino", destino);
            intent.putExtra("notificacion_dato", dato);
            intent.putExtra("notificacion_adjunto", adjunto);
            intent.putExtra("notificacion_media", media);
            intent.putExtra("notificacion_enlace", enlace);

            // The notification's id is the request code, so each notification keeps its own extras.
            // FLAG_ONE_SHOT lets the tap fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id_notificacion /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

            // info shows one collapsed line. texto adds BigTextStyle so the full body is shown
            // when expanded. imagen adds BigPictureStyle with a downloaded picture. Any other tipo
            // throws, so no notification is posted.
            switch (tipo){
                case "info":
                    Log.d(TAG, "Notificación Interactiva - Tipo:INFO");
                    builder = new NotificationCompat.Builder(this, id_canal)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(icono_notificacion)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setContentIntent(pendingIntent);
                    break;

                case "texto":
                    Log.d(TAG, "Notificación Interactiva - Tipo:TEXTO");
                    builder = new NotificationCompat.Builder(this, id_canal)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(icono_notificacion)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo))
                            .setContentIntent(pendingIntent);
                    break;

                case "imagen":
                    Log.d(TAG, "Notificación Interactiva - Tipo:IMAGEN");
                    Bitmap imagen;
                    // A media address that contains ".mp4", such as ".../clip.mp4", uses the
                    // poster address as the still picture. Any other address, such as
                    // ".../foto.jpg", is downloaded directly. A failed download leaves imagen
                    // null.
                    if(media.contains(".mp4")){
                        imagen = getBitmapFromURL(poster);
                    }
                    else{
                        imagen = getBitmapFromURL(media);
                    }

                    builder = new NotificationCompat.Builder(this, id_canal)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(icono_notificacion)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imagen))
                            .setContentIntent(pendingIntent);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + tipo);
            }
        }
        else{

            // These are the same three layouts as the interactive branch, built without a content
            // intent, so the notification opens nothing when tapped.
            switch (tipo){
                case "info":
                    Log.d(TAG, "Notificación Simple - Tipo:INFO");
                    builder = new NotificationCompat.Builder(this, id_canal)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(icono_notificacion)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo);
                    break;

                case "texto":
                    Log.d(TAG, "Notificación Simple - Tipo:TEXTO");
                    builder = new NotificationCompat.Builder(this, id_canal)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(icono_notificacion)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo));
                    break;

                case "imagen":
                    Log.d(TAG, "Notificación Simple - Tipo:IMAGEN");
                    Bitmap imagen;
                    // The same rule applies here: an .mp4 media address takes its picture from
                    // poster, and any other address is fetched as an image.
                    if(media.contains(".mp4")){
                        imagen = getBitmapFromURL(poster);
                    }
                    else{
                        imagen = getBitmapFromURL(media);
                    }

                    builder = new NotificationCompat.Builder(this, id_canal)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(icono_notificacion)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imagen));
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + tipo);
            }

        }

        // The builder is always assigned by this point, because every switch case either sets it
        // or throws.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel with an id that already exists does
        // not reset it, so the user's importance setting survives this call on every message.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //if we are in android Oreo API 26
            NotificationChannel notificationChannel = new NotificationChannel(id_canal, "Reservas", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The random id is both the notification id and the PendingIntent request code, so the tap
        // action and the notification stay paired.
        notificationManager.notify(id_notificacion, builder.build());
    }

}
