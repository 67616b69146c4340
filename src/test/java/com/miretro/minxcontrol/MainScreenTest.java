/*
 * Robolectric tests of MCModeChangeActivity after a speaker connection. They cover the preset
 * grid, the side menu and its screens, Back and Home lifecycles, the power-down picker, help from
 * the menu, the volume keys, now playing, and what a closed screen still reacts to. Each test
 * builds the screen with start() and keeps the controller and activity in fields, so the @After
 * method can settle and tear down whatever is left open. Interactions end with settle(), which
 * idles the main looper and then drains speaker requests before the test checks the speaker's
 * fields.
 */
package com.miretro.minxcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.objects.MCCommunicationManager;
import com.miretro.minxcontrol.objects.MCStation;
import com.miretro.recivaconnectplus.fragments.*;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The main screen against the speaker stand-in: presets, side menu, power down, volume, now playing. */
public class MainScreenTest extends AppTestCase {
    /**
     * Null when no screen was built or the test already destroyed it; finish() then skips
     * teardown.
     */
    private ActivityController<MCModeChangeActivity> controller;
    private MCModeChangeActivity a;

    @After
    public void finish() throws Exception {
        // Settling before teardown lets requests that are still in flight from the test finish
        // before the activity is destroyed.
        settle();
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Lets posted work start (fragment transactions), then waits for the speaker requests it made. */
    private static void settle() throws InterruptedException {
        // Idle comes first because requests are only sent once the posted work has run; draining
        // first could miss them.
        idle();
        drainSpeakerRequests();
    }

    private GridView start() throws Exception {
        connectSpeaker();
        controller = Robolectric.buildActivity(MCModeChangeActivity.class).setup();
        a = controller.get();
        GridView grid = (GridView) a.findViewById(R.id.gridview_port);
        // Eleven cells with the tenth preset's name in cell 10 shows that the names were fetched
        // and bound. The extra cell is a spacer that centres the last row.
        waitFor("preset names", () -> grid.getChildCount() == 11 && "Nice Riviera Rock".equals(title(grid, 10)));
        settle();
        return grid;
    }

    private static String title(GridView grid, int cell) {
        return ((TextView) grid.getChildAt(cell).findViewById(R.id.preset_title)).getText().toString();
    }

    private static ImageView image(GridView grid, int cell) {
        return (ImageView) grid.getChildAt(cell).findViewById(R.id.preset_image);
    }

    private void tap(GridView grid, int cell) throws Exception {
        // The adapter's item id is passed so the grid's OnItemClickListener gets the same
        // arguments as a real tap.
        grid.performItemClick(grid.getChildAt(cell), cell, grid.getItemIdAtPosition(cell));
        settle();
    }

    private void longPress(GridView grid, int cell) throws Exception {
        // The long press goes to the cell view itself rather than through the grid.
        grid.getChildAt(cell).performLongClick();
        settle();
    }

    /** Opens the side menu from the action bar's home button and picks a row. */
    private ListView menu(int row) throws Exception {
        // Home is clicked only when the menu is closed, so repeated calls leave it open for the
        // assertion.
        if (!a.getSlidingMenu().isMenuShowing()) shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(a.getSlidingMenu().isMenuShowing());
        ListView list = (ListView) a.findViewById(android.R.id.list);
        if (row >= 0) {
            // A negative row only opens the menu. A null view is enough for performItemClick to
            // reach the list's item listener.
            list.performItemClick(null, row, row);
            settle();
        }
        return list;
    }

    private <T> T view(int id) {
        // Unchecked cast lets callers assign straight to the widget type; a wrong type throws
        // ClassCastException at that assignment.
        @SuppressWarnings("unchecked") T v = (T) a.findViewById(id);
        return v;
    }

    @Test
    public void presetsShowTuneAndSave() throws Exception {
        GridView grid = start();
        assertEquals("Abbey Road Classics", title(grid, 0));
        // In the default layout cell 9 is the hidden spacer, so cell 10 holds preset index 9.
        assertEquals(View.INVISIBLE, grid.getChildAt(9).getVisibility());
        // Both cells must leave the placeholder presets drawable, and their different top-left
        // pixels show two separate images were loaded.
        waitFor("artwork", () -> shadowOf(image(grid, 0).getDrawable()).getCreatedFromResId() != R.drawable.presets
                && shadowOf(image(grid, 1).getDrawable()).getCreatedFromResId() != R.drawable.presets);
        assertNotEquals(pixel(image(grid, 0)), pixel(image(grid, 1)));

        // Cell 2 is the third preset: the toast says "preset 3" and the speaker gets index 2,
        // which tunes its station.
        tap(grid, 2);
        assertEquals("Connecting to preset 3", ShadowToast.getTextOfLatestToast());
        assertEquals(2, speaker.currentPreset);
        assertEquals("Camden Rock Radio", speaker.stationName);

        // A long press on cell 10 saves the station now playing into preset index 9 and retitles
        // that cell.
        longPress(grid, 10);
        assertEquals("Camden Rock Radio", speaker.presetNames[9]);
        assertEquals("Camden Rock Radio", title(grid, 10));

        // Once the screen is gone, a refresh broadcast no longer reaches its presets.
        controller.pause().stop().destroy();
        controller = null;
        connectSpeaker();
        new MCCommunicationManager().setPresetName(0, "Kiss 100");
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("refreshPresets"));
        settle();
        // The detached adapter still holds the old title, so the broadcast must have reached
        // nothing.
        assertEquals("Abbey Road Classics", ((ImageAdapter) grid.getAdapter()).titles[0]);
    }

