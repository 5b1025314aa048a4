/*
 * Receives push messages and shows them as notifications, and saves the push token into the same
 * "app" preferences that MainActivity reads. channel() creates two high-importance channels, a
 * normal one and an urgent one that rings like an alarm. It is called from MainActivity.onCreate
 * and again before each notification. onMessageReceived builds the notification from data fields,
 * falling back to the notification payload. Tapping it opens MainActivity with a url extra, which
 * MainActivity checks with safeUrl.
 */
package cz.syrizo.kuryr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushService extends FirebaseMessagingService {
    static final String CH = "syrizo";
    static final String CH_ALARM = "syrizo_budik";
    /**
     * Alternating pause and vibration lengths in milliseconds, starting with no delay, used by the
     * normal channel and by every notification.
     */
    static final long[] VIB = {0, 180, 120, 180, 120, 420};
    /**
     * Points at the bundled raw sound. On Android 8 and later the channel's sound applies, and the
     * builder's sound matters only on older versions.
     */
    static Uri sound(Context c) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.syrizo);
    }
    static void channel(Context c) {
        // Notification channels exist only from Android 8 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Naléhavý kanál zvoní jako budík.
        if (nm.getNotificationChannel(CH_ALARM) == null) {
            NotificationChannel a = new NotificationChannel(CH_ALARM,
                "Bistro Vzor – naléhavé (budík)", NotificationManager.IMPORTANCE_HIGH);
            a.setDescription("5 minut před směnou a nenafocené auto");
            AudioAttributes alarm = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // USAGE_ALARM makes the sound play through the alarm stream and at alarm volume.
            a.setSound(sound(c), alarm);
            a.enableVibration(true);
            a.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 800});
            a.enableLights(true); a.setLightColor(0xFFE5432E);
            nm.createNotificationChannel(a);
        }
        if (nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "Bistro Vzor – směny a auto",
                NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            ch.setSound(sound(c), aa);
            ch.enableVibration(true);
            ch.setVibrationPattern(VIB);
            ch.enableLights(true); ch.setLightColor(0xFFFFC93C);
            nm.createNotificationChannel(ch);
            // Removes the channel with id "smeny" when the current channel is first created; any
            // failure is ignored.
            try { nm.deleteNotificationChannel("smeny"); } catch (Exception ignored) {}
        }
    }
    @Override public void onNewToken(String token) {
        getSharedPreferences("app", MODE_PRIVATE).edit().putString("fcm", token).apply();
    }
    @Override public void onMessageReceived(RemoteMessage m) {
        channel(this);
        Map<String, String> d = m.getData();
        // Data fields win over the notification payload. If neither has them, the title falls back
        // to a fixed text and the body to an empty string.
        String title = d.containsKey("title") ? d.get("title")
            : (m.getNotification() != null ? m.getNotification().getTitle() : "Bistro Vzor kurýr");
        String body = d.containsKey("body") ? d.get("body")
            : (m.getNotification() != null ? m.getNotification().getBody() : "");
        // "urgent" = "1" posílá zprávu naléhavým kanálem (budík)
        boolean urgent = "1".equals(d.get("urgent"));
        // A missing url opens HOME, and a leading slash is expanded to an absolute address on the
        // main host. Other values are passed unchanged and are checked by MainActivity.safeUrl
        // when opened.
        String url = d.containsKey("url") ? d.get("url") : MainActivity.HOME;
        if (url.startsWith("/")) url = "https://bistro-vzor.example" + url;

        Intent it = new Intent(this, MainActivity.class).putExtra("url", url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tag sets both the notification id and the PendingIntent request code. Messages with
        // the same tag therefore replace each other, and FLAG_UPDATE_CURRENT swaps in the new url
        // extra. Without a tag, the current time makes the id practically unique.
        String tag = d.containsKey("tag") ? d.get("tag") : String.valueOf(System.currentTimeMillis());
        int rq = tag.hashCode();
        PendingIntent pi = PendingIntent.getActivity(this, rq, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this,
                urgent ? CH_ALARM : CH)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title).setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(pi)
            .setColor(0xFF0A2F2E)
            .setSound(sound(this), urgent ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION)
            .setVibrate(VIB)
            .setCategory(urgent ? NotificationCompat.CATEGORY_ALARM
                                : NotificationCompat.CATEGORY_MESSAGE);

        // If notify throws a SecurityException, it is ignored and the message is not shown.
        try { NotificationManagerCompat.from(this).notify(rq, b.build()); }
        catch (SecurityException ignored) {}
    }
}
