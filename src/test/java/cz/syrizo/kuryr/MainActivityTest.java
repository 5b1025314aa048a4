/*
 * Drives MainActivity under Robolectric and acts as the page and the system would, by calling into
 * the WebView's shadow. Each test launches through Host.launch, which clears Firebase and
 * FileProvider state and starts the manifest's providers first. A test then fires a WebView
 * callback, a touch, an Intent or a bridge call, and checks what the activity loaded, started or
 * sent back. Permission prompts are finished by answer, which takes the pending request Intent
 * from the queue, so it must run after the step that asked and before the test reads the next
 * started activity.
 */
package cz.syrizo.kuryr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base URL that safeUrl resolves relative paths onto and that the activity treats as its own
     * origin in these checks.
     */
    static final String SITE = "https://bistro-vzor.example";

    /** What the WebView hands to shouldOverrideUrlLoading for a clicked link. */
    static WebResourceRequest click(String url) {
        // The proxy answers getUrl and returns null for every other method, so the code under test
        // may only call getUrl: any boolean getter would throw on unboxing null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[]{ WebResourceRequest.class },
            (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /** The file input of the page, as the WebView describes it. */
    static WebChromeClient.FileChooserParams input(boolean capture) {
        // Multiple-mode image input; the capture flag decides whether the activity goes for the
        // camera, which needs a permission first, or for a plain picker.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
    }

    /** Answers the pending permission request as the system does. */
    static void answer(MainActivity a, boolean granted) {
        // Robolectric sends a permission request as an Intent started for result that carries the
        // names extra, so taking it here also removes it from the queue that later asserts read.
        ShadowActivity.IntentForResult rq = shadowOf(a).getNextStartedActivityForResult();
        String[] names = rq.intent.getStringArrayExtra(
            "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application as well makes later permission checks pass, which is
        // how a second prompt in the same test is answered without asking again.
        if (granted) shadowOf(a.getApplication()).grantPermissions(names);
        shadowOf(a).receiveResult(rq.intent, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test public void opensTheSite() throws Exception {
        // The expected text zoom of 115 depends on this font scale of 1.3.
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity a = Host.launch(null).get();
        WebView w = Host.web(a);
        // The start URL, the user-agent suffix and Bridge.version() all carry the same 114.
        assertEquals(SITE + "/kuryr/?app=nativ&v=114", shadowOf(w).getLastLoadedUrl());
        WebSettings s = w.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertTrue(s.getUserAgentString().endsWith(" SyrizoApp/114"));
        assertEquals(115, s.getTextZoom());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Both notification channels exist right after launch, before any push arrives.
        assertNotNull(nm.getNotificationChannel(PushService.CH));
        assertNotNull(nm.getNotificationChannel(PushService.CH_ALARM));
    }

    @Test public void deepLinkAtLaunch() throws Exception {
        // The manifest's filter must accept the www host under /kuryr/, yet give no match for a
        // site path such as /menu.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bistro-vzor.example/kuryr/smena/7"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), Host.app().getPackageManager()
            .resolveActivity(link, 0).activityInfo.name);
        assertNull(Host.app().getPackageManager().resolveActivity(
            new Intent(link).setData(Uri.parse(SITE + "/menu")), 0));
        WebView w = Host.web(Host.launch(link).get());
        // A deep link on the www host is loaded exactly as given, not rewritten to the bare host.
        assertEquals("https://www.bistro-vzor.example/kuryr/smena/7", shadowOf(w).getLastLoadedUrl());
    }

    @Test public void deepLinkWhileRunning() throws Exception {
        ActivityController<MainActivity> c = Host.launch(null);
        WebView w = Host.web(c.get());
        // When both are present, the url extra is loaded and the Intent's data is ignored.
        c.newIntent(new Intent().putExtra("url", "/kuryr/auto")
            .setData(Uri.parse(SITE + "/kuryr/jine")));
        assertEquals(SITE + "/kuryr/auto", shadowOf(w).getLastLoadedUrl());
        // An Intent with no url and no data leaves the current page as it is.
        c.newIntent(new Intent());
        assertEquals(SITE + "/kuryr/auto", shadowOf(w).getLastLoadedUrl());
        c.newIntent(new Intent().setData(Uri.parse("https://jinde.example/kuryr/")));
        // Data on a foreign host does not load that host; the activity falls back to HOME.
        assertEquals(MainActivity.HOME, shadowOf(w).getLastLoadedUrl());
    }

    @Test public void linkRouting() throws Exception {
        MainActivity a = Host.launch(null).get();
        WebView w = Host.web(a);
        WebViewClient wc = shadowOf(w).getWebViewClient();
        // A link under /kuryr/ on the site returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(wc.shouldOverrideUrlLoading(w, click(SITE + "/kuryr/smeny")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // A site path outside /kuryr/ is handed to a browser, picked through a selector with the
        // APP_BROWSER category.
        assertTrue(wc.shouldOverrideUrlLoading(w, click(SITE + "/app/kuryr.apk")));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse(SITE + "/app/kuryr.apk"), browser.getData());
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));

        // Non-web schemes go out as an Intent that carries the link as its data.
        assertTrue(wc.shouldOverrideUrlLoading(w, click("tel:+420123456789")));
        assertEquals(Uri.parse("tel:+420123456789"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test public void fallbacksWhenNoAppMatches() throws Exception {
        MainActivity a = Host.launch(null).get();
        WebView w = Host.web(a);
        // With checkActivities on, starting an Intent that nothing resolves throws, so the
        // fallback paths get exercised.
        shadowOf(a.getApplication()).checkActivities(true);
        // A viewer in a fixed browser package that has no selector entry or BROWSABLE filter.
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(chrome);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        // The filter has only VIEW, DEFAULT and https, with no BROWSABLE or APP_BROWSER category,
        // so only a fallback that names the package directly can reach it.
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(chrome, view);

        WebViewClient wc = shadowOf(w).getWebViewClient();
        assertTrue(wc.shouldOverrideUrlLoading(w, click(SITE + "/app/kuryr.apk")));
        // The APK link ends up with its package set to the registered browser.
        assertEquals("com.android.chrome", shadowOf(a).getNextStartedActivity().getPackage());
        // No app handles geo:, yet the link is still consumed and the activity does not crash.
        assertTrue(wc.shouldOverrideUrlLoading(w, click("geo:50.08,14.42")));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void downloadGoesToBrowser() throws Exception {
        MainActivity a = Host.launch(null).get();
        shadowOf(Host.web(a)).getDownloadListener()
            .onDownloadStart(SITE + "/kuryr/vyplata.pdf", "ua", "", "application/pdf", 10);
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        assertEquals(Uri.parse(SITE + "/kuryr/vyplata.pdf"), in.getData());
    }

    /**
     * A finger drags the page down. Robolectric draws no frames, so the spinner's animation is
     * ended as its last frame would end it.
     */
    static void pull(SwipeRefreshLayout s) throws Exception {
        // Touch goes down at y=10, then 20 moves in steps of 50 px up to y=1000, then lifts, which
        // is far enough past the refresh trigger distance.
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 1000; y += 50)
            s.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        // SwipeRefreshLayout starts its spinner animation and waits for its end callback;
        // View.onAnimationEnd is protected, so it is called through reflection on each child that
        // still holds an animation.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < s.getChildCount(); i++)
            if (s.getChildAt(i).getAnimation() != null) end.invoke(s.getChildAt(i));
    }

    @Test public void pullToRefresh() throws Exception {
        WebView w = Host.web(Host.launch(null).get());
        SwipeRefreshLayout s = (SwipeRefreshLayout) w.getParent();
        pull(s);
        // One pull from the top reloads once and leaves the spinner showing.
        assertEquals(1, shadowOf(w).getReloadInvocations());
        assertTrue(s.isRefreshing());
        // The spinner stops only when the client's onPageFinished runs.
        shadowOf(w).getWebViewClient().onPageFinished(w, MainActivity.HOME);
        assertFalse(s.isRefreshing());

        // With the page scrolled down 300 px, the drag goes to the WebView, so there is no second
        // reload and no spinner.
        w.scrollTo(0, 300);
        pull(s);
        assertEquals(1, shadowOf(w).getReloadInvocations());
        assertFalse(s.isRefreshing());
    }

    @Test public void pickerReturnsEachUri() throws Exception {
        MainActivity a = Host.launch(null).get();
        WebView w = Host.web(a);
        List<Uri[]> got = new ArrayList<>();
        WebChromeClient cc = shadowOf(w).getWebChromeClient();
        // The callback is got::add, so each answer the activity gives is appended in order and a
        // null marks a chooser that was closed without a result.
        assertTrue(cc.onShowFileChooser(w, got::add, input(false)));
        // A second request answers the first with null before it replaces it.
        assertTrue(cc.onShowFileChooser(w, got::add, input(false)));
        assertNull(got.get(0));
        // Only one picker Intent is queued for result here, the one for the second request.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        // The two picked URIs come back in ClipData, the way a multiple-choice picker returns
        // them, and both reach the page in the same order.
        data.setClipData(ClipData.newRawUri("", Uri.parse("content://media/1")));
        data.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/2")));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{ Uri.parse("content://media/1"), Uri.parse("content://media/2") },
            got.get(1));

        assertTrue(cc.onShowFileChooser(w, got::add, input(false)));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
            Activity.RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertNull(got.get(2));
    }

    @Test public void cameraDeniedThenGranted() throws Exception {
        MainActivity a = Host.launch(null).get();
        WebView w = Host.web(a);
        WebChromeClient cc = shadowOf(w).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // With capture set, the first step is a permission request, not a camera Intent.
        assertTrue(cc.onShowFileChooser(w, got::add, input(true)));
        answer(a, false);
        assertNull(got.get(0));
        // Once denied, the page gets null and no camera is started.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        assertTrue(cc.onShowFileChooser(w, got::add, input(true)));
        answer(a, true);
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri photo = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to a FileProvider URI under the app's files authority, in a file whose
        // name begins with foto-.
        assertEquals("cz.syrizo.kuryr.files", photo.getAuthority());
        assertTrue(photo.getPath().startsWith("/foto/foto-"));
        // The result carries no data Intent, so the URI handed to the page must be the one the
        // activity created before it started the camera.
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        assertEquals(2, got.size());
        assertArrayEquals(new Uri[]{ photo }, got.get(1));
    }

    static class Asked extends PermissionRequest {
        final Uri origin; String[] granted; boolean denied;
        Asked(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{ RESOURCE_VIDEO_CAPTURE }; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test public void pagePermissionsForOurOriginOnly() throws Exception {
        WebChromeClient cc = shadowOf(Host.web(Host.launch(null).get())).getWebChromeClient();
        Asked ours = new Asked(SITE + "/"), other = new Asked("https://jinde.example/");
        cc.onPermissionRequest(ours);
        cc.onPermissionRequest(other);
        // The page's own origin is granted exactly the resources it asked for; any other origin is
        // denied outright.
        assertArrayEquals(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE }, ours.granted);
        assertFalse(ours.denied);
        assertTrue(other.denied);
        assertNull(other.granted);
    }

    @Test public void locationAskedThenAllowed() throws Exception {
        MainActivity a = Host.launch(null).get();
        WebChromeClient cc = shadowOf(Host.web(a)).getWebChromeClient();
        List<String> got = new ArrayList<>();
        // A foreign origin is refused at once without asking the system; the site's origin
        // triggers a location permission request that stays open until answer runs.
        cc.onGeolocationPermissionsShowPrompt("https://jinde.example/",
            (o, allow, retain) -> got.add(o + " " + allow));
        cc.onGeolocationPermissionsShowPrompt(SITE + "/",
            (o, allow, retain) -> got.add(o + " " + allow));
        assertEquals(List.of("https://jinde.example/ false"), got);
        answer(a, true);
        assertEquals(SITE + "/ true", got.get(1));
        // Granted now: allowed at once, nothing asked.
        cc.onGeolocationPermissionsShowPrompt(SITE + "/",
            (o, allow, retain) -> got.add(o + " " + allow));
        assertEquals(SITE + "/ true", got.get(2));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test public void bridgeAnswersThePage() throws Exception {
        MainActivity a = Host.launch(null).get();
        MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(Host.web(a)).getJavascriptInterface("SyrizoApp");
        // Before any push token arrives, token() returns an empty string.
        assertEquals("", b.token());
        assertEquals(114, b.version());
        // notifications() follows the system setting: true while enabled, false once it is
        // switched off.
        assertTrue(b.notifications());
        shadowOf(a.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(b.notifications());
        shadowOf(a.getPackageManager()).setInstallSourceInfo(a.getPackageName(), null, null);
        // With no installer recorded, installer() returns the text "null", not a null reference.
        assertEquals("null", b.installer());
        shadowOf(a.getPackageManager()).setInstallSourceInfo(a.getPackageName(), null, "com.android.vending");
        assertEquals("com.android.vending", b.installer());
    }

    @Test public void notificationsOptIn() throws Exception {
        MainActivity a = Host.launch(null).get();
        WebView w = Host.web(a);
        MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(w).getJavascriptInterface("SyrizoApp");
        shadowOf(a.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        b.askNotifications();
        // Peek rather than take, so answer can still consume this same request.
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
            shadowOf(a).peekNextStartedActivityForResult().intent.getStringArrayExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        answer(a, false);
        // The outcome goes back to the page through evaluateJavascript, guarded so that a page
        // without the handler does not fail.
        assertEquals("window.syrizoNotif && window.syrizoNotif(false)",
            shadowOf(w).getLastEvaluatedJavascript());
        // Asked once: later, while off, the app's notification settings open.
        b.askNotifications();
        // The activity asks at most once: a second call while notifications are off opens the
        // app's notification settings for this package.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(a.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(a.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // With the permission granted and notifications on, the page is told true without any
        // Intent being started.
        b.askNotifications();
        assertEquals("window.syrizoNotif && window.syrizoNotif(true)",
            shadowOf(w).getLastEvaluatedJavascript());
    }

    @Test public void backGoesBackInHistory() throws Exception {
        MainActivity a = Host.launch(null).get();
        WebView w = Host.web(a);
        shadowOf(w).setCanGoBack(true);
        // While the WebView has history, back goes back in the page and the activity stays open;
        // with no history, back finishes the activity.
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(w).setCanGoBack(false);
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test public void safeUrlAndOurs() {
        // Null or empty input gives null, not HOME, so the caller can tell there was no link.
        assertNull(MainActivity.safeUrl(null));
        assertNull(MainActivity.safeUrl(""));
        // A relative path under /kuryr keeps its query and is resolved onto SITE.
        assertEquals(SITE + "/kuryr/x?a=1", MainActivity.safeUrl("/kuryr/x?a=1"));
        assertEquals(SITE + "/kuryr", MainActivity.safeUrl(SITE + "/kuryr"));
        // Scheme and host match without regard to case, and the URL is returned as given, without
        // lowercasing.
        assertEquals("HTTPS://BISTRO-VZOR.EXAMPLE/kuryr/", MainActivity.safeUrl("HTTPS://BISTRO-VZOR.EXAMPLE/kuryr/"));
        // Each of these falls back to HOME: a protocol-relative or foreign host, user info, a
        // port, a path that only starts with the letters kuryr, plain http, and a site path
        // outside /kuryr.
        for (String bad : new String[]{ "//jinde.example/kuryr/", "https://jinde.example/kuryr/",
                "https://user@bistro-vzor.example/kuryr/", "https://bistro-vzor.example:8443/kuryr/",
                SITE + "/kuryrx", "http://bistro-vzor.example/kuryr/", "/menu" })
            assertEquals(bad, MainActivity.HOME, MainActivity.safeUrl(bad));
        assertFalse(MainActivity.ours(null));
        // ours needs a host: "https:/kuryr" parses with none and is rejected, while a mixed-case
        // www host is accepted.
        assertFalse(MainActivity.ours(Uri.parse("https:/kuryr")));
        assertTrue(MainActivity.ours(Uri.parse("https://WWW.Bistro-Vzor.example/")));
    }
}
