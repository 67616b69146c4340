package com.miretro.minxcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.recivaconnectplus.fragments.MCRegisterFragment;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.RegistrationStandIn;

/** J21: the registration prompt of the main screen, the form and the server's verdicts. */
public class RegistrationTest extends AppTestCase {

    /**
     * Mode 0 is Context.MODE_PRIVATE; both tests read isRegistered and write usageCount through
     * this one preferences file.
     */
    private static SharedPreferences prefs() {
        return context().getSharedPreferences("PRODUCT_REGISTERED", 0);
    }

    /** Creates the main screen as its start number {@code count}; returns the prompt it shows, or null. */
    private static AlertDialog start(int count, ActivityController<?>[] holder) {
        // Stores one less than count, so that the launch about to be created becomes start number
        // count; for count 5 the stored value is 4.
        prefs().edit().putInt("usageCount", count - 1).commit();
        // Captured first so that a dialog left over from an earlier launch is not taken for a
        // prompt raised by this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        holder[0] = Robolectric.buildActivity(MCModeChangeActivity.class).setup();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Identity comparison: if the newest dialog is still the one from before the launch, this
        // start raised no prompt.
        return d == before ? null : d;
    }

    private static String title(AlertDialog d) {
        // Robolectric's shadow keeps the title the dialog was built with, which is compared
        // against string resources.
        return shadowOf(d).getTitle().toString();
    }

    private static void click(AlertDialog d, int which) {
        // getButton returns the button only once the dialog is showing, so this is called on
        // prompts the test has just seen.
        d.getButton(which).performClick();
        idle();
    }

    private static void fill(MCRegisterFragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /**
     * Unlike the validation loop, a full form goes to the server, so the verdict dialog may arrive
     * later and is polled for.
     */
    private static String submit(MCRegisterFragment f) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        f.getView().findViewById(R.id.submitButton).performClick();
        // The condition is met by any new dialog, so the title returned below is whatever verdict
        // the app raised first.
        waitFor("registration answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return title(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promptsOnSecondAndEveryFifthStartUntilAnswered() {
        // Every start in this test needs a connected speaker before the main screen is created.
        connectSpeaker();
        ActivityController<?>[] a = new ActivityController<?>[1];
        // Paired by index with prompted: starts 2 and 5 must show the prompt, and starts 1 and 3
        // must not.
        int[] counts = {1, 2, 3, 5};
        boolean[] prompted = {false, true, false, true};
        for (int i = 0; i < counts.length; i++) {
            AlertDialog d = start(counts[i], a);
            assertEquals("start " + counts[i], prompted[i], d != null);
            if (d != null) {
                assertEquals(context().getString(R.string.registration_request), title(d));
                assertTrue(d.isShowing());
            }
            // The neutral answer at start 2 closes the prompt without storing a registration, so
            // start 5 still prompts.
            if (counts[i] == 2) {
                click(d, AlertDialog.BUTTON_NEUTRAL);
                assertFalse(d.isShowing());
                assertFalse(prefs().getBoolean("isRegistered", false));
            }
            // The negative answer at start 5 stores isRegistered, which is what suppresses the
            // prompt at start 10 below.
            if (counts[i] == 5) {
                click(d, AlertDialog.BUTTON_NEGATIVE);
                assertTrue(prefs().getBoolean("isRegistered", false));
            }
            // Each activity is torn down before the next start, so only one main screen exists at
            // a time.
            a[0].pause().stop().destroy();
        }
        assertNull("answered: no prompt at start 10", start(10, a));
        a[0].pause().stop().destroy();
    }

    @Test
    public void formValidatesPostsAndShowsTheServersVerdict() throws Exception {
        connectSpeaker();
        ActivityController<?>[] a = new ActivityController<?>[1];
        // The positive answer on the start-2 prompt is expected to show the register fragment
        // under the tag mc_register.
        click(start(2, a), AlertDialog.BUTTON_POSITIVE);
        MCRegisterFragment f = (MCRegisterFragment) ((MCModeChangeActivity) a[0].get())
                .getSupportFragmentManager().findFragmentByTag("mc_register");
        assertTrue(f.isVisible());

        // The baseline count lets the check below prove that nothing was posted, even when earlier
        // tests have posted forms.
        int posts = registration.posts.size();
        // Unique per run, so the first submit cannot collide with a serial left over from an
        // earlier run, and only the deliberate resubmit below repeats it.
        String serial = "SN" + System.nanoTime();
        int[] ids = {R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextEmail,
                R.id.editTextPassword, R.id.editTextSerialNumber, R.id.editTextDate};
        String[] values = {"Ada", "Lovelace", "ada@example.org", "secret", serial, "01/02/2014"};
        // Each pass submits while fields i to 5 are still empty and expects a validation_failed
        // dialog, then fills field i. The first pass submits a blank form, the last lacks only the
        // date, and after the loop all six fields are filled.
        for (int i = 0; i < ids.length; i++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            f.getView().findViewById(R.id.submitButton).performClick();
            idle();
            assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(context().getString(R.string.validation_failed),
                    title(ShadowAlertDialog.getLatestAlertDialog()));
            fill(f, ids[i], values[i]);
        }
        drainSpeakerRequests(); // the form's post would share their executor
        assertEquals("nothing posted while a field is empty", posts, registration.posts.size());

        // With all fields set, the server's acceptance must show as registration_complete.
        assertEquals(context().getString(R.string.registration_complete), submit(f));
        Map<String, String> sent = registration.accepted.get(registration.accepted.size() - 1);
        assertEquals(serial, sent.get("SerialNumber"));
        // Title, Product and Country were not typed into the form; these checks pin the values the
        // app adds to the post itself.
        assertEquals("Mr", sent.get("Title"));
        assertEquals("Lovelace", sent.get("Surname"));
        assertEquals("311", sent.get("Product"));
        assertEquals("52", sent.get("Country"));
        assertTrue(prefs().getBoolean("isRegistered", false));

        // Cleared so that the assertion after the resubmit shows that a rejected registration
        // leaves the flag false.
        prefs().edit().putBoolean("isRegistered", false).commit();
        assertEquals("same serial again", context().getString(R.string.registration_failed), submit(f));
        assertFalse(prefs().getBoolean("isRegistered", false));

        registration.stop();
        try {
            // A fresh serial rules out the duplicate rejection, so the failure can only come from
            // the stopped server.
            fill(f, R.id.editTextSerialNumber, serial + "x");
            assertEquals("server down", context().getString(R.string.registration_failed), submit(f));
        } finally {
            // Restarted in finally so that later tests still have a registration server, even when
            // this assertion fails.
            registration = RegistrationStandIn.start();
        }
        a[0].pause().stop().destroy();
    }
}
