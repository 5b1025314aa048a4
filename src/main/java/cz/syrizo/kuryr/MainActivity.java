/*
 * Hosts one WebView that shows the courier pages of a single domain inside a pull-to-refresh
 * layout, and connects those pages to native features. onCreate builds the views, configures the
 * WebView and its two clients, and loads a start address taken from the launch intent. onNewIntent
 * does the same for later intents, and both pass the address through safeUrl. File choosing,
 * camera capture and geolocation are asynchronous: the WebView callback waits in a field (fileCb
 * or geoCb) until onActivityResult or onRequestPermissionsResult answers and clears it. Bridge
 * lets page JavaScript read the push token that onCreate and PushService store in the "app"
 * preferences, and ask for notification permission.
 */
package cz.syrizo.kuryr;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    static final String HOME = "https://bistro-vzor.example/kuryr/";
    /**
     * RQ_FILE serves both the system picker and the camera, so onActivityResult tells them apart
     * only by what the returned intent contains.
     */
    private static final int RQ_FILE = 1, RQ_NOTIF = 2, RQ_CAM = 3, RQ_GEO = 4;
    private WebView web; private SwipeRefreshLayout swipe;
    /**
     * fileCb holds at most one pending chooser callback. photoUri is the camera output target and
     * is set only after openCamera has built its capture intent.
     */
    private ValueCallback<Uri[]> fileCb; private Uri photoUri;
    /**
     * Kept only while the location permission dialog is open, then answered and cleared in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCb; private String geoOrigin;

    /** Verze webového rozhraní hlášená webu (user agent, úvodní adresa, most). */
    private static final int WEB_V = BuildConfig.WEB_V;

    /**
     * True only for an https URI whose host, compared case-insensitively, is exactly one of the
     * two allowed hosts. Subdomains, other schemes and a null URI give false, and port and path
     * are not checked here.
     */
    static boolean ours(Uri u) {
        return u != null && "https".equalsIgnoreCase(u.getScheme())
            && ((u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT)).equals("bistro-vzor.example")
             || (u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT)).equals("www.bistro-vzor.example"));
    }
    /** Jen adresy pod /kuryr/ na naší doméně; cokoli jiného vede na domovskou stránku. */
    static String safeUrl(String s) {
        // Null is returned only for null or empty input, so callers can fall back to another
        // source. Any non-empty input yields either the normalized URL or HOME.
        if (s == null || s.isEmpty()) return null;
        // A single leading slash marks a path on the main host, which gets the https origin
        // prepended. "//host/..." is left as is, parses without a scheme and so fails ours.
        Uri u = Uri.parse(s.startsWith("/") && !s.startsWith("//") ? "https://bistro-vzor.example" + s : s);
        String p = u.getPath() == null ? "" : u.getPath();
        // An explicit port or user info also leads to HOME. The path must be /kuryr itself or lie
        // below it, so "/kuryrx" is rejected.
        if (ours(u) && u.getUserInfo() == null && u.getPort() == -1
                && (p.equals("/kuryr") || p.startsWith("/kuryr/")))
            return u.toString();
        return HOME;
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // channel() skips channels that already exist, so calling it on every start costs little.
        PushService.channel(this);

        swipe = new SwipeRefreshLayout(this); web = new WebView(this);
        swipe.addView(web); setContentView(swipe);
        // Pads the layout by the system bars, the display cutout and the keyboard, and consumes
        // those insets, keeping page content out of those areas.
        ViewCompat.setOnApplyWindowInsetsListener(swipe, (v, swi) -> {
            Insets in = swi.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            v.setPadding(in.left, in.top, in.right, in.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        swipe.setOnRefreshListener(() -> web.reload());
        // The refresh gesture starts only when the page is scrolled to the very top; otherwise the
        // swipe scrolls the page.
        swipe.setOnChildScrollUpCallback((p, c) -> web.getScrollY() > 0);

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true); ws.setLoadWithOverviewMode(false);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setGeolocationEnabled(true);
        ws.setAllowFileAccess(false); ws.setAllowContentAccess(false);
        // Text zoom follows the system font scale but is capped at 115%. A font scale of 1.3 gives
        // 130, which is clamped to 115, while 0.9 gives 90 unchanged.
        int scale = Math.round(getResources().getConfiguration().fontScale * 100f);
        ws.setTextZoom(Math.min(115, scale));
        // The page recognises the app by a suffix such as " SyrizoApp/114".
        ws.setUserAgentString(ws.getUserAgentString() + " SyrizoApp/" + WEB_V);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused for this WebView. First-party cookies are flushed in
        // onPageFinished so that a login persists.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.addJavascriptInterface(new Bridge(), "SyrizoApp");

        // Stahování souborů se předá prohlížeči.
        web.setDownloadListener((url, ua, cd, mime, len) -> browser(Uri.parse(url)));

        web.setWebViewClient(new WebViewClient() {
            // Returning false keeps the navigation inside the WebView, and returning true means
            // the app handled it.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl(); String h = u.getHost() == null ? "" : u.getHost();
                // Ve WebView zůstávají jen https stránky naší domény (kromě .apk).
                if ("https".equals(u.getScheme())
                        && (h.equals("bistro-vzor.example") || h.equals("www.bistro-vzor.example"))
                        && !u.getPath().endsWith(".apk")) return false;
                // Hosts that only end in the domain name, and .apk links on the domain itself, go
                // to an external browser. Any other URL, including schemes such as tel: or
                // mailto:, is offered to any app, and is ignored if no app can take it.
                if (h.endsWith("bistro-vzor.example")) {
                    browser(u);
                } else {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                    catch (ActivityNotFoundException ignored) {}
                }
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Stops the refresh spinner and writes cookies to persistent storage once a page
                // has loaded.
                swipe.setRefreshing(false); CookieManager.getInstance().flush();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb,
                    FileChooserParams p) {
                // An earlier pending chooser is answered with null first, so it is not left
                // waiting forever.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                // For capture requests, a missing camera permission is requested first, and the
                // flow continues in onRequestPermissionsResult with RQ_CAM. Returning true tells
                // the WebView the callback will be answered later.
                if (p.isCaptureEnabled()) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{ Manifest.permission.CAMERA }, RQ_CAM);
                        return true;
                    }
                    openCamera();
                } else {
                    Intent in = p.createIntent();
                    // If no app handles the chooser intent, the callback is answered and cleared,
                    // and false is returned.
                    try { startActivityForResult(in, RQ_FILE); }
                    catch (ActivityNotFoundException e) { fileCb.onReceiveValue(null); fileCb = null; return false; }
                }
                return true;
            }
            // Grants every resource the page asked for in one call, or denies the whole request
            // for other origins.
            @Override public void onPermissionRequest(PermissionRequest r) {
                // oprávnění jen pro naši doménu
                if (ours(r.getOrigin())) r.grant(r.getResources());
                else r.deny();
            }
            /**
             * Polohu dostane jen naše doména; bez systémového oprávnění se o něj nejdřív požádá.
             */
            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin,
                    GeolocationPermissions.Callback cb
            ) {
                if (!ours(Uri.parse(origin))) {
                    // The last argument, false, means the decision is not remembered, so the next
                    // request asks again.
                    cb.invoke(origin, false, false);
                    return;
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    cb.invoke(origin, true, false);
                    return;
                }
                // The callback and origin wait here for the RQ_GEO result; a later prompt
                // overwrites them.
                geoCb = cb;
                geoOrigin = origin;
                ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION }, RQ_GEO);
            }
        });

        // odkaz z notifikace přichází v extra „url“, jinak z dat intentu; obojí projde safeUrl
        Uri ld = getIntent().getData();
        // The url extra from a notification wins, and the intent data is used only when the extra
        // is missing or empty. With neither, the home page loads with query parameters, for
        // example HOME?app=nativ&v=114.
        String first = safeUrl(getIntent().getStringExtra("url"));
        if (first == null && ld != null) first = safeUrl(ld.toString());
        web.loadUrl(first == null ? HOME + "?app=nativ&v=" + WEB_V : first);

        // Stores the current push token for Bridge.token(); PushService.onNewToken writes the same
        // key whenever the token changes.
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(t -> prefs().edit().putString("fcm", t).apply());
    }

    /**
     * Creates a timestamped file in the cache folder "foto", shares it through the FileProvider
     * authority, and asks a camera app to write there with write permission granted. The result
     * returns under RQ_FILE, and any exception answers the chooser with null.
     */
    private void openCamera() {
        try {
            File dir = new File(getCacheDir(), "foto"); dir.mkdirs();
            File f = new File(dir, "foto-" + System.currentTimeMillis() + ".jpg");
            photoUri = FileProvider.getUriForFile(this, "cz.syrizo.kuryr.files", f);
            Intent ci = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ci.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            ci.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(ci, RQ_FILE);
        } catch (Exception e) {
            if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
        }
    }

    @Override protected void onActivityResult(int rq, int rc, Intent d) {
        super.onActivityResult(rq, rc, d);
        // Results for other requests, or with no pending chooser, are ignored.
        if (rq != RQ_FILE || fileCb == null) return;
        Uri[] res = null;
        // On success a single data URI wins over several clip items, and if neither is present the
        // camera output file is returned. A cancel yields null. Both fields are cleared afterwards
        // so the next chooser starts fresh.
        if (rc == RESULT_OK) {
            if (d != null && d.getData() != null) res = new Uri[]{ d.getData() };
            else if (d != null && d.getClipData() != null) {
                int n = d.getClipData().getItemCount(); res = new Uri[n];
                for (int i = 0; i < n; i++) res[i] = d.getClipData().getItemAt(i).getUri();
            } else if (photoUri != null) res = new Uri[]{ photoUri };
        }
        fileCb.onReceiveValue(res); fileCb = null; photoUri = null;
    }

    @Override public void onRequestPermissionsResult(int rq, String[] p, int[] g) {
        super.onRequestPermissionsResult(rq, p, g);
        if (rq == RQ_GEO && geoCb != null) {
            boolean ok = false;
            // Location is allowed if either fine or coarse was granted.
            for (int x : g) ok = ok || x == PackageManager.PERMISSION_GRANTED;
            // The location grant is passed to the page without being remembered; a result with no
            // grants, as after a dismissed dialog, denies.
            geoCb.invoke(geoOrigin, ok, false); geoCb = null;
            return;
        }
        if (rq == RQ_CAM) {
            // A granted camera permission resumes openCamera; a denial answers the pending chooser
            // with null.
            if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) openCamera();
            else if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
        }
        if (rq == RQ_NOTIF) {
            // Reports the current notification state to the page through window.syrizoNotif, but
            // only if the page defined that function.
            web.evaluateJavascript("window.syrizoNotif && window.syrizoNotif("
                + notifOk() + ")", null);
        }
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Follows the same priority as onCreate, but loads nothing when neither source is present,
        // so the current page stays.
        String u = safeUrl(i.getStringExtra("url"));
        if (u == null && i.getData() != null) u = safeUrl(i.getData().toString());
        if (u != null) web.loadUrl(u);
    }

    @Override public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when no
        // history is left.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("app", MODE_PRIVATE);
    }
    private boolean notifOk() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }
    /**
     * Tries any app in the browser category through a selector, then two specific browser
     * packages, then any ACTION_VIEW handler. Each failure falls through to the next attempt, and
     * a failure of the last one is ignored.
     */
    private void browser(Uri u) {
        Intent in = new Intent(Intent.ACTION_VIEW, u)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        in.setSelector(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_APP_BROWSER));
        try { startActivity(in); return; } catch (Exception ignored) {}
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u)
                    .setPackage("com.android.chrome"));
            return;
        } catch (Exception ignored) {}
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u)
                    .setPackage("com.sec.android.app.sbrowser"));
            return;
        } catch (Exception ignored) {}
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
        catch (Exception ignored) {}
    }

    /** Rozhraní dostupné JavaScriptu stránky jako „SyrizoApp“. */
    class Bridge {
        /**
         * Returns "" until a token has been stored.
         */
        @JavascriptInterface public String token() { return prefs().getString("fcm", ""); }
        @JavascriptInterface public boolean notifications() { return notifOk(); }
        @JavascriptInterface public int version() { return WEB_V; }
        /** Balíček, ze kterého byla aplikace nainstalována; "" při chybě. */
        @JavascriptInterface public String installer() {
            try {
                // Uses getInstallSourceInfo from Android 11 (R) and the older method below that.
                // String.valueOf turns a null installer into the text "null", while an exception
                // gives "".
                return String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                    : getPackageManager().getInstallerPackageName(getPackageName()));
            } catch (Exception e) { return ""; }
        }
        @JavascriptInterface public void askNotifications() {
            // JavaScript interface methods run off the UI thread, so the work is posted to it.
            runOnUiThread(() -> {
                // Below Android 13 there is no runtime notification permission, so ask is false
                // there.
                boolean ask = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED;
                // The system dialog is shown at most once because of the "asked" flag. Later calls
                // open the app's notification settings if notifications are off, or report true to
                // the page at once.
                if (ask && !prefs().getBoolean("asked", false)) {
                    prefs().edit().putBoolean("asked", true).apply();
                    ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS }, RQ_NOTIF);
                } else if (!notifOk()) {
                    Intent in = new Intent(
                        Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    try { startActivity(in); } catch (Exception ignored) {}
                } else {
                    web.evaluateJavascript("window.syrizoNotif && window.syrizoNotif(true)", null);
                }
            });
        }
    }
}
