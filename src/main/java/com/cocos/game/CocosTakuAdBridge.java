/*
 * Passes JSON requests from the game's script layer to the ad SDK on Android and reports each ad
 * lifecycle step back as a JSON event through JsbBridge. dispatch parses a payload on the UI
 * thread, and handle routes it by action (layout, initialize, load, show, cancel, hide) and by
 * format (splash, interstitial, rewarded, banner, feed). All state is static: one activity, one
 * live ad object per format, host FrameLayouts laid over the content view, and generation counters
 * or identity checks that make callbacks from a replaced ad do nothing. attach must run before
 * dispatch, and initialize must succeed before load, show, cancel or hide take effect.
 * Interstitial and rewarded ads are loaded when shown and displayed as soon as they load, each
 * tracked by an AdOpportunity that stamps its events with an id and an elapsed time.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anythink.banner.api.ATBannerExListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdSourceStatusListener;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.ATSDKInitListener;
import com.anythink.core.api.AdError;
import com.anythink.core.api.IATThirdPartyMaterial;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialExListener;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeDislikeListener;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.api.NativeAd;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoExListener;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashExListener;
import com.cocos.lib.JsbBridge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds static members only; the private constructor below prevents instances.
 */
public final class CocosTakuAdBridge {
    private static final String TAG = "CocosTakuAdBridge";

    /**
     * Set by attach and used for every UI-thread hop, every view and every SDK object, so dispatch
     * drops requests while it is still null.
     */
    private static Activity activity;

    /**
     * Becomes true only in the SDK success callback; every action other than layout and initialize
     * is refused while it is false.
     */
    private static boolean initialized;

    /**
     * Fixed at initialize time; when true, each splash, interstitial and rewarded load also
     * attaches a per-source status listener from sourceStatus.
     */
    private static boolean sdkLoggingEnabled;

    /**
     * Stops a second SDK init while the first one's callback is still pending; it is cleared on
     * both success and failure, so a failed init can be retried.
     */
    private static boolean initializing;

    /**
     * Id from the last interstitial show request; a later request with the same non-empty id is
     * ignored, even after the earlier one has finished.
     */
    private static String lastInterstitialOpportunityId = "";

    /**
     * Same rule as the interstitial id above, for rewarded show requests.
     */
    private static String lastRewardedOpportunityId = "";

    /**
     * Live ad objects for each format; null means nothing is in flight, and listeners compare
     * against these fields to tell whether they still own the slot.
     */
    private static ATSplashAd splash;

    private static ATInterstitial interstitial;

    private static ATRewardVideoAd rewarded;

    private static ATBannerView banner;

    private static ATNative nativeLoader;

    private static NativeAd nativeAd;

    /**
     * Placement of the current feed; hide resets it to empty, and showFeed compares against it to
     * decide whether a reload is needed.
     */
    private static String nativePlacement = "";

    /**
     * Last rect sent by a layout action, as fractions of the content view (x, y, width, height)
     * plus a visible flag; it is kept across loads, so a new host takes the last layout.
     */
    private static JSONObject feedLayout;

    private static JSONObject bannerLayout;

    /**
     * Hosts are added over the activity with addContentView; a non-null splashHost means a splash
     * is on screen and blocks new splash loads and shows.
     */
    private static FrameLayout splashHost;

    private static FrameLayout bannerHost;

    private static FrameLayout feedHost;

    /**
     * Each counter is bumped whenever its format is torn down or reloaded; each load captures the
     * new value, and callbacks carrying an older value return early.
     */
    private static long splashGeneration;

    private static long bannerGeneration;

    private static long feedGeneration;

    private static String splashPlacement = "";

    /**
     * Set by a splash show; when a load completes while it is set, the splash is displayed at
     * once, otherwise the loaded splash waits for the next show.
     */
    private static boolean splashRequested;

    /**
     * True from loadAd until the first load outcome; onAdLoaded and failSplash act only while it
     * is true, so only the first outcome counts.
     */
    private static boolean splashLoading;

    private static String bannerPlacement = "";

    /**
     * showBanner reloads only when neither bannerLoading nor bannerReady is set, so a banner that
     * failed to load is requested again on the next show.
     */
    private static boolean bannerLoading;

    private static boolean bannerReady;

    /**
     * Play the same role for the feed as the banner flags above, read by showFeed.
     */
    private static boolean feedLoading;

    private static boolean feedReady;

    /**
     * Opportunity for the splash, interstitial and rewarded attempt in flight; the interstitial
     * and rewarded ones are cleared together with their ad objects.
     */
    private static AdOpportunity splashOpportunity;

    private static AdOpportunity interstitialOpportunity;

    private static AdOpportunity rewardedOpportunity;

    /**
     * Maximum time from the show request to the load result for the ad still to be shown; for
     * example, an interstitial that loads 25000 ms after the request ends as load_timeout.
     */
    private static final long INTERSTITIAL_WAIT_MS = 20_000L;

    /**
     * Same limit for rewarded video, measured from AdOpportunity creation with the monotonic
     * clock.
     */
    private static final long REWARDED_WAIT_MS = 60_000L;

    private CocosTakuAdBridge() {
    }

    /**
     * A later call replaces the activity for all further requests and for callbacks that read the
     * field afterwards.
     */
    public static void attach(Activity value) {
        activity = value;
        Log.i(TAG, "bridge attached");
    }

    /**
     * May be called from any thread; the work is posted to the UI thread, so all static state is
     * read and written on that one thread.
     */
    public static void dispatch(String payload) {
        Activity current = activity;
        if (current == null || payload == null) {
            Log.e(TAG, "dispatch ignored: activity=" + (current != null)
                + ", payload=" + (payload != null));
            return;
        }
        current.runOnUiThread(() -> {
            try {
                JSONObject request = new JSONObject(payload);
                Log.i(TAG, "dispatch action=" + request.optString("action")
                    + " format=" + request.optString("format")
                    + " placement=" + request.optString("placementId"));
                handle(request);
            } catch (Exception exception) {
                Log.e(TAG, "dispatch failed", exception);
                event("sdk", "", "bridge_error", "error", exception.getMessage());
            }
        });
    }

    /**
     * Returns the share of the window height taken by 298 dp, capped at 0.65; for example, at
     * density 3 dp(298) is 894, and in a 2400 px tall window that gives 0.3725.
     */
    public static float getFeedReservedHeightRatio() {
        Activity current = activity;
        // Without an activity, density cannot be read, so a fixed 0.40 is returned.
        if (current == null) {
            return 0.40f;
        }
        int rootHeight = current.getWindow().getDecorView().getHeight();
        // Before the decor view is laid out its height is 0, so the display height stands in;
        // Math.max(1, ...) below also prevents division by zero.
        if (rootHeight <= 0) {
            rootHeight = current.getResources().getDisplayMetrics().heightPixels;
        }
        return Math.min(0.65f, (float) dp(298) / Math.max(1, rootHeight));
    }

