package cz.syrizo.kuryr;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: Android starts the content providers the manifest declares (Robolectric does
 * not), then launches MainActivity with an Intent.
 */
final class Host {
    private Host() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static void startProviders() throws Exception {
        FirebaseApp.clearInstancesForTest();
        for (ProviderInfo p : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(
                (Class<ContentProvider>) Class.forName(p.name), p.authority);
    }

    /** As the launcher does: the manifest's launch Intent, with the extras and data given. */
    static MainActivity launch(Intent in) throws Exception {
        startProviders();
        Intent start = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (in != null) start.putExtras(in).setData(in.getData());
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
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
