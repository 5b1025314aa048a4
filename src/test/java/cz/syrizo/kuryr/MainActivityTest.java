package cz.syrizo.kuryr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void job1_opensTheSite() throws Exception {
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity a = Host.launch(null);
        WebView w = Host.web(a);
        assertEquals("https://bistro-vzor.example/kuryr/?app=nativ&v=114",
            shadowOf(w).getLastLoadedUrl());
        WebSettings s = w.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertTrue(s.getUserAgentString().endsWith(" SyrizoApp/114"));
        assertEquals(115, s.getTextZoom());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(PushService.CH));
        assertNotNull(nm.getNotificationChannel(PushService.CH_ALARM));
    }
}