    /**
     * Returns the package versionName, or an empty string when there is no activity, no name, or
     * the lookup throws.
     */
    public static String getAppVersion() {
        Context current = activity;
        if (current == null) {
            return "";
        }
        try {
            PackageInfo info = current.getPackageManager()
                .getPackageInfo(current.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Uses the long version code from API 28 on and the older int field before that; returns an
     * empty string on any failure.
     */
    public static String getAppBuild() {
        Context current = activity;
        if (current == null) {
            return "";
        }
        try {
            PackageInfo info = current.getPackageManager()
                .getPackageInfo(current.getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
            return String.valueOf(code);
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * layout and initialize are accepted before the SDK is ready; any other action needs
     * initialized, and an unknown action does nothing.
     */
    private static void handle(JSONObject request) {
        String action = request.optString("action");
        if ("layout".equals(action)) {
            String format = request.optString("format");
            if ("banner".equals(format)) {
                // A request without a rect stores null, which makes applyInlineLayout skip and
                // leaves the host's current position and visibility as they are.
                bannerLayout = request.optJSONObject("rect");
            } else if ("feed".equals(format)) {
                feedLayout = request.optJSONObject("rect");
            }
            // Reapplies the layout at once to a host that already exists; with no host, the rect
            // is only stored for the next load.
            applyInlineLayout(format);
            return;
        }
        if ("initialize".equals(action)) {
            initialize(request.optString("appId"), request.optString("appKey"),
                request.optBoolean("adLoggingEnabled", false));
            return;
        }
        if (!initialized) {
            event("sdk", "", "not_initialized", "error", "广告 SDK 尚未初始化");
            return;
        }
        String format = request.optString("format");
        // Trimmed, so a placement made only of spaces counts as empty and is rejected by load and
        // show.
        String placementId = request.optString("placementId").trim();
        if ("load".equals(action)) {
            load(format, placementId);
        } else if ("show".equals(action)) {
            show(format, placementId, request.optString("userId"),
                request.optString("userCustomData"),
                request.optString("opportunityId"));
        } else if ("cancel".equals(action)) {
            cancel(format, request.optString("opportunityId"));
        } else if ("hide".equals(action)) {
            hide(format);
        }
    }

    /**
     * Checks the inputs, then guards against re-entry; a repeat call after success reports
     * native_initialized again, and a call during a pending init reports initialize_pending.
     */
    private static void initialize(String appId,
                                   String appKey,
                                   boolean loggingEnabled) {
        Log.i(TAG, "initialize requested appIdPresent=" + !appId.isEmpty()
            + " appKeyPresent=" + !appKey.isEmpty());
        if (activity == null || appId.isEmpty() || appKey.isEmpty()) {
            event("sdk", "", "initialize_failed", "error", "后台缺少 App ID 或 App Key");
            return;
        }
        if (initialized) {
            event("sdk", "", "native_initialized", "success", "SDK 已初始化");
            return;
        }
        if (initializing) {
            event("sdk", "", "initialize_pending", "info", "SDK 正在初始化");
            return;
        }
        // Logging is stored before init so that every later load reads the same setting.
        initializing = true;
        sdkLoggingEnabled = loggingEnabled;
        try {
            Log.i(TAG, "initializing TopOn SDK");
            ATSDK.setNetworkLogDebug(loggingEnabled);
            // The init callbacks may arrive off the UI thread, so their state changes are posted
            // back to it before the flags are touched.
            ATSDK.init(activity.getApplicationContext(), appId, appKey, null,
                new ATSDKInitListener() {
                    @Override
                    public void onSuccess() {
                        // The SDK is started before initialized is set, so no load can be handled
                        // before start has been called.
                        ATSDK.start();
                        activity.runOnUiThread(() -> {
                            initializing = false;
                            initialized = true;
                            Log.i(TAG, "TopOn SDK initialized");
                            event("sdk", "", "native_initialized", "success", "");
                        });
                    }

                    @Override
                    public void onFail(String reason) {
                        activity.runOnUiThread(() -> {
                            initializing = false;
                            initialized = false;
                            Log.e(TAG, "TopOn SDK initialize failed: " + reason);
                            event("sdk", "", "initialize_failed", "error",
                                reason == null ? "unknown" : reason);
                        });
                    }
                });
        } catch (Exception exception) {
            // A synchronous throw from init resets both flags so that a later initialize can try
            // again.
            initializing = false;
            initialized = false;
            Log.e(TAG, "TopOn SDK initialize failed", exception);
            event("sdk", "", "initialize_failed", "error", exception.getMessage());
        }
    }

    /**
     * Rejects an empty placement; interstitial and rewarded ignore load, banner and feed replace
     * whatever they currently show, and an unknown format is reported under sdk.
     */
    private static void load(String format, String placementId) {
        if (placementId.isEmpty()) {
            event(format, placementId, "load_failed", "error", "广告位为空");
            return;
        }
        Log.i(TAG, "load requested: " + format);
        try {
            switch (format) {
                case "splash" -> loadSplash(placementId);
                case "interstitial", "rewarded" -> {
                    // These formats are loaded only when they are shown.
                }
                case "banner" -> loadBanner(placementId);
                case "feed" -> loadFeed(placementId);
                default -> event("sdk", placementId, "unknown_format", "error", format);
            }
        } catch (Exception exception) {
            Log.e(TAG, "load failed format=" + format + " placement=" + placementId, exception);
            event(format, placementId, "load_failed", "error", errorText(exception));
        }
    }

    /**
     * Splash shows wait for or reuse a loaded splash; interstitial and rewarded start a fresh
     * load-then-show attempt; banner and feed reload only when needed.
     */
    private static void show(String format,
                             String placementId,
                             String userId,
                             String userCustomData,
                             String opportunityId) {
        if (placementId.isEmpty()) {
            event(format, placementId, "show_failed", "error", "广告位为空");
            return;
        }
        Log.i(TAG, "show requested: " + format);
        try {
            switch (format) {
                case "splash" -> {
                    // A splash already on screen wins; the new request is dropped without any
                    // event.
                    if (splashHost != null) {
                        return;
                    }
                    splashRequested = true;
                    // Reuses a ready splash only if it was loaded for this same placement;
                    // otherwise loadSplash starts a load that displays on completion because
                    // splashRequested is set.
                    if (splash != null && placementId.equals(splashPlacement)
                        && splash.isAdReady()) {
                        displaySplash();
                    } else {
                        loadSplash(placementId);
                    }
                }
                case "interstitial" -> {
                    // Only one interstitial attempt exists at a time; a request made while one is
                    // pending is dropped silently.
                    if (interstitial != null) {
                        return;
                    }
                    // Suppress only a repeated request for the same opportunity.
                    if (!opportunityId.isEmpty()
                        && opportunityId.equals(lastInterstitialOpportunityId)) {
                        return;
                    }
                    // An empty id never suppresses a request; AdOpportunity then creates a random
                    // UUID for the attempt.
                    lastInterstitialOpportunityId = opportunityId;
                    loadInterstitial(new AdOpportunity(
                        format, placementId, opportunityId));
                }
                case "rewarded" -> {
                    // One rewarded attempt at a time, with the same duplicate-id rule as the
                    // interstitial above.
                    if (rewarded != null) {
                        return;
                    }
                    if (!opportunityId.isEmpty()
                        && opportunityId.equals(lastRewardedOpportunityId)) {
                        return;
                    }
                    lastRewardedOpportunityId = opportunityId;
                    loadRewarded(
                        new AdOpportunity(format, placementId, opportunityId),
                        userId,
                        userCustomData);
                }
                case "banner" -> showBanner(placementId);
                case "feed" -> showFeed(placementId);
                default -> event("sdk", placementId, "unknown_format", "error", format);
            }
        } catch (Exception exception) {
            Log.e(TAG, "show failed format=" + format + " placement=" + placementId, exception);
            // When an attempt is pending, finishing it through finishInterstitial or
            // finishRewarded clears the slot and tags the event with the opportunity's id; if the
            // throw came before the opportunity was stored, a plain show_failed is sent instead.
            if ("interstitial".equals(format) && interstitialOpportunity != null) {
                finishInterstitial(interstitial, interstitialOpportunity,
                    "show_failed", errorText(exception), null, null);
                return;
            }
            if ("rewarded".equals(format) && rewardedOpportunity != null) {
                finishRewarded(rewarded, rewardedOpportunity,
                    "show_failed", errorText(exception), null, null);
                return;
            }
            // A splash failure also tears down any host and state so that the next show can start
            // over.
            if ("splash".equals(format)) {
                dismissSplash();
            }
            event(format, placementId, "show_failed", "error", errorText(exception));
        }
    }

    /**
     * A splash is dismissed whatever id is given; interstitial and rewarded are cancelled only
     * when matchesOpportunity accepts the id.
     */
    private static void cancel(String format, String opportunityId) {
        if ("splash".equals(format)) {
            dismissSplash();
            return;
        }
        if ("interstitial".equals(format)
            && matchesOpportunity(interstitialOpportunity, opportunityId)) {
            cancelOpportunity(interstitialOpportunity);
            // Clearing the slot makes every later callback from that SDK object fail its identity
            // check, so the cancel event is the last one reported for the attempt.
            interstitial = null;
            interstitialOpportunity = null;
            return;
        }
        if ("rewarded".equals(format)
            && matchesOpportunity(rewardedOpportunity, opportunityId)) {
            cancelOpportunity(rewardedOpportunity);
            rewarded = null;
            rewardedOpportunity = null;
        }
    }

    /**
     * An empty id matches any pending attempt; for example, cancelling with id "" ends the current
     * rewarded attempt whatever its id.
     */
    private static boolean matchesOpportunity(AdOpportunity opportunity,
                                             String opportunityId) {
        return opportunity != null
            && (opportunityId.isEmpty()
                || opportunity.opportunityId.equals(opportunityId));
    }

    /**
     * The event name tells whether the bridge had already called the SDK's show before the cancel
     * arrived.
     */
    private static void cancelOpportunity(AdOpportunity opportunity) {
        opportunity.reportEvent(
            opportunity.showStarted
                ? "cancelled_after_show_call"
                : "cancelled_before_show",
            "info",
            "",
            null);
    }

    /**
     * Sends a hidden event even when nothing was showing; the generation is bumped before destroy,
     * so callbacks fired during teardown fail the generation check.
     */
    private static void hide(String format) {
        if ("banner".equals(format)) {
            event("banner", bannerPlacement, "hidden", "info", "");
            bannerGeneration++;
            if (banner != null) {
                banner.destroy();
            }
            banner = null;
            bannerPlacement = "";
            removeFromParent(bannerHost);
            bannerHost = null;
        } else if ("feed".equals(format)) {
            event("feed", nativePlacement, "hidden", "info", "");
            // feedLoading and feedReady are left as they are, but nativeLoader becomes null, which
            // alone makes the next showFeed reload.
            feedGeneration++;
            if (nativeAd != null) {
                nativeAd.destory();
            }
            nativeAd = null;
            nativeLoader = null;
            nativePlacement = "";
            removeFromParent(feedHost);
            feedHost = null;
        }
    }

    /**
     * A new load is skipped while a splash is on screen, so that its dismiss callback still removes
     * the host, and when this placement's splash is already loading or ready.
     */
    private static void loadSplash(String placementId) {
        if (splashHost != null || splash != null && placementId.equals(splashPlacement)
            && (splashLoading || splash.isAdReady())) {
            return;
        }
        // Pre-incrementing gives this load a fresh generation, so callbacks from an older splash
        // object see a mismatch and return.
        long generation = ++splashGeneration;
        // Splash attempts always get a generated id, because the show request's opportunityId is
        // not passed here.
        AdOpportunity opportunity = new AdOpportunity("splash", placementId, "");
        splashOpportunity = opportunity;
        splashPlacement = placementId;
        splashLoading = true;
        // Callbacks that change state hop to the UI thread; onAdShow and onAdClick report directly
        // after a generation check only.
        splash = new ATSplashAd(activity, placementId, new ATSplashExListener() {
            @Override
            public void onAdLoaded(boolean timerExpired) {
                activity.runOnUiThread(() -> {
                    if (generation != splashGeneration || !splashLoading) {
                        return;
                    }
                    splashLoading = false;
                    // The code treats a true flag as a timeout: it reports load_timeout and tears
                    // the splash down instead of showing it.
                    if (timerExpired) {
                        opportunity.reportEvent("load_timeout", "error", "", null);
                        dismissSplash();
                    } else {
                        opportunity.reportEvent("loaded", "success", "", null);
                        // With no pending show, the ad stays loaded; a later show for the same
                        // placement finds it ready and displays it.
                        if (splashRequested) {
                            displaySplash();
                        }
                    }
                });
            }

            @Override
            public void onAdLoadTimeout() {
                failSplash(generation, opportunity, "load_timeout", "", null);
            }

            @Override
            public void onNoAdError(AdError error) {
                failSplash(generation, opportunity, "load_failed",
                    errorText(error), error);
            }

            @Override
            public void onAdShow(ATAdInfo info) {
                if (generation == splashGeneration) {
                    opportunity.reportEvent("show", "success", "", info);
                }
            }

            @Override
            public void onAdClick(ATAdInfo info) {
                if (generation == splashGeneration) {
                    opportunity.reportEvent("clicked", "info", "", info);
                }
            }

            @Override
            public void onAdDismiss(ATAdInfo info, ATSplashAdExtraInfo extra) {
                activity.runOnUiThread(() -> {
                    if (generation != splashGeneration) {
                        return;
                    }
                    // Dismissing first bumps the generation, so any further callback from this
                    // splash is ignored; the captured opportunity still reports the close.
                    dismissSplash();
                    opportunity.reportEvent("closed", "info", "", info);
                });
            }

            @Override
            public void onSplashAdReward(ATAdInfo info) {
            }

            @Override
            public void onDeeplinkCallback(ATAdInfo info, boolean success) {
            }

            @Override
            public void onDownloadConfirm(
                Context context,
                ATAdInfo info,
                ATNetworkConfirmInfo confirmInfo) {
            }
        });
        // Per-source diagnostics are attached only when SDK logging was enabled at initialize.
        if (sdkLoggingEnabled) {
            splash.setAdSourceStatusListener(sourceStatus(opportunity));
        }
        try {
            opportunity.reportEvent("load_invoked", "info", "", null);
            splash.loadAd();
        } catch (Exception exception) {
            // A synchronous throw goes through the same path as an async failure; splashLoading is
            // still true here, so the failure is reported.
            failSplash(generation, opportunity, "load_failed",
                errorText(exception), null);
        }
    }

    /**
     * Acts only on the first outcome of the current load; it tears everything down and reports
     * with the captured opportunity, since dismissSplash has already cleared the field.
     */
    private static void failSplash(long generation,
                                   AdOpportunity opportunity,
                                   String name,
                                   String message,
                                   AdError error) {
        activity.runOnUiThread(() -> {
            if (generation != splashGeneration || !splashLoading) {
                return;
            }
            dismissSplash();
            event("splash", opportunity.placementId, name, "error", message,
                null, opportunity, error);
        });
    }

    private static void displaySplash() {
        // Guards against a second display while a host exists, and against a missing splash after
        // a dismiss.
        if (activity == null || splash == null || splashHost != null) {
            return;
        }
        // Cleared before show, so a load finishing later does not display again on its own.
        splashRequested = false;
        try {
            // Full-screen host centered over the content view; it receives the splash.
            splashHost = createHost(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
            splashOpportunity.reportEvent("show_invoked", "info", "", null);
            splash.show(activity, splashHost);
        } catch (Exception exception) {
            splashOpportunity.reportEvent("show_failed", "error",
                errorText(exception), null);
            dismissSplash();
        }
    }

    /**
     * Can be called repeatedly; each call bumps the generation and resets every splash flag, so
     * callbacks of any earlier splash become no-ops.
     */
    private static void dismissSplash() {
        splashGeneration++;
        splashRequested = false;
        splashLoading = false;
        splash = null;
        splashOpportunity = null;
        removeFromParent(splashHost);
        splashHost = null;
    }

    /**
     * The ad and opportunity are stored before load so that the identity checks in the callbacks
     * match this request.
     */
    private static void loadInterstitial(AdOpportunity opportunity) {
        ATInterstitial requested = new ATInterstitial(
            activity, opportunity.placementId);
        interstitial = requested;
        interstitialOpportunity = opportunity;
        requested.setAdListener(new ATInterstitialExListener() {
            @Override
            public void onInterstitialAdLoaded() {
                activity.runOnUiThread(() -> {
                    // showStarted keeps a second loaded callback from calling show again.
                    if (interstitial != requested || opportunity.showStarted) {
                        return;
                    }
                    opportunity.reportEvent("loaded", "success", "", null);
                    try {
                        // Checks time elapsed since the show request; for example, a load that
                        // took 21000 ms exceeds 20000 ms and is ended instead of shown.
                        if (opportunity.hasTimedOut(INTERSTITIAL_WAIT_MS)) {
                            finishInterstitial(requested, opportunity,
                                "load_timeout", "插屏已超过本次展示等待时间",
                                null, null);
                        } else if (!requested.isAdReady()) {
                            finishInterstitial(requested, opportunity,
                                "show_failed", "SDK 无可展示的插屏", null, null);
                        } else {
                            // Marked before show so that load failures and repeat loaded callbacks
                            // arriving afterwards are ignored.
                            opportunity.showStarted = true;
                            opportunity.reportEvent("show_invoked", "info", "", null);
                            requested.show(activity);
                        }
                    } catch (Exception exception) {
                        finishInterstitial(requested, opportunity,
                            "show_failed", errorText(exception), null, null);
                    }
                });
            }

            @Override
            public void onInterstitialAdLoadFail(AdError error) {
                activity.runOnUiThread(() -> {
                    // After show has been invoked, a load failure no longer ends the attempt;
                    // close or a video error does.
                    if (opportunity.showStarted) {
                        return;
                    }
                    finishInterstitial(requested, opportunity,
                        "load_failed", errorText(error), null, error);
                });
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo info) {
                if (interstitial == requested) {
                    opportunity.reportEvent("clicked", "info", "", info);
                }
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo info) {
                activity.runOnUiThread(() -> {
                    // Reported once, and only after the bridge itself invoked show for this ad.
                    if (interstitial != requested || !opportunity.showStarted
                        || opportunity.shown) {
                        return;
                    }
                    opportunity.shown = true;
                    opportunity.reportEvent("show", "success", "", info);
                });
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo info) {
                // Routed through finishInterstitial, which decides whether this close counts as
                // closed or as show_failed.
                finishInterstitial(
                    requested, opportunity, "closed", "", info, null);
            }

            @Override
            public void onInterstitialAdVideoError(AdError error) {
                finishInterstitial(requested, opportunity,
                    "show_failed", errorText(error), null, error);
            }

            @Override
            public void onDeeplinkCallback(ATAdInfo info, boolean success) {
            }

            @Override
            public void onDownloadConfirm(
                Context context,
                ATAdInfo info,
                ATNetworkConfirmInfo confirmInfo) {
            }

            @Override
            public void onInterstitialAdReward(ATAdInfo info) {
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo info) {
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo info) {
            }
        });
        // Source listener is set before load so that the first bidding and load steps are
        // captured.
        if (sdkLoggingEnabled) {
            requested.setAdSourceStatusListener(sourceStatus(opportunity));
        }
        opportunity.reportEvent("load_invoked", "info", "", null);
        try {
            requested.load();
        } catch (Exception exception) {
            finishInterstitial(requested, opportunity,
                "load_failed", errorText(exception), null, null);
        }
    }

    /**
     * The single exit for an attempt: the identity check lets only the first finishing call
     * report, and later calls for the same ad return early.
     */
    private static void finishInterstitial(ATInterstitial requested,
                                           AdOpportunity opportunity,
                                           String name,
                                           String message,
                                           ATAdInfo info,
                                           AdError error) {
        activity.runOnUiThread(() -> {
            if (interstitial != requested) {
                return;
            }
            interstitial = null;
            interstitialOpportunity = null;
            // A close with no show callback before it is reported as show_failed on the
            // opportunity, not as closed.
            if ("closed".equals(name) && !opportunity.shown) {
                opportunity.reportEvent(
                    "show_failed", "error", "插屏关闭前未收到展示回调", info);
                return;
            }
            // closed is sent with outcome info; load_timeout, load_failed and show_failed are sent
            // with outcome error.
            event(opportunity.format, opportunity.placementId, name,
                "closed".equals(name) ? "info" : "error",
                message, info, opportunity, error);
        });
    }

    /**
     * Requires both user fields; when either is empty, show_failed is reported and the slot is
     * left untouched.
     */
    private static void loadRewarded(AdOpportunity opportunity,
                                     String userId,
                                     String userCustomData) {
        if (userId.isEmpty() || userCustomData.isEmpty()) {
            opportunity.reportEvent(
                "show_failed", "error", "激励视频缺少奖励会话凭证", null);
            return;
        }
        ATRewardVideoAd requested = new ATRewardVideoAd(
            activity, opportunity.placementId);
        rewarded = requested;
        rewardedOpportunity = opportunity;
        // The user id and custom data reach the SDK as local extras under these two keys before
        // load.
        Map<String, Object> localExtra = new HashMap<>();
        localExtra.put("user_id", userId);
        localExtra.put("user_custom_data", userCustomData);
        requested.setLocalExtra(localExtra);
        requested.setAdListener(new ATRewardVideoExListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                activity.runOnUiThread(() -> {
                    if (rewarded != requested || opportunity.showStarted) {
                        return;
                    }
                    opportunity.reportEvent("loaded", "success", "", null);
                    // Same wait check as the interstitial, with REWARDED_WAIT_MS; unlike it,
                    // isAdReady is not checked before show.
                    if (opportunity.hasTimedOut(REWARDED_WAIT_MS)) {
                        finishRewarded(requested, opportunity,
                            "load_timeout", "激励视频已超过本次展示等待时间",
                            null, null);
                        return;
                    }
                    // Set before show so that any later load failure is ignored; show_requested
                    // and show_invoked are both reported before the call.
                    opportunity.showStarted = true;
                    opportunity.reportEvent("show_requested", "info", "", null);
                    try {
                        opportunity.reportEvent("show_invoked", "info", "", null);
                        requested.show(activity);
                    } catch (Exception exception) {
                        finishRewarded(requested, opportunity,
                            "show_failed", errorText(exception), null, null);
                    }
                });
            }

            @Override
            public void onRewardedVideoAdFailed(AdError error) {
                activity.runOnUiThread(() -> {
                    if (opportunity.showStarted) {
                        return;
                    }
                    finishRewarded(requested, opportunity,
                        "load_failed", errorText(error), null, error);
                });
            }

            @Override
            public void onReward(ATAdInfo info) {
                activity.runOnUiThread(() -> {
                    // The reward is reported at most once per attempt, and only after show was
                    // invoked.
                    if (rewarded != requested || !opportunity.showStarted
                        || opportunity.rewarded) {
                        return;
                    }
                    opportunity.rewarded = true;
                    opportunity.reportEvent("rewarded", "success", "", info);
                });
            }

            @Override
            public void onRewardFailed(ATAdInfo info) {
                // A reward failure is reported but does not end the attempt; the close callback
                // still finishes it.
                if (rewarded == requested) {
                    opportunity.reportEvent("reward_failed", "error",
                        "SDK 未发放激励奖励", info);
                }
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo info) {
                activity.runOnUiThread(() -> {
                    // The first play start after show marks the attempt as shown; repeat starts
                    // are ignored.
                    if (rewarded != requested || !opportunity.showStarted
                        || opportunity.shown) {
                        return;
                    }
                    opportunity.shown = true;
                    opportunity.reportEvent("play_start", "info", "", info);
                });
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo info) {
                if (rewarded == requested) {
                    opportunity.reportEvent("play_end", "info", "", info);
                }
            }

            @Override
            public void onRewardedVideoAdPlayFailed(
                AdError error,
                ATAdInfo info) {
                // A playback failure ends the attempt as play_failed with the SDK error codes.
                finishRewarded(requested, opportunity,
                    "play_failed", errorText(error), info, error);
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo info) {
                if (rewarded == requested) {
                    opportunity.reportEvent("clicked", "info", "", info);
                }
            }

            // Callbacks for a second viewing of the same ad are ignored, including their rewards.
            @Override
            public void onRewardedVideoAdAgainPlayStart(ATAdInfo info) {
            }

            @Override
            public void onRewardedVideoAdAgainPlayEnd(ATAdInfo info) {
            }

            @Override
            public void onRewardedVideoAdAgainPlayFailed(
                AdError error,
                ATAdInfo info) {
            }

            @Override
            public void onRewardedVideoAdAgainPlayClicked(ATAdInfo info) {
            }

            @Override
            public void onAgainReward(ATAdInfo info) {
            }

            @Override
            public void onAgainRewardFailed(ATAdInfo info) {
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo info) {
                finishRewarded(
                    requested, opportunity, "closed", "", info, null);
            }

            @Override
            public void onDeeplinkCallback(ATAdInfo info, boolean success) {
            }

            @Override
            public void onDownloadConfirm(
                Context context,
                ATAdInfo info,
                ATNetworkConfirmInfo confirmInfo) {
            }
        });
        if (sdkLoggingEnabled) {
            requested.setAdSourceStatusListener(sourceStatus(opportunity));
        }
        opportunity.reportEvent("load_requested", "info", "", null);
        try {
            opportunity.reportEvent("load_invoked", "info", "", null);
            requested.load();
        } catch (Exception exception) {
            finishRewarded(requested, opportunity,
                "load_failed", errorText(exception), null, null);
        }
    }

    /**
     * Same single-exit rule as finishInterstitial, but closed is always reported as closed, even
     * without a play start.
     */
    private static void finishRewarded(ATRewardVideoAd requested,
                                       AdOpportunity opportunity,
                                       String name,
                                       String message,
                                       ATAdInfo info,
                                       AdError error) {
        activity.runOnUiThread(() -> {
            if (rewarded != requested) {
                return;
            }
            rewarded = null;
            rewardedOpportunity = null;
            event(opportunity.format, opportunity.placementId, name,
                "closed".equals(name) ? "info" : "error",
                message, info, opportunity, error);
        });
    }

    /**
     * Tears down the previous banner first, which also sends a hidden event for the old placement,
     * then starts a new generation.
     */
    private static void loadBanner(String placementId) {
        hide("banner");
        long generation = ++bannerGeneration;
        bannerPlacement = placementId;
        bannerLoading = true;
        bannerReady = false;
        // Default host is full width, 56 dp tall, at the bottom; applyInlineLayout then replaces
        // this with the stored rect, if any.
        bannerHost = createHost(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(56), Gravity.BOTTOM, 0);
        applyInlineLayout("banner");
        banner = new ATBannerView(activity);
        banner.setPlacementId(placementId);
        // Size hints come from the stored banner rect, or 56 dp when none; sound is turned off
        // through the ad_sound extra.
        Map<String, Object> localExtra = inlineOptions(bannerLayout, 56);
        localExtra.put("ad_sound", Boolean.FALSE);
        banner.setLocalExtra(localExtra);
        banner.setBannerAdListener(new ATBannerExListener() {
            @Override
            public void onBannerLoaded() {
                // Banner callbacks check the generation directly, without posting to the UI
                // thread.
                if (!isCurrentBanner(generation)) {
                    return;
                }
                bannerLoading = false;
                bannerReady = true;
                event("banner", placementId, "loaded", "success", "");
            }

            @Override
            public void onBannerFailed(AdError error) {
                if (!isCurrentBanner(generation)) {
                    return;
                }
                bannerLoading = false;
                bannerReady = false;
                event("banner", placementId, "load_failed", "error",
                    errorText(error));
            }

            @Override
            public void onBannerClicked(ATAdInfo info) {
                if (isCurrentBanner(generation)) {
                    event("banner", placementId, "clicked", "info", "");
                }
            }

            @Override
            public void onBannerShow(ATAdInfo info) {
                if (isCurrentBanner(generation)) {
                    event("banner", placementId, "show", "success", "");
                }
            }

            @Override
            public void onBannerClose(ATAdInfo info) {
                if (!isCurrentBanner(generation)) {
                    return;
                }
                event("banner", placementId, "closed", "info", "");
                // hide bumps the generation, so callbacks after the close are ignored.
                hide("banner");
            }

            @Override
            public void onBannerAutoRefreshFail(AdError error) {
                if (isCurrentBanner(generation)) {
                    event("banner", placementId, "refresh_failed", "error",
                        errorText(error));
                }
            }

            @Override
            public void onBannerAutoRefreshed(ATAdInfo info) {
            }

            @Override
            public void onDeeplinkCallback(
                boolean success,
                ATAdInfo info,
                boolean found) {
            }

            @Override
            public void onDownloadConfirm(
                Context context,
                ATAdInfo info,
                ATNetworkConfirmInfo confirmInfo) {
            }
        });
        // The banner fills its host, so the host's layout sets the banner's size and position on
        // screen.
        bannerHost.addView(banner, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        event("banner", placementId, "load_requested", "info", "");
        banner.loadAd();
    }

    /**
     * Reuses a banner for the same placement that is still loading or ready; after load_failed
     * both flags are false, so a show reloads it.
     */
    private static void showBanner(String placementId) {
        if (banner == null || !placementId.equals(bannerPlacement)
            || (!bannerLoading && !bannerReady)) {
            loadBanner(placementId);
        }
    }

    private static void loadFeed(String placementId) {
        // Replaces any current feed, then builds a new 230 dp bottom host with a 56 dp bottom
        // margin, the banner's default height.
        hide("feed");
        long generation = ++feedGeneration;
        nativePlacement = placementId;
        feedLoading = true;
        feedReady = false;
        feedHost = createHost(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(230), Gravity.BOTTOM, dp(56));
        applyInlineLayout("feed");
        nativeLoader = new ATNative(activity, placementId, new ATNativeNetworkListener() {
            @Override
            public void onNativeAdLoaded() {
                // Results from a hidden or replaced feed are dropped: hide nulls the host, and a
                // reload changes the generation.
                if (!isCurrentFeed(generation, nativeLoader)) {
                    return;
                }
                NativeAd loaded = nativeLoader.getNativeAd();
                // The host can only be missing here if the feed was torn down meanwhile; an empty
                // result ends the load as load_failed.
                if (loaded == null || feedHost == null) {
                    feedLoading = false;
                    feedReady = false;
                    event("feed", placementId, "load_failed", "error", "信息流广告为空");
                    return;
                }
                nativeAd = loaded;
                // Each event checks again that this feed is still current before reporting.
                loaded.setNativeEventListener(new ATNativeEventListener() {
                    @Override
                    public void onAdImpressed(ATNativeAdView view, ATAdInfo info) {
                        if (isCurrentFeed(generation, nativeLoader)) {
                            event("feed", placementId, "show", "success", "", info);
                        }
                    }

                    @Override
                    public void onAdClicked(ATNativeAdView view, ATAdInfo info) {
                        if (isCurrentFeed(generation, nativeLoader)) {
                            event("feed", placementId, "clicked", "info", "", info);
                        }
                    }

                    @Override
                    public void onAdVideoStart(ATNativeAdView view) {
                        if (isCurrentFeed(generation, nativeLoader)) {
                            event("feed", placementId, "play_start", "info", "");
                        }
                    }

                    @Override
                    public void onAdVideoEnd(ATNativeAdView view) {
                        if (isCurrentFeed(generation, nativeLoader)) {
                            event("feed", placementId, "play_end", "info", "");
                        }
                    }

                    @Override
                    public void onAdVideoProgress(ATNativeAdView view, int progress) {
                    }

                });
                loaded.setDislikeCallbackListener(new ATNativeDislikeListener() {
                    @Override
                    public void onAdCloseButtonClick(
                        ATNativeAdView view,
                        ATAdInfo info) {
                        if (isCurrentFeed(generation, nativeLoader)) {
                            event("feed", placementId, "closed", "info", "", info);
                            // Closing through the dislike button removes the feed like a hide
                            // action.
                            hide("feed");
                        }
                    }
                });
                ATNativeAdView nativeView = new ATNativeAdView(activity);
                // Clears any earlier view so the host holds exactly one native view.
                feedHost.removeAllViews();
                feedHost.addView(nativeView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
                try {
                    ATNativePrepareInfo prepare = new ATNativePrepareInfo();
                    // Express ads render themselves, so no custom view is built; otherwise
                    // createNativeCreative builds one and fills prepare with its views.
                    View customCreative = loaded.isNativeExpress()
                        ? null
                        : createNativeCreative(loaded, prepare);
                    // The container is rendered first, then prepare receives the view list built
                    // above.
                    loaded.renderAdContainer(nativeView, customCreative);
                    loaded.prepare(nativeView, prepare);
                    // Applied again now that nativeAd is set, so pause or resume matches the
                    // stored visible flag.
                    applyInlineLayout("feed");
                    feedLoading = false;
                    feedReady = true;
                    event("feed", placementId, "loaded", "success", "");
                } catch (Exception exception) {
                    feedLoading = false;
                    feedReady = false;
                    event("feed", placementId, "render_failed", "error", exception.getMessage());
                }
            }

            @Override
            public void onNativeAdLoadFail(AdError error) {
                if (!isCurrentFeed(generation, nativeLoader)) {
                    return;
                }
                feedLoading = false;
                feedReady = false;
                event("feed", placementId, "load_failed", "error", errorText(error));
            }
        });
        // Size hints from the feed rect, falling back to 230 dp, are set before the request.
        nativeLoader.setLocalExtra(inlineOptions(feedLayout, 230));
        event("feed", placementId, "load_requested", "info", "");
        nativeLoader.makeAdRequest();
    }

    /**
     * Same reuse rule as showBanner: reload unless the same placement is loading or ready.
     */
    private static void showFeed(String placementId) {
        if (nativeLoader == null || !placementId.equals(nativePlacement)
            || (!feedLoading && !feedReady)) {
            loadFeed(placementId);
        }
    }

    /**
     * Also requires a live banner, so callbacks after hide return early even when the generation
     * matches.
     */
    private static boolean isCurrentBanner(long generation) {
        return bannerGeneration == generation && banner != null;
    }

    /**
     * The host check drops callbacks after hide, which nulls the host.
     */
    private static boolean isCurrentFeed(
        long generation,
        ATNative currentLoader) {
        return feedGeneration == generation && nativeLoader == currentLoader
            && feedHost != null;
    }

    /**
     * Size hints in pixels; without a rect: content width and the fallback dp height; with one:
     * width fraction (default 1) and height fraction (default 0.15) of the content view; for
     * example, 1080x2200 with width 0.9 and height 0.1 gives 972x220.
     */
    private static Map<String, Object> inlineOptions(
        JSONObject rect, int fallbackHeightDp) {
        View root = activity.findViewById(android.R.id.content);
        Map<String, Object> options = new HashMap<>();
        int width = root.getWidth();
        int height = dp(fallbackHeightDp);
        if (rect != null) {
            width = (int) Math.round(width * rect.optDouble("width", 1));
            height = (int) Math.round(root.getHeight() * rect.optDouble("height", 0.15));
        }
        // Both values are clamped to at least 1 px, so a content view not yet laid out (width 0)
        // still yields a positive size.
        options.put("key_width", Math.max(1, width));
        options.put("key_height", Math.max(1, height));
        return options;
    }

    /**
     * Places a host at a rect given as fractions of the content view, measured from its top-left;
     * it skips when there is no host or rect, or before layout.
     */
    private static void applyInlineLayout(String format) {
        View host = "feed".equals(format) ? feedHost : bannerHost;
        JSONObject rect = "feed".equals(format) ? feedLayout : bannerLayout;
        if (host == null || rect == null) {
            return;
        }
        View root = activity.findViewById(android.R.id.content);
        int screenWidth = root.getWidth();
        int screenHeight = root.getHeight();
        if (screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        // visible defaults to false; INVISIBLE keeps the host's place in the layout while hiding
        // it.
        boolean visible = rect.optBoolean("visible", false);
        // A missing width or height key reads as NaN, which rounds to 0 and is clamped to 1 px;
        // for example, x 0.05, y 0.7, width 0.9, height 0.2 on 1080x2000 gives left 54, top 1400,
        // size 972x400.
        int width = Math.max(1, (int) Math.round(screenWidth * rect.optDouble("width")));
        int height = Math.max(1, (int) Math.round(screenHeight * rect.optDouble("height")));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            width, height, Gravity.TOP | Gravity.LEFT);
        layout.leftMargin = (int) Math.round(screenWidth * rect.optDouble("x"));
        layout.topMargin = (int) Math.round(screenHeight * rect.optDouble("y"));
        host.setLayoutParams(layout);
        boolean wasVisible = host.getVisibility() == View.VISIBLE;
        host.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Feed video is paused whenever the host is hidden, and resumed only on a
        // hidden-to-visible change, so repeated visible layouts do not resume it again.
        if ("feed".equals(format) && nativeAd != null) {
            if (!visible) {
                nativeAd.pauseVideo();
            } else if (!wasVisible) {
                nativeAd.resumeVideo();
            }
        }
    }

    /**
     * Builds a white horizontal row, media on the left half and a text column on the right, and
     * records each view in prepare for the SDK.
     */
    private static View createNativeCreative(NativeAd loaded, ATNativePrepareInfo prepare) {
        IATThirdPartyMaterial material = loaded.getAdMaterial();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(dp(6), dp(6), dp(6), dp(6));
        root.setBackgroundColor(Color.WHITE);

        View mediaView = material.getAdMediaView();
        if (mediaView != null) {
            // The media and logo views are detached from any earlier parent, since a view with a
            // parent cannot be added to another one.
            removeFromParent(mediaView);
            root.addView(mediaView, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            prepare.setMainImageView(mediaView);
        }

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(8), 0, 0, 0);
        root.addView(text, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // The title takes the spare height of the column and wraps to at most two lines; the
        // action and label lines take their natural height.
        TextView title = new TextView(activity);
        title.setText(material.getTitle());
        title.setTextSize(13);
        title.setMaxLines(2);
        title.setTextColor(Color.BLACK);
        text.addView(title, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView action = new TextView(activity);
        action.setText(material.getCallToActionText());
        action.setTextSize(12);
        action.setTextColor(Color.rgb(25, 110, 210));
        text.addView(action);

        TextView adFrom = new TextView(activity);
        adFrom.setText("广告");
        adFrom.setTextSize(10);
        adFrom.setTextColor(Color.DKGRAY);
        text.addView(adFrom);

        View logo = material.getAdLogoView();
        if (logo != null) {
            removeFromParent(logo);
            text.addView(logo);
            prepare.setAdLogoView(logo);
        }

        prepare.setParentView(root);
        prepare.setTitleView(title);
        prepare.setCtaView(action);
        prepare.setAdFromView(adFrom);
        // Only the title and call-to-action text are listed as click views.
        prepare.setClickViewList(Arrays.asList(title, action));
        return root;
    }

    /**
     * Hosts are laid over the activity content and are not clickable themselves; the margin
     * variant is used by banner and feed.
     */
    private static FrameLayout createHost(int width, int height, int gravity) {
        return createHost(width, height, gravity, 0);
    }

    private static FrameLayout createHost(
        int width, int height, int gravity, int bottomMarginPx) {
        FrameLayout host = new FrameLayout(activity);
        host.setClickable(false);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height, gravity);
        layout.bottomMargin = bottomMarginPx;
        activity.addContentView(host, layout);
        return host;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example, 56 dp at density 2.75
     * gives 154.
     */
    private static int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Accepts null and views that have no parent.
     */
    private static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /**
     * Events sent through these overloads carry no opportunity, so they have no opportunity id or
     * elapsed time.
     */
    private static void event(
        String format,
        String placementId,
        String name,
        String outcome,
        String message) {
        event(format, placementId, name, outcome, message, null);
    }

    private static void event(
        String format,
        String placementId,
        String name,
        String outcome,
        String message,
        ATAdInfo info) {
        event(format, placementId, name, outcome, message, info, null, null);
    }

    /**
     * One show attempt: its start time comes from the monotonic clock at construction; showStarted
     * is set when the bridge calls show, shown on the first show or play callback, rewarded on the
     * first reward.
     */
    private static final class AdOpportunity {
        final String format;
        final String placementId;
        final String opportunityId;
        final long startedElapsedMs = SystemClock.elapsedRealtime();
        boolean showStarted;
        boolean shown;
        boolean rewarded;

        AdOpportunity(String format, String placementId, String opportunityId) {
            this.format = format;
            this.placementId = placementId;
            // An empty caller id is replaced with a random UUID, so every event of the attempt
            // still shares one id.
            this.opportunityId = opportunityId.isEmpty()
                ? UUID.randomUUID().toString()
                : opportunityId;
        }

        /**
         * Uses elapsedRealtime, so wall-clock changes do not affect the wait; for example, started
         * at 5000 and checked at 65000 with 60000 ms gives true.
         */
        boolean hasTimedOut(long waitMs) {
            return SystemClock.elapsedRealtime() - startedElapsedMs >= waitMs;
        }

        void reportEvent(
            String name,
            String outcome,
            String message,
            ATAdInfo info) {
            CocosTakuAdBridge.event(format, placementId, name, outcome,
                message, info, this, null);
        }

        /**
         * Passes the AdError on so that its codes appear in the diagnostics.
         */
        void reportError(String name, AdError error, ATAdInfo info) {
            CocosTakuAdBridge.event(format, placementId, name, "error",
                errorText(error), info, this, error);
        }
    }

    private static String errorText(AdError error) {
        return error == null ? "unknown" : error.getFullErrorInfo();
    }

    /**
     * String.valueOf turns a null exception message into the text "null".
     */
    private static String errorText(Throwable error) {
        return error == null ? "unknown" : String.valueOf(error.getMessage());
    }

    /**
     * Reports each ad source's bidding and load steps as events tagged with the attempt's
     * opportunity id.
     */
    private static ATAdSourceStatusListener sourceStatus(
        AdOpportunity opportunity) {
        return new ATAdSourceStatusListener() {
            @Override
            public void onAdSourceBiddingAttempt(ATAdInfo info) {
                opportunity.reportEvent(
                    "source_bid_started", "info", "", info);
            }

            @Override
            public void onAdSourceBiddingFilled(ATAdInfo info) {
                opportunity.reportEvent(
                    "source_bid_finished", "info", "", info);
            }

            @Override
            public void onAdSourceBiddingFail(ATAdInfo info, AdError error) {
                opportunity.reportError("source_bid_failed", error, info);
            }

            @Override
            public void onAdSourceAttempt(ATAdInfo info) {
                opportunity.reportEvent("source_load_started", "info", "", info);
            }

            @Override
            public void onAdSourceLoadFilled(ATAdInfo info) {
                opportunity.reportEvent("source_loaded", "info", "", info);
            }

            @Override
            public void onAdSourceLoadFail(ATAdInfo info, AdError error) {
                opportunity.reportError("source_load_failed", error, info);
            }
        };
    }

    /**
     * Logs the event, then sends a JSON object to the script on the taku_ad channel with type,
     * format, placementId, eventName, outcome, message, and diagnostics under extra.
     */
    private static void event(
        String format,
        String placementId,
        String name,
        String outcome,
        String message,
        ATAdInfo info,
        AdOpportunity opportunity,
        AdError error) {
        // Both clocks are recorded: wall time for correlation and monotonic time for durations;
        // opportunity_elapsed_ms is measured from the attempt's start.
        long wallClockMs = System.currentTimeMillis();
        long elapsedMs = SystemClock.elapsedRealtime();
        Log.i(TAG, format + " " + name + " " + outcome
            + (opportunity == null ? "" : " opportunity="
                + opportunity.opportunityId)
            + (message == null || message.isEmpty() ? "" : ": " + message));
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "event");
            payload.put("format", format);
            payload.put("placementId", placementId);
            payload.put("eventName", name);
            payload.put("outcome", outcome);
            payload.put("message", message != null ? message : "");
            JSONObject diagnostics = new JSONObject();
            diagnostics.put("native_time_ms", wallClockMs);
            diagnostics.put("native_monotonic_ms", elapsedMs);
            if (opportunity != null) {
                diagnostics.put("opportunity_id", opportunity.opportunityId);
                diagnostics.put("opportunity_elapsed_ms",
                    elapsedMs - opportunity.startedElapsedMs);
            }
            if (error != null) {
                diagnostics.put("sdk_error_code", error.getCode());
                diagnostics.put("network_error_code", error.getPlatformCode());
            }
            // The getters run in their own try, so a failing getter skips the remaining SDK fields
            // while those already added and the event itself are kept.
            if (info != null) {
                try {
                    diagnostics.put("network_firm_id", info.getNetworkFirmId());
                    diagnostics.put("network_name", info.getNetworkName());
                    diagnostics.put("ad_source_id", info.getAdsourceId());
                    String networkPlacement = info.getNetworkPlacementId();
                    if (networkPlacement != null) {
                        diagnostics.put("network_placement_id",
                            networkPlacement.trim());
                    }
                    diagnostics.put("sdk_request_id", info.getRequestId());
                    diagnostics.put("sdk_bid_id", info.getTpBidId());
                    diagnostics.put("is_header_bidding",
                        info.isHeaderBiddingAdsource());
                    diagnostics.put("sdk_show_id", info.getShowId());
                    double ecpm = info.getEcpm();
                    // JSONObject.put throws for NaN or infinite doubles, which would abort the
                    // whole event, so non-finite values are left out.
                    if (Double.isFinite(ecpm)) {
                        diagnostics.put("sdk_ecpm", ecpm);
                    }
                    diagnostics.put("sdk_currency",
                        info.getCurrency());
                    // Publisher revenue is attached only to show and play_start events.
                    if ("show".equals(name) || "play_start".equals(name)) {
                        Double revenue = info.getPublisherRevenue();
                        if (revenue != null && Double.isFinite(revenue)) {
                            diagnostics.put(
                                "sdk_publisher_revenue", revenue);
                        }
                    }
                } catch (Exception ignored) {
                    // Optional SDK source details are skipped when unavailable.
                }
            }
            payload.put("extra", diagnostics);
            JsbBridge.sendToScript("taku_ad", payload.toString());
        } catch (Exception exception) {
            Log.e(TAG, "failed to dispatch ad event to Cocos", exception);
        }
    }
}
