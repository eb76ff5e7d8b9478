package se.melroro.ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the ads SDK once per process; work that needs the SDK waits until it is ready. It also
 * holds the native ads shared by the screens that show them.
 */
public class AdsInitializer {
    private static AdsInitializer instance;

    private final List<Runnable> waiting = new ArrayList<>();
    private final Context context;
    private boolean ready;
    private NativeAdsLoader nativeAds;

    private AdsInitializer(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new AdsInitializer(context.getApplicationContext());
        MobileAds.initialize(instance.context, instance::onReady);
    }

    public static AdsInitializer getInstance() {
        return instance;
    }

    private void onReady() {
        ready = true;
        for (Runnable runnable : waiting) {
            runnable.run();
        }
        waiting.clear();
    }

    public void runWhenReady(Runnable runnable) {
        if (ready) {
            runnable.run();
        } else {
            waiting.add(runnable);
        }
    }

    public NativeAdsLoader getNativeAds() {
        if (nativeAds == null) {
            nativeAds = new NativeAdsLoader(context, "ca-app-pub-0000000000000000/0000000005");
        }
        return nativeAds;
    }
}
