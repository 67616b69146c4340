package com.miretro.minxcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miretro.minxcontrol.activities.DeviceListActivity;
import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.interfaces.MCIntegerResultListener;
import com.miretro.minxcontrol.interfaces.MCPlaybackStateResultListener;
import com.miretro.minxcontrol.interfaces.MCSourceResultListener;
import com.miretro.minxcontrol.interfaces.MCStringPresetResultListener;
import com.miretro.minxcontrol.interfaces.MCStringResultListener;
import com.miretro.minxcontrol.objects.MCCommunicationManager;
import com.miretro.minxcontrol.objects.MCCommunicationManager.INPUT_SOURCE;
import com.miretro.minxcontrol.objects.MCCommunicationManager.PLAYBACK_STATE;
import com.miretro.minxcontrol.objects.MCMinxDevice;
import com.miretro.recivaconnectplus.fragments.MCDisplayDevicesFragment;
import com.miretro.recivaconnectplus.fragments.MCPresetsFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Finding speakers, connecting to one, and the speaker calls the app makes. */
public class DevicesTest extends AppTestCase {
    static final String BAD_IP = "127.0.0.3";
    static final String SERVICE = "ABCDEF012345@Patio Speaker", ROW = "Patio Speaker " + SPEAKER_IP;

    @Before
    public void clearDeviceList() throws Exception {
        Field devices = MCDisplayDevicesFragment.class.getDeclaredField("devices");
        devices.setAccessible(true);
        ((List<?>) devices.get(null)).clear();
    }

    private static ActivityController<DeviceListActivity> launch() throws Exception {
        setHelpShown(false);
        setWifiAddress("127.0.0.1");
        return Robolectric.buildActivity(DeviceListActivity.class).setup();
    }

    /** Pauses (stops the probe) and waits for its close thread to clear the shared JmDNS before destroying. */
    private static void close(ActivityController<?> c) {
        c.pause();
        waitFor("probe closed", () -> DeviceListActivity.getZeroConf() == null);
        c.stop().destroy();
    }

    private static ServiceEventImpl speakerEvent() {
        return new ServiceEventImpl((JmDNSImpl) DeviceListActivity.getZeroConf(), DeviceListActivity.TYPE, SERVICE, null);
    }

    /** Waits until the probe's own listener resolved the speaker's service. */
    private static void speakerFound() {
        waitFor("speaker resolved", () -> ShadowLog.getLogsForTag("DeviceListActivity").stream()
                .anyMatch(log -> log.msg.startsWith("serviceResolved " + SERVICE)));
        idle();
    }

    private static Fragment shown(FragmentActivity a, int frame) {
        return a.getSupportFragmentManager().findFragmentById(frame);
    }

    /** The rows of the device list shown in the frame, as the user reads them ("name ip"). */
    private static List<String> rows(FragmentActivity a, int frame) {
        ListFragment list = (ListFragment) shown(a, frame);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            View row = list.getListAdapter().getView(i, null, list.getListView());
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    private static void clickRow(FragmentActivity a, int frame, int position) {
        shadowOf(((ListFragment) shown(a, frame)).getListView()).performItemClick(position);
        idle();
    }

    @Test
    public void searchListsTheAnnouncedSpeakerOncePerMac() throws Exception {
        ActivityController<DeviceListActivity> c = launch();
        DeviceListActivity a = c.get();
        a.findViewById(R.id.search_button).performClick();
        idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("search_device_fragment"));

        speakerFound();
        a.serviceResolved(speakerEvent());
        idle();
        assertEquals(Arrays.asList(ROW), rows(a, R.id.device_activity_frame));

        // leaving stops the probe at pause and at destroy; a new search while it closes keeps its own
        JmDNSImpl first = (JmDNSImpl) DeviceListActivity.getZeroConf();
        c.pause().stop().destroy();
        ActivityController<DeviceListActivity> c2 = launch();
        c2.get().findViewById(R.id.search_button).performClick();
        waitFor("first probe closed", first::isClosed);
        Thread.sleep(500);
        JmDNSImpl next = (JmDNSImpl) DeviceListActivity.getZeroConf();
        assertTrue(next != null && next != first && !next.isClosing());
        close(c2);
    }

