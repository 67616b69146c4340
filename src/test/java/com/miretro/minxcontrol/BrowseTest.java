/*
 * Drives MCModeChangeActivity under Robolectric through its side menu to check portal browsing,
 * search and recent stations against the portal and speaker servers that AppTestCase starts. Each
 * test opens its activity through open, taps menu rows and waits for list adapters to reach exact
 * sizes with rows or waitFor. It then checks what the speaker object recorded and what the portal
 * object received. Replies for one request kind can be overridden through portal.replies and are
 * cleared afterwards so later steps get the defaults. settle and drainSpeakerRequests order the
 * checks after the app's AsyncTask work, and each test except the lost-portal one ends with
 * finish.
 */
package com.miretro.minxcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.objects.MCStation;
import com.miretro.recivaconnectplus.fragments.DynamicMenuFragment.MCAlertDialogFragment;
import com.miretro.recivaconnectplus.fragments.FilteredDynamicMenuFragment;
import com.miretro.recivaconnectplus.fragments.MCSearchFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PortalStandIn;

/** Radio portal browsing, search and recent stations, from the side menu of the main screen. */
public class BrowseTest extends AppTestCase {
    /**
     * A station with id N streams at STREAM plus N and shows LOGO plus N.png, which assertPlaying
     * relies on.
     */
    static final String STREAM = PortalStandIn.BASE + "/stream/", LOGO = PortalStandIn.BASE + "/logo/";
    /**
     * SAVE_PRESET_4, SAVE_PRESET_10 and PLAY_NOW are positions in a row's context menu (position 3
     * fills speaker preset slot 3); the other three are values compared with speaker.mimeType.
     */
    static final int SAVE_PRESET_4 = 3, SAVE_PRESET_10 = 9, PLAY_NOW = 10, MP3 = 49, AAC = 83, UNRECOGNIZED = 80;

    /**
     * Null in each new test instance JUnit creates, so open builds a fresh activity per test.
     */
    ActivityController<MCModeChangeActivity> controller;
    MCModeChangeActivity activity;

