/*
 * Robolectric tests that drive the app's screens the way a user does, then check the screens and
 * the intents they start. The tests cover the first-run tutorial pager and its saved help toggle,
 * the two routes of the tutorial video button, and the About licence list. They also cover the
 * side menu's music-player and com.shazam.android entries with their fallbacks, the Facebook feed
 * dialog's four outcomes and three small-screen activities. Shared helpers read the next started
 * intent, tap and idle, register another app's activity with the shadow package manager, and click
 * a side-menu row. Every test tears down each activity controller it builds.
 */
package com.miretro.minxcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.facebook.*;
import com.facebook.widget.WebDialog;
import com.miretro.minxcontrol.activities.*;
import com.miretro.recivaconnectplus.fragments.*;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

/** J1, J2: the help pages; J17, J18: About, music player, Shazam; J23: Facebook post; J24: small screens. */
public class HelpAndExtrasTest extends AppTestCase {

    /**
     * Takes the oldest intent the application has started and removes it from the shadow's queue,
     * so repeated calls never see the same intent twice; null means nothing was started.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Until this runs, Robolectric records every started intent even if nothing could handle it.
     * Afterwards, an intent that no registered activity resolves throws ActivityNotFoundException,
     * so the app's fallback paths run.
     */
    private static void checkActivities() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * The idle after the click lets work posted by the click finish before the caller reads the
     * view.
     */
    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Installs another app's activity taking the action, scheme and categories. */
    private static ComponentName install(String pkg, String action, String scheme, String... categories) {
        // The component's class is the package plus ".Main", e.g. org.example.browser/.Main. With
        // scheme null the filter has no data part, so it only matches intents that carry no data
        // URI.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter f = new IntentFilter(action);
        for (String cat : categories) f.addCategory(cat);
        if (scheme != null) f.addDataScheme(scheme);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(c, f);
        return c;
    }

    /**
     * Connects before setup(), because setup() runs onCreate through onResume and the main screen
     * starts talking to the speaker during those steps.
     */
    private static ActivityController<MCModeChangeActivity> mainScreen() {
        connectSpeaker();
        return Robolectric.buildActivity(MCModeChangeActivity.class).setup();
    }

    /** Opens the side menu and taps the row at {@code position}, as the user does. */
    private static void menu(MCModeChangeActivity a, int position) {
        a.toggle();
        ListView lv = ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        // ListView only holds views for visible rows, so the adapter position is turned into a
        // child index by subtracting the first visible position.
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
        idle();
    }

    @Test
    public void firstRunHelpWalksPagesSavesToggleAndLeadsToWelcome() {
        var c = Robolectric.buildActivity(DeviceListActivity.class).setup();
        FragmentManager fm = c.get().getSupportFragmentManager();
        Fragment tutorial = fm.findFragmentByTag("mc_tutorial");
        assertTrue(tutorial instanceof MCTutorialFragment && tutorial.isVisible());
        // The default of true makes this assertion pass only when the argument is present and
        // false: the launch tutorial, unlike the one opened from the menu, is built with options
        // off.
        assertFalse(tutorial.getArguments().getBoolean("options", true));
        View v = tutorial.getView();
        int[][] pages = {{R.string.welcome_tutorial, R.string.tutorial_welcome_message, R.drawable.welcome_image},
                {R.string.internet_radio, R.string.tutorial_ir_message, R.drawable.loupe},
                {R.string.presets, R.string.tutorial_preset_text, R.drawable.presets},
                {R.string.settings, R.string.tutorial_settings, R.drawable.options},
                {R.string.overview, R.string.tutorial_overview, R.drawable.minx_logo},
                {R.string.finally_string, R.string.dismiss_message, R.drawable.minx_logo}};
        // Each entry is the page expected after one tap. The sixth Next lands on page 5 when it is
        // already there and must leave it, and the last Back on page 0 must leave it at 0.
        int[] order = {1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0, 0};
        for (int i = 0; i < order.length; i++) {
            int p = order[i];
            // The first six taps press Next and the remaining six press Back.
            tap(v, i < 6 ? R.id.tutorial_welcome_next : R.id.tutorial_welcome_back);
            assertEquals("page " + p, context().getString(pages[p][0]), text(v, R.id.help_title));
            assertEquals(context().getString(pages[p][1]), text(v, R.id.help_text_body));
            assertEquals(pages[p][2], shadowOf(((ImageView) v.findViewById(R.id.help_image)).getDrawable()).getCreatedFromResId());
            assertEquals(p != 5, v.findViewById(R.id.tutorial_welcome_next).isEnabled());
            assertEquals(p != 0, v.findViewById(R.id.tutorial_welcome_back).isEnabled());
            // The video button shows only on the first page and on the overview page (index 4).
            assertEquals(p == 0 || p == 4, v.findViewById(R.id.tutorial_video_button).getVisibility() == View.VISIBLE);
            assertTrue(p != 5 || v.findViewById(R.id.dismiss_toggle_button).getVisibility() == View.VISIBLE);
        }
        // Help is on after a first launch. Tapping the dismiss toggle stores false, and that is
        // why the relaunch below opens straight to the welcome fragment.
        var help = context().getSharedPreferences("ALWAYS_DISPLAY_HELP", 0);
        assertTrue(help.getBoolean("displayHelp", false));
        tap(v, R.id.dismiss_toggle_button);
        assertFalse(help.getBoolean("displayHelp", true));

        // Dismissing the tutorial removes its fragment and leaves the welcome fragment in the
        // device frame.
        tap(v, R.id.tutorial_dismiss_button);
        assertFalse(tutorial.isAdded());
        assertTrue(fm.findFragmentById(R.id.device_activity_frame) instanceof MCWelcomeFragment);
        c.pause().stop().destroy();

        c = Robolectric.buildActivity(DeviceListActivity.class).setup();
        fm = c.get().getSupportFragmentManager();
        assertNull("help off: no tutorial", fm.findFragmentByTag("mc_tutorial"));
        assertTrue(fm.findFragmentById(R.id.device_activity_frame) instanceof MCWelcomeFragment);
        c.pause().stop().destroy();
    }

