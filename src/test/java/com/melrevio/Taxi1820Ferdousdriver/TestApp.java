package com.melrevio.Taxi1820Ferdousdriver;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import java.util.Arrays;
import java.util.Comparator;
import org.robolectric.Robolectric;

/**
 * Robolectric does not create the manifest's content providers (robolectric issue 8461), but
 * Firebase (FirebaseInitProvider) and Picasso (PicassoProvider) initialise themselves in one.
 * This does what Android does: create every provider of the manifest, highest initOrder first,
 * before Application.onCreate. Selected in robolectric.properties (application=...); if the app
 * has its own Application class, extend that instead.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> -p.initOrder));
            for (ProviderInfo p : providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class))
                        .create(p);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate(); // on Android, providers are created before Application.onCreate
    }
}