    @Test
    public void locationListPlaysSavesPagesAndFiltersByBitrate() throws Exception {
        ListView countries = rows(menu(1), 5);
        assertEquals("[France, Germany, Ireland, Netherlands, United Kingdom]", titles(countries).toString());
        // Leaving a station list before its reply arrives.
        click(countries, 4);
        // Back is pressed while the station-list request is in flight; after settle lets the late
        // reply arrive, the country list must still show its five rows.
        activity.onBackPressed();
        settle();
        countries = rows(content(), 5);
        click(countries, 4);
        FilteredDynamicMenuFragment uk = content();
        ListView stations = rows(uk, 20);
        assertFalse(titles(stations).contains("Highland Classical"));
        // Only first letters that occur are listed, so H and M are absent; the next page later
        // adds V, W, Y and Z.
        assertEquals("ABCDEFGIJKLNOPQRSTU", sections(uk));

        click(stations, 2);
        assertPlaying("Camden Rock Radio", "3", AAC);
        // Saves row 5 into preset slot index 3; drainSpeakerRequests waits for the speaker
        // commands before the preset arrays are read.
        contextMenu(stations, 5, SAVE_PRESET_4);
        drainSpeakerRequests();
        assertEquals("Edinburgh Talk", speaker.presetNames[3]);
        assertEquals(STREAM + "5", speaker.presetUris[3]);
        assertEquals(LOGO + "5.png", speaker.presetArtworks[3]);
        contextMenu(stations, 0, PLAY_NOW);
        assertPlaying("Abbey Road Classics", "1", MP3);

        // Near the end of the loaded page the next stations are fetched and appended.
        stations.setSelection(19);
        // Idle lets the selection take effect before the scroll events see the last row.
        idle();
        uk.onScrollStateChanged(stations, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        uk.onScrollStateChanged(stations, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(context().getString(R.string.loading_more_stations), ShadowToast.getTextOfLatestToast());
        settle();
        // The appended page takes the list from 20 to 24 rows.
        rows(uk, 24);
        assertEquals("[Victoria Classics, Wessex Rock, Yorkshire Dance Floor, Zenith Jazz UK]",
                titles(stations).subList(20, 24).toString());
        assertEquals("ABCDEFGIJKLNOPQRSTUVWYZ", sections(uk));

        // Bitrate index 4 is saved under bitrateFilterIndex, sent as min_bitrate 128, and cuts the
        // reloaded list to 15 rows.
        chooseBitrate(4);
        assertEquals(4, activity.getSharedPreferences("BITRATE_FILTER", 0).getInt("bitrateFilterIndex", 0));
        rows(uk, 15);
        assertFalse(titles(stations).contains("Edinburgh Talk"));
        assertEquals("128", lastPortalRequest().get("min_bitrate"));

        // Titles starting with more distinct characters than the section index has slots.
        StringBuilder many = new StringBuilder("<station-list>");
        // Sixty titles from character 33 onwards, each written as a numeric character reference,
        // so every title starts with a different character.
        for (int c = '!'; c < '!' + 60; c++) {
            many.append("<station><data><stream><title>&#" + c + "; FM</title><url>" + STREAM + "1</url></stream></data></station>");
        }
        portal.replies.put("stationlist", many + "</station-list>");
        // Chosen again only to reload the list with the overridden reply.
        chooseBitrate(4);
        rows(uk, 60);
        // Cleared so later requests get the default replies.
        portal.replies.clear();
        finish();
    }

    @Test
    public void genreListPlaysStationRowsAndRecoversFromALostSession() throws Exception {
        // Saved before the activity opens, so the genre screens start with the 128 filter without
        // using the dialog.
        context().getSharedPreferences("BITRATE_FILTER", 0).edit().putInt("bitrateFilterIndex", 4).commit();
        ListView genres = rows(menu(2), 9);
        assertEquals("[Abbey Road Classics, Brighton Beach FM, Camden Rock Radio, Classical, Dance, Jazz, News & Talk, Pop, Rock]",
                titles(genres).toString());
        // A station row: its details (mode7), then its play list (mode14), give a station without MIME type.
        click(genres, 1);
        // waitFor is needed because the station arrives only after two portal replies, before any
        // speaker command.
        waitFor("station from its play list", () -> "Brighton Beach FM".equals(speaker.stationName));
        assertPlaying("Brighton Beach FM", "2", UNRECOGNIZED);
        // A play list without a url plays nothing; blank lines in one are passed over.
        portal.replies.put("mode14", "#EXTM3U\n#EXTTITLE:Camden Rock Radio\n");
        // With a url-less play list the speaker still holds the previous station after settle.
        click(genres, 2);
        settle();
        assertEquals("Brighton Beach FM", speaker.stationName);
        portal.replies.put("mode14", "#EXTM3U\n\n#EXTTITLE:Camden Rock Radio\n\n" + STREAM + "3\n");
        click(genres, 2);
        waitFor("station from a play list with blank lines", () -> "Camden Rock Radio".equals(speaker.stationName));
        portal.replies.clear();
        assertPlaying("Camden Rock Radio", "3", UNRECOGNIZED);

        // The portal forgets the session: the details request fails with a dialog and the session is dropped.
        portal.invalidateSessions();
        click(genres, 0);
        waitFor("failure dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof MCAlertDialogFragment);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(context().getString(R.string.station_details_error),
                ((TextView) dialog.getDialog().findViewById(R.id.text)).getText().toString());
        assertFalse(MCApplication.rcp.isSessionValid());

        // The next screen makes a new session; the saved bitrate filter and the genre hold for every page.
        click(genres, 5);
        FilteredDynamicMenuFragment jazz = content();
        ListView stations = rows(jazz, 3);
        assertEquals("[Bordeaux Jazz Club, Jazz & Blues London, Southbank Jazz]", titles(stations).toString());
        // Counted before the scroll event so the wait below ends on the new request rather than an
        // earlier one.
        int sent = portal.requests.size();
        // One idle event at the end of the three-row list asks for the page starting at 3; the
        // titles afterwards are unchanged, so that reply adds no rows.
        jazz.onScrollStateChanged(stations, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("next page request", () -> portal.requests.size() > sent);
        settle();
        Map<String, String> page = lastPortalRequest();
        assertEquals("3", page.get("genre"));
        assertEquals("128", page.get("min_bitrate"));
        assertEquals("3", page.get("start"));
        assertEquals("[Bordeaux Jazz Club, Jazz & Blues London, Southbank Jazz]", titles(stations).toString());
        click(stations, 2);
        assertPlaying("Southbank Jazz", "19", MP3);
        finish();
    }

    @Test
    public void searchListsStreamsPlaysSavesClearsAndRerunsWithBitrate() throws Exception {
        menu(3);
        EditText box = (EditText) activity.findViewById(R.id.search_text_box);
        ListView results = (ListView) activity.findViewById(R.id.search_list_view);
        box.setText("jazz");
        // The keyboard's search action sends the query to the portal.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("search results", () -> results.getAdapter().getCount() == 6);
        assertEquals("[Bordeaux Jazz Club, Dover Jazz Lounge, Galway Trad & Jazz, Jazz & Blues London, Southbank Jazz, Zenith Jazz UK]",
                titles(results).toString());
        assertEquals("jazz", lastPortalRequest().get("query"));

        click(results, 0);
        assertPlaying("Bordeaux Jazz Club", "35", MP3);
        contextMenu(results, 1, SAVE_PRESET_10);
        drainSpeakerRequests();
        assertEquals("Dover Jazz Lounge", speaker.presetNames[9]);
        assertEquals("no logo, so the slot keeps its artwork", LOGO + "39.png", speaker.presetArtworks[9]);
        contextMenu(results, 2, PLAY_NOW);
        assertPlaying("Galway Trad & Jazz", "44", AAC);

        chooseBitrate(4);
        // A new bitrate reruns the current query with min_bitrate 128, cutting six results to
        // three.
        waitFor("search again", () -> results.getAdapter().getCount() == 3);
        assertEquals("[Bordeaux Jazz Club, Jazz & Blues London, Southbank Jazz]", titles(results).toString());
        assertEquals("128", lastPortalRequest().get("min_bitrate"));
        box.setText("blues");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Exactly one row shows the earlier query's rows were not kept.
        waitFor("only the new query's rows", () -> results.getAdapter().getCount() == 1);
        assertEquals("[Jazz & Blues London]", titles(results).toString());

        // Stopping twice at the end of a full page fetches the next page of the same search once.
        box.setText("a");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("first page", () -> results.getAdapter().getCount() == 20);
        // The last of 20 rows is selected, so the list sits at the end of a full page.
        results.setSelection(19);
        idle();
        MCSearchFragment search = content();
        search.onScrollStateChanged(results, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        search.onScrollStateChanged(results, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("next page", () -> results.getAdapter().getCount() == 23);
        // After the extra settle the count is still 23, so the second idle event fetched no second
        // page.
        settle();
        assertEquals(23, results.getAdapter().getCount());
        Map<String, String> page = lastPortalRequest();
        assertEquals("a", page.get("query"));
        assertEquals("128", page.get("min_bitrate"));
        // start is the number of rows already loaded.
        assertEquals("20", page.get("start"));

        activity.findViewById(R.id.clear_text_button).performClick();
        idle();
        assertEquals("", box.getText().toString());
        assertEquals(0, results.getAdapter().getCount());
        finish();
    }

    @Test
    public void recentStationsListNewestFirstAndPlayAgain() throws Exception {
        open();
        // Passed straight to the activity, as a played station would be, so the recent list fills
        // without the portal.
        activity.onStationSelected(station("Pennine Rock", "16"));
        activity.onStationSelected(station("Rhein Pop", "32"));
        ListView recent = rows(menu(6), 2);
        assertEquals("[Rhein Pop, Pennine Rock]", titles(recent).toString());
        click(recent, 1);
        assertPlaying("Pennine Rock", "16", MP3);
        finish();
    }

    @Test
    public void listsShowTheConnectionErrorWhileThePortalIsDown() throws Exception {
        ListView countries = rows(menu(1), 5);
        // Stopped after the country list loaded, so later screens cannot reach it; the finally
        // block starts a new one for later tests.
        portal.stop();
        try {
            click(countries, 0);
            // The station screen still opens; only its loading area reports the error.
            assertTrue(content() instanceof FilteredDynamicMenuFragment);
            waitForConnectionError();
            menu(2);
            waitForConnectionError();
        } finally {
            portal = PortalStandIn.start();
        }
        finish();
    }

    // ---- helpers ----

    void open() {
        // Connects the shared speaker connection before the activity is built, once per test.
        if (activity == null) {
            connectSpeaker();
            controller = Robolectric.buildActivity(MCModeChangeActivity.class).setup();
            activity = controller.get();
            idle();
        }
    }

    void finish() {
        // Takes the activity through pause, stop and destroy so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    /** Opens the side menu and taps its row at position; returns the screen shown. */
    <T extends Fragment> T menu(int position) {
        open();
        // toggle opens the side menu; idle lets it lay out before its row is clicked.
        activity.toggle();
        idle();
        click(((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView(), position);
        return content();
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T content() {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static ListView rows(ListFragment screen, int count) {
        // The adapter stays null until the first reply is parsed, hence the null check; the count
        // must match exactly.
        waitFor(count + " rows", () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == count);
        return screen.getListView();
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    static String sections(ListFragment screen) {
        // Requires an adapter that is a SectionIndexer with String sections.
        return String.join("", Arrays.asList((String[]) ((SectionIndexer) screen.getListAdapter()).getSections()));
    }

    static View row(ListView list, int position) {
        idle();
        // Rows outside the visible window have no child view, so the list is scrolled to the row
        // first.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        // getChildAt counts from the first visible row: position 5 with row 3 first visible gives
        // child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Long-presses a row and chooses an entry of its context menu. */
    static void contextMenu(ListView list, int position, int entry) {
        assertTrue(list.showContextMenuForChild(row(list, position)));
        idle();
        // The context menu appears as an alert dialog; entry is the item's position in it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    void chooseBitrate(int index) {
        shadowOf(activity).clickMenuItem(R.id.bitrate_button);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        // The choice takes effect only once the positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void waitForConnectionError() {
        String error = context().getString(R.string.server_connection_error);
        // contentEquals compares the expected string with the CharSequence that getText returns.
        waitFor("connection error", () -> error.contentEquals(((TextView) activity.findViewById(R.id.loading_text)).getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
    }

    /** Lets portal requests and their parsing (both AsyncTasks) finish. */
    static void settle() throws InterruptedException {
        // Twice: the first drain finishes the portal request and the second the parsing task it
        // starts, since both queue on the serial executor.
        drainSpeakerRequests();
        drainSpeakerRequests();
    }

    static Map<String, String> lastPortalRequest() {
        // Each entry holds one request's form fields; at least one request must have been sent.
        return portal.requests.get(portal.requests.size() - 1);
    }

    static MCStation station(String title, String id) {
        MCStation station = new MCStation();
        station.title = title;
        station.stationUri = STREAM + id;
        station.mimeType = "MP3";
        // Built with the same URL pattern as portal stations, so assertPlaying can check it.
        station.stationArtworkUri = LOGO + id + ".png";
        return station;
    }

    static void assertPlaying(String title, String id, int mime) throws InterruptedException {
        // Waits for queued speaker commands so the fields below hold the final station.
        drainSpeakerRequests();
        assertEquals(title, speaker.stationName);
        assertEquals(STREAM + id, speaker.stationUri);
        assertEquals(LOGO + id + ".png", speaker.stationArtwork);
        assertEquals(mime, speaker.mimeType);
    }
}
