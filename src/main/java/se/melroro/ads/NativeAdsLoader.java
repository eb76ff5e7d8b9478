/*
 * Keeps a list of native ad slots and fills them one ad at a time. Each loaded ad goes into the
 * first empty slot and triggers the next load; if no slot is empty, the ad waits in pendingAd
 * until requestAd or getAd creates a slot for it. Listeners learn of filled slots through
 * AdReadyEvent posts on the event bus. The first load starts once the ads initializer is ready,
 * and a failed load is retried only when a new slot is requested.
 */
package se.melroro.ads;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import events.Events;
import events.MutableEvent;
import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import se.melroro.common.backend.Server;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.StreamUtils;

public class NativeAdsLoader {
    private final Logging.Logger logger = new Logging.Logger("Melroro.NativeAdsLoader");

    /**
     * ad stays null until an ad arrives; loadedAt is a nanosecond timestamp.
     */
    private static class Slot {
        public NativeAd ad;
        public long loadedAt;
    }

    public static class AdReadyEvent {
        public NativeAd ad;
        public int slotIndex;
    }

    private final Context context;
    private final String adUnitId;
    private final List<Slot> slots = new ArrayList<>();
    /**
     * Holds at most one ad; a second arrival while no slot is empty replaces it.
     */
    private NativeAd pendingAd;
    /**
     * Set when a load fails; requestAd clears it and retries when it adds a new slot.
     */
    private boolean loadFailed;

    private final MutableEvent eventBus = Events.create();

    public NativeAdsLoader(Context context, String adUnitId) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;

        AdsInitializer.getInstance().runWhenReady(this::loadAd);
    }

    /**
     * Test mode swaps in a fixed test unit id.
     */
    private String getAdUnitId() {
        String adUnitId = this.adUnitId;
        if (Server.isTestMode()) {
            adUnitId = "ca-app-pub-3940256099942544/2247696110";
        }
        return adUnitId;
    }

    private static void destroySlot(Slot it) {
        if (it.ad != null) {
            it.ad.destroy();
        }
    }

    private static boolean isSlotEmpty(Slot it) {
        return it.ad == null;
    }

    private void loadAd() {
        logger.info("Loading ad");

        AdLoader.Builder builder = new AdLoader.Builder(context, getAdUnitId());
        builder.forNativeAd(this::onAdLoaded).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                logger.info("Ad failed to load");
                loadFailed = true;
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    private void onAdLoaded(NativeAd ad) {
        logger.info("Ad loaded");

        // Slots fill in index order, so slot 2 gets an ad only after slots 0 and 1 hold one.
        OptionalInt firstEmptySlot = StreamUtils.findFirstIndex(slots, it -> isSlotEmpty((Slot) it));
        if (firstEmptySlot.isPresent()) {
            int slotIndex = firstEmptySlot.getAsInt();
            Slot slot = slots.get(slotIndex);
            slot.ad = ad;
            slot.loadedAt = System.nanoTime();

            // Loads chain: each ad placed in a slot starts the next request, while an ad parked as
            // pending starts none, so loading pauses until a slot takes it.
            loadAd();

            AdReadyEvent event = new AdReadyEvent();
            event.ad = ad;
            event.slotIndex = slotIndex;
            eventBus.post(event);
        } else {
            pendingAd = ad;
        }
    }

    public void clearSlots() {
        // Each held ad is destroyed before the slots are dropped; pendingAd is kept for the next
        // slot 0.
        slots.forEach(NativeAdsLoader::destroySlot);
        slots.clear();
    }

    /**
     * An index below the size returns that slot's ad, which may still be null. An index equal to
     * the size adopts the pending ad into a new slot and starts the next load. Anything else
     * returns null. This path posts no event because the ad is returned directly.
     */
    public NativeAd getAd(int slotIndex) {
        if (slots.size() > slotIndex) {
            return slots.get(slotIndex).ad;
        } else if (slots.size() == slotIndex && pendingAd != null) {
            Slot slot = new Slot();
            slot.ad = pendingAd;
            slot.loadedAt = SystemClock.elapsedRealtimeNanos();
            slots.add(slot);

            pendingAd = null;
            loadAd();

            return slot.ad;
        } else {
            return null;
        }
    }

    public Observable getEventBus() {
        return eventBus;
    }

    /**
     * Slots must be requested in order: with 3 slots, requestAd(3) adds a slot, requestAd(2) does
     * nothing and requestAd(5) logs an error. A new slot takes the pending ad at once and posts an
     * event; otherwise it stays empty until onAdLoaded fills it.
     */
    public void requestAd(int slotIndex) {
        if (slots.size() == slotIndex) {
            Slot slot = new Slot();
            slots.add(slot);

            if (pendingAd != null) {
                slot.ad = pendingAd;
                slot.loadedAt = SystemClock.elapsedRealtimeNanos();
                pendingAd = null;
                loadAd();

                AdReadyEvent event = new AdReadyEvent();
                event.ad = slot.ad;
                event.slotIndex = slotIndex;
                eventBus.post(event);
            } else if (loadFailed) {
                loadFailed = false;
                loadAd();
            }
        } else if (slots.size() < slotIndex) {
            logger.severe("Ad %d requested, but we only have %d previously registered", slotIndex, slots.size());
        }
    }
}
