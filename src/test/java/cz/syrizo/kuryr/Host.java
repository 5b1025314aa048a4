package cz.syrizo.kuryr;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The host's part: Android starts the content providers the manifest declares (Robolectric does
 * not), then launches MainActivity with an Intent. Each test is a new process: the static state
 * that Firebase and FileProvider keep from an earlier test is cleared first.
 */
final class Host {
    private Host() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static void startProviders() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        for (ProviderInfo p : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
    }

    /** Starts MainActivity with the Intent given, or with the launcher's when it is null. */
    static ActivityController<MainActivity> launch(Intent in) throws Exception {
        startProviders();
        Intent start = in != null ? in
            : app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    static WebView web(MainActivity a) {
        ViewGroup swipe = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            View v = swipe.getChildAt(i);
            if (v instanceof WebView) return (WebView) v;
        }
        throw new AssertionError("no WebView");
    }
}
