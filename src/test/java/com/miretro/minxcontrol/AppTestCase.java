package com.miretro.minxcontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miretro.minxcontrol.interfaces.MCIntegerResultListener;
import com.miretro.minxcontrol.objects.MCCommunicationManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.PortalStandIn;
import standin.RegistrationStandIn;
import standin.SpeakerStandIn;

/**
 * Runs the app under Robolectric against the stand-ins of stubs/, started once for all tests.
 * Static state that outlives a test in the app (the shared speaker socket, the support library's
 * broadcast manager) is cleared after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String SPEAKER_IP = "127.0.0.2";

    protected static SpeakerStandIn speaker;
    protected static PortalStandIn portal;
    protected static RegistrationStandIn registration;

    @BeforeClass
    public static void startStandIns() throws Exception {
        if (speaker == null) {
            speaker = SpeakerStandIn.start();
            portal = PortalStandIn.start();
            registration = RegistrationStandIn.start();
        }
    }

    @Before
    public void resetSpeaker() {
        speaker.reset();
    }

    @After
    public void clearAppState() throws Exception {
        drainSpeakerRequests();
        new MCCommunicationManager().disconnectFromMinxDevice();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Waits for the queued speaker requests (they share AsyncTask's serial executor) and their results. */
    protected static void drainSpeakerRequests() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the app's background work runs. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's Wi-Fi address, which the app's mDNS probe binds to. */
    public static void setWifiAddress(String ip) throws Exception {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    protected static void setHelpShown(boolean shown) {
        context().getSharedPreferences("ALWAYS_DISPLAY_HELP", 0).edit().putBoolean("displayHelp", shown).commit();
    }

    /** Connects the app's shared speaker connection, as DeviceListActivity does before the main screen. */
    protected static void connectSpeaker() {
        final Integer[] result = new Integer[1];
        MCCommunicationManager manager = new MCCommunicationManager();
        manager.setIPAddress(SPEAKER_IP);
        manager.connectToMinxDevice(new MCIntegerResultListener() {
            public void requestFailed() {
                result[0] = -1;
            }

            public void didReturnIntegerResult(Integer r) {
                result[0] = r;
            }
        });
        waitFor("speaker connection", () -> result[0] != null);
        if (result[0] != 1) {
            fail("could not connect to the speaker stand-in");
        }
    }
}
