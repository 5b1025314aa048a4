/*
 * Tests PushService as the messaging library would drive it: service finds the class the manifest
 * registers for MESSAGING_EVENT and creates it, message builds a RemoteMessage from a flat
 * key-value list, and posted and text read back what was shown. Each test checks the channel,
 * texts and tap Intent of the notifications posted, how a shared tag replaces an earlier one, and
 * how a new token reaches a running activity's bridge.
 */
package cz.syrizo.kuryr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /** As Google Play services does: the service the manifest registers for MESSAGING_EVENT. */
    @SuppressWarnings("unchecked")
    static PushService service() throws Exception {
        // Resolving by the MESSAGING_EVENT action within this package finds the service through
        // the manifest, the way the messaging library does, rather than naming the class.
        String name = Host.app().getPackageManager().resolveService(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(Host.app().getPackageName()),
            0).serviceInfo.name;
        return (PushService) Robolectric.buildService(
            (Class<? extends Service>) Class.forName(name)).create().get();
    }

    static RemoteMessage message(String... keyValues) {
        Bundle b = new Bundle();
        // Arguments are read as key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(b);
    }

    static Notification posted(int i) {
        StatusBarNotification[] all = Host.app().getSystemService(NotificationManager.class)
            .getActiveNotifications();
        // Index into the active notifications; with the single notification in these tests, 0 is
        // the one just posted.
        return all[i].getNotification();
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null", so a missing field fails an
        // equality check instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test public void newTokenReachesTheBridge() throws Exception {
        MainActivity a = Host.launch(null).get();
        // The token is stored from a separate service instance, yet the running activity's bridge
        // returns it.
        service().onNewToken("fcm-token-1");
        MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(Host.web(a)).getJavascriptInterface("SyrizoApp");
        assertEquals("fcm-token-1", b.token());
    }

    @Test public void messagePostsNotificationThatOpensItsUrl() throws Exception {
        PushService s = service();
        s.onMessageReceived(message("title", "Směna", "body", "Za 5 minut začíná směna",
            "url", "/kuryr/smena/3", "tag", "smena"));
        Notification n = posted(0);
        assertEquals(PushService.CH, n.getChannelId());
        assertEquals("Směna", text(n, Notification.EXTRA_TITLE));
        assertEquals("Za 5 minut začíná směna", text(n, Notification.EXTRA_TEXT));
        // Tapping targets MainActivity, and launching with that Intent loads the message's
        // relative url resolved onto the site.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://bistro-vzor.example/kuryr/smena/3",
            shadowOf(Host.web(Host.launch(tap).get())).getLastLoadedUrl());

        s.onMessageReceived(message("title", "Auto", "body", "Nafoť auto", "urgent", "1",
            "tag", "smena"));
        // The second message reuses the tag smena, so it replaces the first and only one
        // notification stays active.
        assertEquals(1, Host.app().getSystemService(NotificationManager.class)
            .getActiveNotifications().length);
        // urgent=1 sends the notification to the alarm channel.
        assertEquals(PushService.CH_ALARM, posted(0).getChannelId());
        assertEquals("Auto", text(posted(0), Notification.EXTRA_TITLE));
    }

    @Test public void payloadDefaultsAndChannelsWithoutTheApp() throws Exception {
        // Notification payload keys with the gcm.n. prefix fill the title and body when plain
        // title and body are absent.
        service().onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Výplata",
            "gcm.n.body", "Je připravena", "tag", "v"));
        service().onMessageReceived(message("urgent", "0"));
        NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(PushService.CH));
        // The service creates both channels itself, with no activity launched.
        assertNotNull(nm.getNotificationChannel(PushService.CH_ALARM));
        assertEquals(2, nm.getActiveNotifications().length);
        for (StatusBarNotification sb : nm.getActiveNotifications()) {
            Notification n = sb.getNotification();
            // The tag's hashCode is used as the notification id, which is how this check picks out
            // the tagged notification.
            if (sb.getId() == "v".hashCode()) {
                assertEquals("Výplata", text(n, Notification.EXTRA_TITLE));
                assertEquals("Je připravena", text(n, Notification.EXTRA_TEXT));
            } else {
                // A message with only urgent=0 uses the default channel, a fixed title, an empty
                // body and HOME as the url to open.
                assertEquals(PushService.CH, n.getChannelId());
                assertEquals("Bistro Vzor kurýr", text(n, Notification.EXTRA_TITLE));
                assertEquals("", text(n, Notification.EXTRA_TEXT));
                assertEquals(MainActivity.HOME,
                    shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
            }
        }
    }
}