    @Test
    public void videoButtonStartsThePlayerElseTheWatchPage() {
        var c = Robolectric.buildActivity(DeviceListActivity.class).setup();
        View v = c.get().getSupportFragmentManager().findFragmentByTag("mc_tutorial").getView();
        // Activity checks are still off, so the player's start action is recorded even though no
        // app handles it.
        tap(v, R.id.tutorial_video_button);
        Intent player = started();
        String video = context().getString(R.string.welcome_video_url);
        assertEquals("com.google.android.youtube.api.StandalonePlayerActivity.START", player.getAction());
        assertEquals(video, player.getStringExtra("video_id"));

        // A browser for http exists but nothing takes the player action, so with checks on the
        // player intent fails and the app falls back to a VIEW of the watch page for the same
        // video id.
        install("org.example.browser", Intent.ACTION_VIEW, "http", Intent.CATEGORY_DEFAULT);
        checkActivities();
        tap(v, R.id.tutorial_video_button);
        Intent page = started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.youtube.com/watch?v=" + video, page.getDataString());
        c.pause().stop().destroy();
    }

    @Test
    public void aboutListsEachLicenceWithItsProjects() {
        var c = mainScreen();
        menu(c.get(), 14);
        Fragment about = c.get().getSupportFragmentManager().findFragmentByTag("mc_license");
        assertTrue(about instanceof LicenseFragment && about.isVisible());
        // Picking a row also closes the sliding menu.
        assertFalse(c.get().getSlidingMenu().isMenuShowing());
        ListView lv = ((LicenseFragment) about).getListView();
        var expected = Licenses.getLicenses(context());
        assertEquals(expected.size(), lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        // Each row puts the pair's second values in text1, joined by newlines with one trailing
        // newline, and the pair's first value in text2.
        assertEquals(String.join("\n", expected.get(0).second) + "\n", text(row, android.R.id.text1));
        assertEquals(expected.get(0).first, text(row, android.R.id.text2));
        // The rows are disabled, so tapping a licence does nothing.
        assertFalse(lv.getAdapter().isEnabled(0));
        c.pause().stop().destroy();
    }

    @Test
    public void musicAndShazamEntriesStartTheirAppsOrFallBacks() {
        var c = mainScreen();
        MCModeChangeActivity a = c.get();
        menu(a, 8);
        // With checks still off, the music entry's intent is simply recorded.
        assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, started().getAction());
        menu(a, 9);
        // com.shazam.android is not installed yet, so the entry opens its market details page
        // instead.
        assertEquals("market://details?id=com.shazam.android", started().getDataString());

        ComponentName shazam = install("com.shazam.android", Intent.ACTION_MAIN, null, Intent.CATEGORY_LAUNCHER);
        // Once the package has a MAIN/LAUNCHER activity, the same row starts that exact component.
        menu(a, 9);
        assertEquals(shazam, started().getComponent());

        // With checks on and no music app installed, the music intent throws. The app then starts
        // nothing and shows an alert titled no_supported_music_player.
        checkActivities();
        menu(a, 8);
        assertNull(started());
        assertEquals(context().getString(R.string.no_supported_music_player),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Robolectric matches the outer MAIN/LAUNCHER intent, Android its APP_MUSIC selector: take both.
        install("org.example.music", Intent.ACTION_MAIN, null, Intent.CATEGORY_APP_MUSIC,
                Intent.CATEGORY_DEFAULT, Intent.CATEGORY_LAUNCHER);
        menu(a, 8);
        // The started intent carries a selector whose categories include APP_MUSIC.
        assertTrue(started().getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
        c.pause().stop().destroy();
    }

    @Test
    public void facebookPostOpensTheFeedDialogAndToastsItsResult() {
        var c = mainScreen();
        MCModeChangeActivity a = c.get();
        // The application id is only a test value; the session is made active so the activity's
        // session callback finds it.
        Session session = new Session.Builder(a).setApplicationId("1234567890").build();
        Session.setActiveSession(session);
        String[] urls = {"fbconnect://success?post_id=1_2", "fbconnect://success", "fbconnect://cancel",
                "fbconnect://success?error=server_error&error_code=1&error_message=down"};
        int[] toasts = {R.string.posted_story, R.string.publish_cancelled, R.string.publish_cancelled,
                R.string.error_posting_story};
        // Each redirect maps to a toast: a post_id means posted, success without one or cancel
        // means cancelled, and error parameters mean an error.
        for (int i = 0; i < urls.length; i++) {
            a.postMessage = new Bundle();
            a.postMessage.putString("name", "Station " + i);
            if (i == 0) {
                // The first round opens the session with a token that never expires, and opening
                // runs the activity's callback. Later rounds call the callback directly with the
                // open state.
                session.open(AccessToken.createFromExistingAccessToken("token", new Date(Long.MAX_VALUE),
                        null, AccessTokenSource.TEST_USER, null), a);
            } else {
                a.call(session, session.getState(), null);
            }
            idle();
            WebDialog feed = (WebDialog) ShadowDialog.getLatestDialog();
            assertTrue(feed.isShowing());
            WebView web = webView(feed.getWindow().getDecorView());
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("dialog/feed"));
            // Feeding the redirect URL to the dialog's WebViewClient ends the dialog the way the
            // Facebook page would. The post bundle must then be cleared and the dialog closed.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, urls[i]);
            idle();
            assertEquals(urls[i], context().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertNull("post cleared", a.postMessage);
            assertFalse(feed.isShowing());
        }
        // With postMessage null the callback opens no new feed, so the latest dialog is still the
        // last, closed one.
        a.call(session, session.getState(), null);
        idle();
        assertFalse("no pending post: no dialog", ShadowDialog.getLatestDialog().isShowing());
        Bundle saved = new Bundle();
        // The state saved here must not carry a pending post into the recreated activity.
        c.pause().saveInstanceState(saved).stop().destroy();
        var recreated = Robolectric.buildActivity(MCModeChangeActivity.class).setup(saved);
        recreated.get().call(session, session.getState(), null);
        idle();
        android.app.Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse("recreated with no pending post: no feed", latest instanceof WebDialog && latest.isShowing());
        c = recreated;
        // Session.setActiveSession is static, so the session is closed and cleared to keep it from
        // reaching later tests.
        session.closeAndClearTokenInformation();
        Session.setActiveSession(null);
        c.pause().stop().destroy();
    }

    private static WebView webView(View v) {
        // Depth-first search that checks children before the view itself and returns the first
        // WebView or null. For a view that is not a ViewGroup the loop never runs.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    @Test
    public void smallScreensOpenTheirLayouts() {
        var test = Robolectric.buildActivity(MCTestActivity.class).setup();
        RoboMenu menu = new RoboMenu(test.get());
        // The options panel must be created and must hold the settings item with its string title.
        assertTrue(test.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        assertEquals(context().getString(R.string.settings), menu.findItem(R.id.menu_settings).getTitle().toString());
        test.pause().stop().destroy();

        var bar = Robolectric.buildActivity(MCActionBar.class).setup();
        // clickMenuItem returns true only if the activity consumed the home item.
        assertTrue("home consumed", shadowOf(bar.get()).clickMenuItem(android.R.id.home));
        bar.pause().stop().destroy();

        var eq = Robolectric.buildActivity(MCEqPresetActivity.class).setup();
        // The EQ preset activity must request a window without a title.
        assertTrue(eq.get().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        eq.pause().stop().destroy();
    }
}
