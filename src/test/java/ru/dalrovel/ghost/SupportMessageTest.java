/*
 * Tests the support form end to end. send() opens SupportMessageActivity, fills the e-mail, name
 * and message fields and taps send; the outcome is read from the latest toast and from whether the
 * form finishes. The mail endpoint comes from the "MAIL_API_URL" preference, which one test points
 * at a MailServer writing each message into a temporary folder and the other at a port where
 * nothing listens. forgetCar deletes the profiles a test stored so they do not reach other tests.
 */
package ru.dalrovel.ghost;

import android.app.Application;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.dalrovel.ghost.model.Profile;
import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;
import standin.MailServer;
import util.log.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SupportMessageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a fresh instance for each test, so this is read inside that test's Robolectric
     * environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Profile car;
    private Profile other;

    @After
    public void forgetCar() {
        if (car != null) ProfileMgr.deleteProfile(car);
        if (other != null) ProfileMgr.deleteProfile(other);
    }

    @Test
    public void theFormMailsTheReportWithTheLogAttachedToTheMailService() throws Exception {
        car = new Profile();
        car.setName("My car");
        car.setPhoneNumber("+79990001122");
        car.serialNum = "12345678";
        ProfileMgr.saveProfile(car);
        // Makes the first car current; the second one, saved afterwards, is listed in the report
        // but not made current.
        Prefs.setProfileId(car.id);
        // a second stored car: its details are listed too, and the current car's state keeps its own
        other = new Profile();
        other.setName("Other car");
        other.serialNum = "87654321";
        ProfileMgr.saveProfile(other);
        // Read before sending and compared with the value after sending near the end of the try
        // block.
        String serial = ProfileMgr.getCurrentProfile().getStateSerialNumber().serialText;
        // A line written through the logger that must later turn up in the attached log.txt.
        Logger.debug("connect to %s", "the relay");
        // The first message the server receives is read back from mail-1/message.txt and
        // mail-1/log.txt under the temporary folder.
        MailServer server = new MailServer(0, folder.getRoot());
        try {
            setMailUrl(server.getUrl());
            SupportMessageActivity form = send("driver@mail.example", "Ivan", "The heater does not start");
            waitForToast();

            assertEquals(app.getString(R.string.support_send_ok), ShadowToast.getTextOfLatestToast());
            assertTrue(form.isFinishing());
            String mail = read(new File(folder.getRoot(), "mail-1/message.txt"));
            assertTrue(mail, mail.contains("To: support@vendor.example"));
            // The form's fields appear in this order, one per line: question, contact, name, then
            // app version.
            assertTrue(mail, mail.contains("Question: The heater does not start\nE-mail or phone: driver@mail.example\nName: Ivan\nApp version: 1.0"));
            // Each stored car adds its details; the second car has no phone set, so only its
            // serial is checked.
            assertTrue(mail, mail.contains("Device serial: 12345678\nDevice phone: +79990001122"));
            assertTrue(mail, mail.contains("Device serial: 87654321"));
            assertEquals(serial, ProfileMgr.getCurrentProfile().getStateSerialNumber().serialText);
            String log = read(new File(folder.getRoot(), "mail-1/log.txt"));
            assertTrue(log, log.contains("connect to the relay"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aShortMessageIsRefusedAndAFailedSendKeepsTheForm() throws Exception {
        int closedPort;
        // The socket is bound to a free port and closed at once, leaving a local port where
        // nothing accepts connections, so the later send fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        setMailUrl("http://127.0.0.1:" + closedPort + "/");

        SupportMessageActivity form = send("driver@mail.example", "Ivan", "Help me");
        EditText message = form.findViewById(R.id.edtMessage);
        // "Help me" (7 characters) is refused with an error on the message field while "Nothing
        // works at all" (20) is sent, so the minimum length lies between the two.
        assertEquals(app.getString(R.string.please_write_more), String.valueOf(message.getError()));
        ShadowLooper.idleMainLooper();
        // No toast after idling shows the short message never reached the sending step.
        assertNull(ShadowToast.getLatestToast());

        message.setText("Nothing works at all");
        form.findViewById(R.id.btnSendMessage).performClick();
        waitForToast();
        assertEquals(app.getString(R.string.support_send_failed), ShadowToast.getTextOfLatestToast());
        // On failure the form stays open, keeping what was typed.
        assertFalse(form.isFinishing());
    }

    private void setMailUrl(String url) {
        app.getSharedPreferences("GhostPrefs", 0).edit().putString("MAIL_API_URL", url).commit();
    }

    private static SupportMessageActivity send(String email, String name, String text) {
        SupportMessageActivity form = Robolectric.setupActivity(SupportMessageActivity.class);
        ((EditText) form.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) form.findViewById(R.id.edtName)).setText(name);
        ((EditText) form.findViewById(R.id.edtMessage)).setText(text);
        form.findViewById(R.id.btnSendMessage).performClick();
        return form;
    }

    /**
     * Waits up to 10 seconds of wall time for any toast, sleeping 20 ms and draining the paused
     * looper each round; on timeout it returns quietly and the caller's assertion reports the
     * failure.
     */
    private static void waitForToast() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