    @Test
    public void tappingARowSavesItAndConnectsOrShowsTheFailure() throws Exception {
        ActivityController<DeviceListActivity> c = launch();
        DeviceListActivity a = c.get();
        a.connectWithIP(SPEAKER_IP, speaker.name, speaker.mac);
        a.connectWithIP(BAD_IP, "Ghost", "");
        idle();

        clickRow(a, R.id.device_activity_frame, 0);
        waitFor("main screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MCModeChangeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(speaker.name, a.getSharedPreferences("LAST_CONNECTED_DEVICE", 0).getString("name", null));
        assertEquals(SPEAKER_IP, a.getSharedPreferences("LAST_CONNECTED_DEVICE", 0).getString("ip", null));

        clickRow(a, R.id.device_activity_frame, 1);
        waitFor("failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.connection_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(a).getNextStartedActivity());
        close(c);
    }

    @Test
    public void typedAddressStopsTheProbeAndListsTheSpeaker() throws Exception {
        ActivityController<DeviceListActivity> c = launch();
        DeviceListActivity a = c.get();
        a.findViewById(R.id.search_button).performClick();
        waitFor("probe started", () -> DeviceListActivity.getZeroConf() != null);

        a.findViewById(R.id.connect_by_address_button).performClick();
        idle();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.connect_ip)).setText(SPEAKER_IP);
        ((EditText) form.findViewById(R.id.connect_name)).setText("Living Room");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("probe stopped", () -> DeviceListActivity.getZeroConf() == null);

        assertTrue(rows(a, R.id.device_activity_frame).contains("Living Room " + SPEAKER_IP));
        MCDisplayDevicesFragment list = (MCDisplayDevicesFragment) shown(a, R.id.device_activity_frame);
        assertFalse(list.checkDeviceMacIsNotInArray("Unknown"));
        close(c);
    }

    @Test
    public void savedSpeakerReconnectsUnlessTheUserChangesDevice() throws Exception {
        context().getSharedPreferences("LAST_CONNECTED_DEVICE", 0).edit()
                .putString("name", speaker.name).putString("ip", SPEAKER_IP).commit();
        ActivityController<DeviceListActivity> c = launch();
        DeviceListActivity a = c.get();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("search_device_fragment"));
        speakerFound();
        waitFor("reconnect", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MCModeChangeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        close(c);
        drainSpeakerRequests();
        while (shadowOf(a).getNextStartedActivity() != null) { } // JmDNS may have announced it once more

        // no Wi-Fi address, so no probe: the user changes device before any speaker is announced
        setWifiAddress("0.0.0.0");
        ActivityController<DeviceListActivity> c2 = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity b = c2.get();
        b.findViewById(R.id.change_device_button).performClick();
        b.connectWithIP(SPEAKER_IP, speaker.name, speaker.mac);
        idle();
        assertEquals(Arrays.asList(ROW), rows(b, R.id.device_activity_frame));
        assertNull(shadowOf(b).getNextStartedActivity());
        close(c2);
    }

    @Test
    public void speakerThatSaysGoodbyeLeavesTheList() throws Exception {
        ActivityController<DeviceListActivity> c = launch();
        DeviceListActivity a = c.get();
        a.findViewById(R.id.search_button).performClick();
        speakerFound();
        assertEquals(Arrays.asList(ROW), rows(a, R.id.device_activity_frame));

        speaker.unannounce();
        try {
            waitFor("speaker gone", () -> rows(a, R.id.device_activity_frame).isEmpty());
        } finally {
            speaker.announce();
        }
        waitFor("speaker listed again", () -> rows(a, R.id.device_activity_frame).equals(Arrays.asList(ROW)));
        close(c);
    }

    @Test
    public void devicesFromTheMenuConnectOnlyOnSuccess() throws Exception {
        connectSpeaker();
        MCDisplayDevicesFragment known = new MCDisplayDevicesFragment();
        known.addDeviceToDeviceList(new MCMinxDevice(speaker.name, SPEAKER_IP, speaker.mac));
        known.addDeviceToDeviceList(new MCMinxDevice("Ghost", BAD_IP, "GHOST0000000"));
        ActivityController<MCModeChangeActivity> c = Robolectric.buildActivity(MCModeChangeActivity.class).setup();
        MCModeChangeActivity a = c.get();
        drainSpeakerRequests();

        a.toggle();
        idle();
        clickRow(a, R.id.menu_frame, 11);
        assertTrue(shown(a, R.id.content_frame).getArguments().getBoolean("options"));
        assertEquals(Arrays.asList(ROW, "Ghost " + BAD_IP), rows(a, R.id.content_frame));

        clickRow(a, R.id.content_frame, 1);
        drainSpeakerRequests();
        assertTrue(shown(a, R.id.content_frame) instanceof MCDisplayDevicesFragment);

        clickRow(a, R.id.content_frame, 0);
        waitFor("presets", () -> shown(a, R.id.content_frame) instanceof MCPresetsFragment);
        assertEquals("mc_preset", shown(a, R.id.content_frame).getTag());
        drainSpeakerRequests();
        c.pause().stop().destroy();
    }