    private static int pixel(ImageView v) {
        // Reads the top-left pixel; the drawable must be a BitmapDrawable or the cast throws.
        return ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void fourColumnsCentreTheLastRow() throws Exception {
        GridView grid = start();
        grid.setNumColumns(4);
        idle();
        // With four columns the last row holds two presets, so cell 8 becomes the spacer and cell
        // 9 shows preset index 8. Tapping it announces preset 9, and a long press on cell 10 saves
        // into index 9.
        assertEquals(View.INVISIBLE, grid.getChildAt(8).getVisibility());
        assertEquals("Bordeaux Jazz Club", title(grid, 9));
        tap(grid, 9);
        assertEquals("Connecting to preset 9", ShadowToast.getTextOfLatestToast());
        assertEquals(8, speaker.currentPreset);
        longPress(grid, 10);
        assertEquals("Bordeaux Jazz Club", speaker.presetNames[9]);
        assertEquals("Bordeaux Jazz Club", title(grid, 10));
    }

    @Test
    public void sideMenuOpensEachScreen() throws Exception {
        start();
        ListView list = menu(-1);
        assertTrue(list.isShown());
        // Fifteen rows, of which 0, 4, 7 and 10 are disabled headers.
        assertEquals(15, list.getCount());
        for (int header : new int[] {0, 4, 7, 10}) assertFalse(list.getAdapter().isEnabled(header));
        // Scrolling to row 14 makes the About row the last child view, so its two text lines can
        // be read.
        list.setSelection(14);
        idle();
        View about = list.getChildAt(list.getChildCount() - 1);
        assertEquals("About", ((TextView) about.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Licences (version 1.0)", ((TextView) about.findViewById(android.R.id.text2)).getText().toString());

        // Each entry is a menu row, the tag its fragment is added under and that fragment's class.
        // Every pick must show the fragment and close the menu.
        Object[][] screens = {{1, "location", DynamicMenuFragment.class}, {2, "genres", DynamicMenuFragment.class},
            {3, "mc_search", MCSearchFragment.class}, {5, "mc_preset", MCPresetsFragment.class},
            {6, "mc_favourite", MCFavouriteFragment.class}, {11, "mc_devices", MCDisplayDevicesFragment.class},
            {12, "mc_apd", MCAPDFragment.class}, {13, "mc_tutorial", MCTutorialFragment.class},
            {14, "mc_license", LicenseFragment.class}};
        for (Object[] s : screens) {
            menu((Integer) s[0]);
            android.support.v4.app.Fragment shown = a.getSupportFragmentManager().findFragmentByTag((String) s[1]);
            assertEquals(s[2], shown.getClass());
            assertTrue(s[1] + " shown", shown.isVisible());
            assertFalse(a.getSlidingMenu().isMenuShowing());
        }
    }

    @Test
    public void backFromRecentDevicesOrNowPlayingThenHomeSavesState() throws Exception {
        start();
        menu(6);
        // These runs assert nothing beyond finishing: Back from each screen, then a Home-style
        // pause, save and stop followed by restart, must not throw.
        backThenHome();
        menu(11);
        backThenHome();
        shadowOf(a).clickMenuItem(R.id.now_playing_button);
        settle();
        backThenHome();
    }

    private void backThenHome() throws Exception {
        a.onBackPressed();
        settle();
        // Saving state between pause and stop and then restarting follows the lifecycle of leaving
        // with Home and coming back.
        controller.pause().saveInstanceState(new Bundle()).stop();
        controller.restart().resume();
        settle();
    }

    @Test
    public void powerDownReadsAndSendsQuarterHours() throws Exception {
        start();
        menu(12);
        TimePicker picker = view(R.id.timePicker1);
        ToggleButton toggle = view(R.id.apd_button);
        // The picker opens in 24-hour mode at 1:00, with the toggle on and the picker enabled.
        assertTrue(picker.is24HourView());
        assertEquals(1, (int) picker.getCurrentHour());
        assertEquals(0, (int) picker.getCurrentMinute());
        assertTrue(toggle.isChecked() && picker.isEnabled());

        picker.setCurrentHour(2);
        picker.setCurrentMinute(45);
        settle();
        // The speaker gets the time in quarter hours, so 2:45 becomes 2 × 4 + 3 = 11.
        assertEquals(2 * 4 + 3, speaker.apdTimeout);

        // Turning the toggle off sends 0 and disables the picker.
        toggle.performClick();
        settle();
        assertEquals(0, speaker.apdTimeout);
        assertFalse(picker.isEnabled());
    }

    @Test
    public void powerDownSnapsToQuarterHours() throws Exception {
        start();
        menu(12);
        TimePicker picker = view(R.id.timePicker1);
        picker.setCurrentHour(3);
        assertEquals(0, (int) picker.getCurrentMinute());
        settle();
        // 3:00 is 3 × 4 = 12 quarter hours.
        assertEquals(12, speaker.apdTimeout);
        // one spinner step at a time from 3:00: up to 1, 16, 31, 46; down from 00 to 59, 44, 29, 14
        int[][] steps = {{1, 15}, {16, 30}, {31, 45}, {46, 0}, {59, 45}, {44, 30}, {29, 15}, {14, 0}};
        for (int[] step : steps) {
            picker.setCurrentMinute(step[0]);
            assertEquals("minute " + step[0], step[1], (int) picker.getCurrentMinute());
            settle();
            // The sent value is 12 plus the snapped minute's quarter. Minute 31 snaps to 45 and
            // sends 15, and minute 46 wraps to 0 with the hour unchanged, sending 12.
            assertEquals("sent for minute " + step[0], 12 + step[1] / 15, speaker.apdTimeout);
        }
    }

    @Test
    public void helpFromTheMenuDismissesToTheMenu() throws Exception {
        start();
        menu(13);
        MCTutorialFragment help = (MCTutorialFragment) a.getSupportFragmentManager().findFragmentByTag("mc_tutorial");
        // Opened from the menu, the tutorial carries options true. Dismissing it brings the side
        // menu back instead of the welcome screen.
        assertTrue(help.isVisible() && help.getArguments().getBoolean("options"));
        assertFalse(a.getSlidingMenu().isMenuShowing());
        a.findViewById(R.id.tutorial_dismiss_button).performClick();
        assertTrue(a.getSlidingMenu().isMenuShowing());
    }

    private boolean key(int action, int code) throws Exception {
        // Returns whether the activity consumed the key; settle() then waits for the volume
        // request it sent.
        boolean consumed = a.dispatchKeyEvent(new KeyEvent(action, code));
        settle();
        return consumed;
    }

    private void assertOverlay(int volume, int icon) {
        // The toast's custom view, the app's stored volume and the speaker must all agree on the
        // level.
        View overlay = ShadowToast.getLatestToast().getView();
        assertEquals(icon, shadowOf(((ImageView) overlay.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(volume, ((ProgressBar) overlay.findViewById(R.id.volumeProgressBar)).getProgress());
        assertEquals(volume, a.app.currentVolume);
        assertEquals(volume, speaker.volume);
    }

    @Test
    public void volumeKeysStepTheSpeaker() throws Exception {
        start();
        // One press moves one step, up to 21 and back to 20. Key-up is consumed too.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertOverlay(21, R.drawable.speaker3);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertOverlay(20, R.drawable.speaker3);
    }

    @Test
    public void volumeStaysWithinBoundsAndShowsItsBand() throws Exception {
        start();
        // 28 is the ceiling and 0 the floor. The icon bands are 0 for speaker, 1–9 for speaker1,
        // 10–18 for speaker2 and 19 and up for speaker3; the edge cases 9/10 and 18/19 check each
        // boundary from both sides.
        int[][] cases = { // start, key, shown volume, icon
            {28, KeyEvent.KEYCODE_VOLUME_UP, 28, R.drawable.speaker3}, {0, KeyEvent.KEYCODE_VOLUME_DOWN, 0, R.drawable.speaker},
            {0, KeyEvent.KEYCODE_VOLUME_UP, 1, R.drawable.speaker1}, {10, KeyEvent.KEYCODE_VOLUME_DOWN, 9, R.drawable.speaker1},
            {9, KeyEvent.KEYCODE_VOLUME_UP, 10, R.drawable.speaker2}, {19, KeyEvent.KEYCODE_VOLUME_DOWN, 18, R.drawable.speaker2},
            {18, KeyEvent.KEYCODE_VOLUME_UP, 19, R.drawable.speaker3}};
        for (int[] c : cases) {
            a.setVolume(c[0]);
            key(KeyEvent.ACTION_DOWN, c[1]);
            assertOverlay(c[2], c[3]);
        }
    }

    @Test
    public void setVolumeSetsTheSpeaker() throws Exception {
        start();
        // setVolume updates both the app's current volume and the speaker.
        a.setVolume(12);
        settle();
        assertEquals(12, a.app.currentVolume);
        assertEquals(12, speaker.volume);
    }

    @Test
    public void nowPlayingShowsAndControlsTheStation() throws Exception {
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The create listener keeps the shadow of the newest player so the test can read its
        // source and state.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        // Every source reports a 1000 ms duration with no preparation delay, so playback ends
        // within the two-second idle below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        shadowOf(a).clickMenuItem(R.id.now_playing_button);
        settle();
        TextView state = view(R.id.now_playing_state);
        assertEquals("Abbey Road Classics", ((TextView) view(R.id.now_playing_station)).getText().toString());
        assertEquals("Stopped", state.getText().toString());

        // The play button toggles the speaker: 1 and "Playing", then 0.
        a.findViewById(R.id.now_playing_play_button).performClick();
        settle();
        assertEquals(1, speaker.playing);
        assertEquals("Playing", state.getText().toString());
        a.findViewById(R.id.now_playing_play_button).performClick();
        settle();
        assertEquals(0, speaker.playing);

        // Save offers preset slots in a list, and item 2 writes the current station into preset
        // index 2.
        a.findViewById(R.id.now_playing_save_button).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        settle();
        assertEquals("Abbey Road Classics", speaker.presetNames[2]);

        // Play-here plays the station's URI on a local MediaPlayer; pressing again must end that
        // player.
        a.findViewById(R.id.now_playing_play_here_button).performClick();
        settle();
        assertEquals(DataSource.toDataSource(a, Uri.parse(speaker.stationUri)), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        ShadowMediaPlayer first = player[0];
        a.findViewById(R.id.now_playing_play_here_button).performClick();
        settle();
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        // Idling past the 1000 ms duration lets any started player complete, and the newest player
        // must then be ended.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // the stream ends
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());

        android.support.v4.app.Fragment nowPlaying = a.getSupportFragmentManager().findFragmentByTag("mc_nowplaying");
        menu(5);
        assertFalse(nowPlaying.isVisible());
        shadowOf(a).clickMenuItem(R.id.now_playing_button);
        settle();
        // Reopening now playing must reuse the same fragment instance that the presets screen hid.
        assertSame(nowPlaying, a.getSupportFragmentManager().findFragmentByTag("mc_nowplaying"));
        assertTrue(nowPlaying.isVisible());
    }

    @Test
    public void leavingDisconnectsAndComingBackReloadsPresets() throws Exception {
        GridView grid = start();
        // The screen does not pick up the new name while it stays in the foreground.
        new MCCommunicationManager().setPresetName(0, "Kiss 100");
        settle();
        assertEquals("Abbey Road Classics", title(grid, 0));

        controller.pause().stop();
        // A fresh manager's disconnectFromMinxDevice must return false once the screen has
        // stopped.
        assertFalse("still connected", new MCCommunicationManager().disconnectFromMinxDevice());
        controller.restart().resume();
        // Coming back reloads the presets, so the name changed on the speaker now shows.
        waitFor("reloaded presets", () -> "Kiss 100".equals(title(grid, 0)));

        controller.pause().stop().destroy();
        controller = null;
        connectSpeaker();
        MCStation station = new MCStation();
        station.title = "Left Behind FM";
        station.stationUri = station.stationArtworkUri = "http://left";
        // After destroy, a set_station_event carrying an MCStation must not change the speaker's
        // station.
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("set_station_event").putExtra("stationObject", station));
        settle();
        assertNotEquals("closed screen sets no station", "Left Behind FM", speaker.stationName);
    }

    @Test
    public void presetTextsLoseOnlyTrailingNuls() {
        assertEquals("Kiss 100", MCPresetsFragment.removeTrailingZeros("Kiss 100"));
        assertEquals("Kiss 100", MCPresetsFragment.removeTrailingZeros("Kiss 100\0\0"));
        assertEquals("", MCPresetsFragment.removeTrailingZeros("\0\0\0"));
        assertNull(MCPresetsFragment.removeTrailingZeros("\uFFFD\0"));
        assertNull(MCPresetsFragment.removeTrailingZeros(null));
    }
}
