/*
 * Feeds CocosTakuAdBridge the JSON messages a script would send: initialize, load, show, cancel,
 * hide and layout for each ad format. It checks both the views the bridge puts into the activity's
 * content and the events it reports back. Each test resets the bridge's statics and builds a fully
 * set-up activity. The initialize() helper clears ShadowLog, so Host.events lists only what
 * follows. Host.idle lets pending work finish, runOneTask steps single tasks to catch the states
 * in between, and ShadowSystemClock moves time for the wait limits.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.banner.api.ATBannerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class CocosTakuAdBridgeTest {
    private AppActivity activity;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        Host.resetStatics(CocosTakuAdBridge.class);
        // setup runs the lifecycle through to a visible window, so content has a size for the
        // layout checks.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    private static void send(String json) {
        CocosTakuAdBridge.dispatch(json);
    }

    /** Initializes the SDK and forgets the messages so far. */
    private void initialize() {
        send("{\"action\":\"initialize\",\"appId\":\"a1\",\"appKey\":\"k1\"}");
        Host.idle();
        ShadowLog.clear();
    }

    /**
     * Unlike the helper in AppStart, this one also keeps invisible TextViews.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /**
     * Assumes the bridge appends its host FrameLayout as the content's last child; any other view
     * there fails the cast.
     */
    private FrameLayout lastHost() {
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void initializeAnswersTheScript() throws Exception {
        // A load before any initialize reports not_initialized, and an empty appKey reports
        // initialize_failed. Two valid requests before idling give one initialize_pending and one
        // native_initialized. A request after initialization answers native_initialized again.
        send("{\"action\":\"load\",\"format\":\"banner\",\"placementId\":\"b1\"}");
        send("{\"action\":\"initialize\",\"appId\":\"a1\",\"appKey\":\"\"}");
        send("{\"action\":\"initialize\",\"appId\":\"a1\",\"appKey\":\"k1\"}");
        send("{\"action\":\"initialize\",\"appId\":\"a1\",\"appKey\":\"k1\"}");
        Host.idle();
        send("{\"action\":\"initialize\",\"appId\":\"a1\",\"appKey\":\"k1\"}");
        Host.idle();
        assertEquals(List.of("sdk not_initialized", "sdk initialize_failed", "sdk initialize_pending",
            "sdk native_initialized", "sdk native_initialized"), Host.events());
    }

    @Test
    public void splashShowsFullScreenThenClosesOrIsCancelled() throws Exception {
        initialize();
        int children = content.getChildCount();
        send("{\"action\":\"show\",\"format\":\"splash\",\"placementId\":\"s1\"}");
        // One task is enough to add the full-height splash host with its placeholder text, before
        // the load has ended.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(children + 1, content.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lastHost().getLayoutParams().height);
        assertEquals(List.of("开屏广告"), texts(lastHost(), new ArrayList<>()));
        Host.idle();
        assertEquals(children, content.getChildCount());
        assertEquals(List.of("splash load_invoked", "splash loaded", "splash show_invoked", "splash show",
            "splash closed"), Host.events());

        ShadowLog.clear();
        send("{\"action\":\"show\",\"format\":\"splash\",\"placementId\":\"s1\"}");
        // Cancelling before the looper runs stops the splash after load_invoked and leaves no
        // host.
        send("{\"action\":\"cancel\",\"format\":\"splash\"}");
        Host.idle();
        assertEquals(children, content.getChildCount());
        assertEquals(List.of("splash load_invoked"), Host.events());

        // A load for another placement while a splash is on screen leaves that splash to close.
        ShadowLog.clear();
        send("{\"action\":\"show\",\"format\":\"splash\",\"placementId\":\"s1\"}");
        shadowOf(Looper.getMainLooper()).runOneTask();
        send("{\"action\":\"load\",\"format\":\"splash\",\"placementId\":\"s2\"}");
        Host.idle();
        assertEquals(children, content.getChildCount());
        assertEquals(List.of("splash load_invoked", "splash loaded", "splash show_invoked", "splash show",
            "splash closed"), Host.events());
    }

    @Test
    public void interstitialShowsOnceAnOpportunity() throws Exception {
        initialize();
        // The repeat with opportunity o1 adds no events, so an opportunity shows once; a blank
        // placementId on a new opportunity gives show_failed.
        send("{\"action\":\"show\",\"format\":\"interstitial\",\"placementId\":\"i1\",\"opportunityId\":\"o1\"}");
        Host.idle();
        send("{\"action\":\"show\",\"format\":\"interstitial\",\"placementId\":\"i1\",\"opportunityId\":\"o1\"}");
        Host.idle();
        send("{\"action\":\"show\",\"format\":\"interstitial\",\"placementId\":\" \",\"opportunityId\":\"o2\"}");
        Host.idle();
        assertEquals(List.of("interstitial load_invoked", "interstitial loaded", "interstitial show_invoked",
            "interstitial show", "interstitial closed", "interstitial show_failed"), Host.events());
    }

    @Test
    public void cancelEndsAnOpportunityBeforeOrAfterTheShowCall() throws Exception {
        initialize();
        send("{\"action\":\"show\",\"format\":\"interstitial\",\"placementId\":\"i1\",\"opportunityId\":\"o1\"}");
        // Cancelled before the looper runs, the interstitial stops after load_invoked.
        send("{\"action\":\"cancel\",\"format\":\"interstitial\",\"opportunityId\":\"o1\"}");
        Host.idle();
        assertEquals(List.of("interstitial load_invoked", "interstitial cancelled_before_show"), Host.events());

        ShadowLog.clear();
        send("{\"action\":\"show\",\"format\":\"rewarded\",\"placementId\":\"r1\",\"opportunityId\":\"o2\","
            + "\"userId\":\"u\",\"userCustomData\":\"d\"}");
        shadowOf(Looper.getMainLooper()).runOneTask();
        // A cancel naming another opportunity is ignored; the matching one comes after the show
        // call and ends it with cancelled_after_show_call and no play events.
        send("{\"action\":\"cancel\",\"format\":\"rewarded\",\"opportunityId\":\"other\"}");
        send("{\"action\":\"cancel\",\"format\":\"rewarded\",\"opportunityId\":\"o2\"}");
        Host.idle();
        assertEquals(List.of("rewarded load_requested", "rewarded load_invoked", "rewarded loaded",
            "rewarded show_requested", "rewarded show_invoked", "rewarded cancelled_after_show_call"), Host.events());
    }

    @Test
    public void waitLimitsCountFromTheShowRequest() throws Exception {
        initialize();
        send("{\"action\":\"show\",\"format\":\"interstitial\",\"placementId\":\"i1\"}");
        // Worked case: the interstitial request is 19 999 ms old when the rewarded one is sent,
        // and 20 000 ms old after the next step, when it reports load_timeout. The rewarded
        // request is then 1 ms old and plays through to closed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(19_999));
        send("{\"action\":\"show\",\"format\":\"rewarded\",\"placementId\":\"r1\",\"userId\":\"u\",\"userCustomData\":\"d\"}");
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        Host.idle();
        List<String> events = Host.events();
        assertTrue(events.toString(), events.contains("interstitial load_timeout"));
        assertTrue(events.toString(), events.contains("rewarded closed"));

        ShadowLog.clear();
        send("{\"action\":\"show\",\"format\":\"rewarded\",\"placementId\":\"r1\",\"userId\":\"u\",\"userCustomData\":\"d\"}");
        // Here 60 000 ms pass after a rewarded request; its load finished, yet it ends with
        // load_timeout and is never shown.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60_000));
        Host.idle();
        assertEquals(List.of("rewarded load_requested", "rewarded load_invoked", "rewarded loaded",
            "rewarded load_timeout"), Host.events());
    }

    @Test
    public void rewardedPlaysAndRewardsWithASession() throws Exception {
        initialize();
        send("{\"action\":\"show\",\"format\":\"rewarded\",\"placementId\":\"r1\",\"userId\":\"u\",\"userCustomData\":\"d\"}");
        Host.idle();
        // Without userCustomData, this second show reports only show_failed and no load events.
        send("{\"action\":\"show\",\"format\":\"rewarded\",\"placementId\":\"r1\",\"userId\":\"u\"}");
        Host.idle();
        assertEquals(List.of("rewarded load_requested", "rewarded load_invoked", "rewarded loaded",
            "rewarded show_requested", "rewarded show_invoked", "rewarded play_start", "rewarded rewarded",
            "rewarded play_end", "rewarded closed", "rewarded show_failed"), Host.events());
    }

    @Test
    public void bannerHostHoldsTheAdAtTheBottomUntilHidden() throws Exception {
        initialize();
        int children = content.getChildCount();
        // A banner show reports hidden before load_requested, so the list both starts and ends
        // with hidden.
        send("{\"action\":\"show\",\"format\":\"banner\",\"placementId\":\"b1\"}");
        Host.idle();
        FrameLayout host = lastHost();
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) host.getLayoutParams()).gravity);
        assertTrue(host.getChildAt(0) instanceof ATBannerView);
        // Hide removes the host synchronously; the child count is checked without idling.
        send("{\"action\":\"hide\",\"format\":\"banner\"}");
        assertEquals(children, content.getChildCount());
        assertEquals(List.of("banner hidden", "banner load_requested", "banner loaded", "banner show",
            "banner hidden"), Host.events());
    }

    @Test
    public void feedShowsTheMaterialAndClosesThroughDislike() throws Exception {
        initialize();
        int children = content.getChildCount();
        send("{\"action\":\"show\",\"format\":\"feed\",\"placementId\":\"f1\"}");
        Host.idle();
        List<String> shown = texts(lastHost(), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(List.of("信息流广告标题", "立即查看", "广告")));
        // Starts from findViewById(NO_ID), then takes the touchable TextView reading 关闭 as the
        // dislike control.
        View dislike = lastHost().findViewById(View.NO_ID);
        for (View view : lastHost().getTouchables()) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals("关闭")) dislike = view;
        }
        // The dislike click closes the feed, reported as closed and then hidden, and removes its
        // host.
        dislike.performClick();
        Host.idle();
        assertEquals(children, content.getChildCount());
        assertEquals(List.of("feed hidden", "feed load_requested", "feed loaded", "feed show", "feed play_start",
            "feed closed", "feed hidden"), Host.events());
    }

    @Test
    public void callbacksOfAReplacedBannerOrFeedAreDropped() throws Exception {
        initialize();
        send("{\"action\":\"show\",\"format\":\"banner\",\"placementId\":\"b1\"}");
        // Each show before idling replaces the last banner; only the replacement reports loaded
        // and show. The feed, hidden before its load ends, reports neither.
        send("{\"action\":\"show\",\"format\":\"banner\",\"placementId\":\"b2\"}");
        send("{\"action\":\"load\",\"format\":\"feed\",\"placementId\":\"f1\"}");
        send("{\"action\":\"hide\",\"format\":\"feed\"}");
        Host.idle();
        assertEquals(List.of("banner hidden", "banner load_requested", "banner hidden", "banner load_requested",
            "feed hidden", "feed load_requested", "feed hidden", "banner loaded", "banner show"), Host.events());
    }

    @Test
    public void layoutPlacesHostsAndPausesTheFeed() throws Exception {
        initialize();
        // A layout sent before the show is kept and applied once the host exists. Fractions scale
        // the content, so for a content 1000 px wide and 2000 px high, width 0.8 is 800 px and y
        // 0.5 is a top margin of 1000 px.
        send("{\"action\":\"layout\",\"format\":\"banner\",\"rect\":{\"x\":0.1,\"y\":0.5,\"width\":0.8,\"height\":0.25,\"visible\":true}}");
        send("{\"action\":\"show\",\"format\":\"banner\",\"placementId\":\"b1\"}");
        Host.idle();
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) lastHost().getLayoutParams();
        assertEquals(Math.round(content.getWidth() * 0.8), layout.width);
        assertEquals(Math.round(content.getHeight() * 0.5), layout.topMargin);
        assertEquals(View.VISIBLE, lastHost().getVisibility());

        send("{\"action\":\"show\",\"format\":\"feed\",\"placementId\":\"f1\"}");
        Host.idle();
        ShadowLog.clear();
        // visible false makes the feed host INVISIBLE at once; two visible true layouts then
        // resume it with a single play_start, not one per message.
        send("{\"action\":\"layout\",\"format\":\"feed\",\"rect\":{\"width\":1,\"height\":0.3,\"visible\":false}}");
        assertEquals(View.INVISIBLE, lastHost().getVisibility());
        send("{\"action\":\"layout\",\"format\":\"feed\",\"rect\":{\"width\":1,\"height\":0.3,\"visible\":true}}");
        send("{\"action\":\"layout\",\"format\":\"feed\",\"rect\":{\"width\":1,\"height\":0.3,\"visible\":true}}");
        Host.idle();
        assertEquals(View.VISIBLE, lastHost().getVisibility());
        assertEquals(List.of("feed play_start"), Host.events());
    }

    @Test
    public void appFactsComeFromTheManifestAndWindow() {
        assertEquals("1.0.0", CocosTakuAdBridge.getAppVersion());
        assertEquals("1", CocosTakuAdBridge.getAppBuild());
        float density = activity.getResources().getDisplayMetrics().density;
        int height = activity.getWindow().getDecorView().getHeight();
        // Worked case: at density 2 with a window 1000 px high, 298 dp is 596 px and the ratio
        // 0.596 is kept; at 800 px high the ratio 0.745 is capped at 0.65.
        assertEquals(Math.min(0.65f, (int) (298 * density + 0.5f) / (float) height),
            CocosTakuAdBridge.getFeedReservedHeightRatio(), 1e-6);
    }
}