    @Test
    public void speakerCallsReadAndChangeTheSpeakersState() throws Exception {
        // no connection made yet in this process: the request fails and the next ones still run
        for (String stream : new String[] {"out", "in"}) {
            Field f = MCCommunicationManager.class.getDeclaredField(stream);
            f.setAccessible(true);
            f.set(null, null);
        }
        MCCommunicationManager m = new MCCommunicationManager();
        Map<String, Object> got = new TreeMap<>();
        m.getVolume(ints(got, "volume"));
        drainSpeakerRequests();
        assertEquals("failed", got.remove("volume"));
        connectSpeaker();
        m.setVolume(11);
        m.setBass(3);
        m.setPresetName(2, "Jazz");
        m.setPresetUri(2, "http://x/2");
        m.setPresetArtworkUri(2, "http://x/2.png");
        m.setCurrentStationName("Now");
        m.setCurrentStationUri("http://now");
        m.setCurrentStationArtworkUri("http://now.png");
        m.saveCurrentStationToPreset(4);
        m.setMimeType("audio/x-scpls");
        m.setAPDTimeout(8);
        m.setModeIndex(2);
        m.setCurrentSource(INPUT_SOURCE.INPUT_SOURCE_BLUETOOTH);
        m.setPlayback(PLAYBACK_STATE.STOP_STATE);
        drainSpeakerRequests();
        assertEquals(Arrays.asList(11, 3, "Jazz", "http://x/2", "http://x/2.png", "Now", "http://now", "http://now.png",
                        "Now", 51, 8, 2, 2, 0),
                Arrays.asList(speaker.volume, speaker.bass, speaker.presetNames[2], speaker.presetUris[2],
                        speaker.presetArtworks[2], speaker.stationName, speaker.stationUri, speaker.stationArtwork,
                        speaker.presetNames[4], speaker.mimeType, speaker.apdTimeout, speaker.modeIndex,
                        speaker.source, speaker.playing));

        m.setCurrentPreset(2);
        m.setPlayback(PLAYBACK_STATE.PLAY_STATE);
        drainSpeakerRequests();
        assertEquals(Arrays.asList(2, "Jazz", 1), Arrays.asList(speaker.currentPreset, speaker.stationName, speaker.playing));

        for (int row = 0; row <= 11; row++) {
            m.setDspEqData(row);
            drainSpeakerRequests();
            assertEquals(2, speaker.eqRows.size());
            assertEquals(7, speaker.eqRows.get(0)[0]);
            assertEquals(8, speaker.eqRows.get(1)[0]);
        }
        assertEquals("[7, 0, 75, 13, 21][8, 2, 104, 7, 25]",
                Arrays.toString(speaker.eqRows.get(0)) + Arrays.toString(speaker.eqRows.get(1)));

        m.getVolume(ints(got, "volume"));
        m.getBass(ints(got, "bass"));
        m.getCurrentPreset(ints(got, "preset"));
        m.getAPDTimeout(ints(got, "apd"));
        m.getMoodIndex(ints(got, "mode"));
        m.getPresetName(2, presets(got, "name"));
        m.getPresetUri(2, presets(got, "uri"));
        m.getPresetArtworkUri(2, presets(got, "art"));
        m.getPresetName(10, presets(got, "empty"));
        m.getCurrentStationName(strings(got, "station"));
        m.getCurrentStationUri(strings(got, "stationUri"));
        m.getCurrentStationArtworkUri(strings(got, "stationArt"));
        m.getIsPlaying(new MCPlaybackStateResultListener() {
            public void requestFailed() { got.put("playing", "failed"); }
            public void didReturnPlaybackStateResult(PLAYBACK_STATE r) { got.put("playing", r); }
        });
        m.getCurrentSource(new MCSourceResultListener() {
            public void requestFailed() { got.put("source", "failed"); }
            public void didReturnSourceResult(INPUT_SOURCE r) { got.put("source", r); }
        });
        drainSpeakerRequests();
        // an empty value comes back as the bare status pair, which the presets grid reads as no title
        assertEquals("10 \uFFFD\u0001", got.remove("empty"));
        assertNull(MCPresetsFragment.removeTrailingZeros("\uFFFD\u0001"));
        assertEquals("{apd=8, art=2 http://x/2.png, bass=3, mode=2, name=2 Jazz, playing=PLAY_STATE, preset=2, "
                + "source=INPUT_SOURCE_BLUETOOTH, station=Jazz, stationArt=http://x/2.png, stationUri=http://x/2, "
                + "uri=2 http://x/2, volume=11}", got.toString());

        speaker.splitReplies = true; // each reply in two TCP segments
        m.getPresetName(2, presets(got, "split"));
        m.getVolume(ints(got, "splitVolume"));
        drainSpeakerRequests();
        assertEquals(Arrays.asList("2 Jazz", 11), Arrays.asList(got.get("split"), got.get("splitVolume")));
    }

    private static MCIntegerResultListener ints(Map<String, Object> got, String key) {
        return new MCIntegerResultListener() {
            public void requestFailed() { got.put(key, "failed"); }
            public void didReturnIntegerResult(Integer r) { got.put(key, r); }
        };
    }

    private static MCStringResultListener strings(Map<String, Object> got, String key) {
        return new MCStringResultListener() {
            public void requestFailed() { got.put(key, "failed"); }
            public void didReturnStringResult(String r) { got.put(key, r); }
        };
    }

    private static MCStringPresetResultListener presets(Map<String, Object> got, String key) {
        return new MCStringPresetResultListener() {
            public void requestFailed() { got.put(key, "failed"); }
            public void didReturnStringResultForPreset(Integer p, String r) { got.put(key, p + " " + r); }
        };
    }
}
