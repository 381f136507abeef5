/*
 * Drives the sign-up start screen under Robolectric to check when service mode opens: four fingers
 * put down near the four corners of the window, followed by the password, open it, while a gesture
 * with one corner finger does not. The first test then types the test backend's domain on the
 * phone screen and checks that the next call reached it. The two helpers carry the flow: fingers
 * sends a growing multi-touch gesture to the activity, and answer fills the latest dialog, presses
 * OK and drains the main looper so the click's effects land before the next assertion.
 */
package com.velmetra.fuelfeed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velmetra.AppBackend;
import com.velmetra.AppHost;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.storage.SharedPrefsStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J17: service mode from the sign-up start screen, then the dev domain set on the phone screen. */
@RunWith(RobolectricTestRunner.class)
public class ServiceModeTest {
    /**
     * Test backend rule; its server domain is the address typed on the phone screen, and it serves
     * the network info read after the switch.
     */
    @Rule public final AppBackend backend = new AppBackend();

    @Test
    public void fourCornersAndPasswordThenTheDevDomainSetOnThePhoneScreenServesTheNextCall() throws Exception {
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        // A dev domain is stored before launch so the phone screen's dev label can be checked
        // against it before it is replaced.
        prefs.setDevDomain("localhost:1");
        Activity start = Robolectric.buildActivity(ActivitySignupStart.class).setup().get();
        // The condition already holds, so this only lets AppHost.await make its pass before the
        // decor view's size is read.
        AppHost.await(() -> true);
        View window = start.getWindow().getDecorView();
        // Each point sits 5 px in from a corner, in the order top-left, top-right, bottom-left,
        // bottom-right; in a 480 by 800 window that gives (5,5), (475,5), (5,795) and (475,795).
        fingers(start, new float[]{5, window.getWidth() - 5, 5, window.getWidth() - 5},
                new float[]{5, 5, window.getHeight() - 5, window.getHeight() - 5});
        // The gesture has opened a password prompt, and answering it with this text sets service
        // mode in the stored preferences.
        answer("813813813813");
        assertTrue(prefs.getServiceMode());

        // The phone screen is built from the start screen's next intent, so it starts with
        // whatever extras the start screen put in it.
        Activity phone = Robolectric.buildActivity(SignupPhoneActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // The label is a fixed prefix, a line break, and then the stored dev domain.
        assertTrue(AppHost.texts(phone).contains("DEV branch: \nlocalhost:1"));
        // The dev info button opens a prompt whose answer becomes the new dev domain.
        phone.findViewById(R.id.devInfoButton).performClick();
        answer(backend.server.domain());
        // The switch finishes this phone screen and starts a fresh one, which the next line
        // checks.
        AppHost.await(phone::isFinishing);
        assertEquals(SignupPhoneActivity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
        // the network info that clearUserData wiped came back from the backend at the new domain
        assertTrue(prefs.getNetworkInfo().getPrivacyPolicy().startsWith("Privacy policy."));
        // The typed domain is the one now stored, and both dev mode and service mode remain set.
        assertEquals(backend.server.domain(), prefs.getDevDomain());
        assertTrue(prefs.getDevMode() && prefs.getServiceMode());
        // the switch logs out: the screens below close
        assertTrue(start.isFinishing());
    }

    /**
     * Three fingers stacked 50 px apart around the centre, plus one near the top-left corner, must
     * not open the prompt, because all four corners are needed.
     */
    @Test
    public void oneFingerInACornerAndThreeElsewhereOpenNoPrompt() throws Exception {
        Activity start = Robolectric.buildActivity(ActivitySignupStart.class).setup().get();
        AppHost.await(() -> true);
        View window = start.getWindow().getDecorView();
        float x = window.getWidth() / 2f, y = window.getHeight() / 2f;
        fingers(start, new float[]{5, x, x, x}, new float[]{5, y - 50, y, y + 50});
        // No dialog has been created at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Puts four fingers down one after another, at the given points. */
    private static void fingers(Activity start, float[] xs, float[] ys) {
        // Arrays for all four fingers are filled up front, but each event reads only the first i +
        // 1 entries.
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[4];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[4];
        for (int i = 0; i < 4; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = ys[i];
            // The first finger sends ACTION_DOWN. Each later finger sends ACTION_POINTER_DOWN with
            // its index shifted into the pointer-index bits, so finger 2 sends ACTION_POINTER_DOWN
            // | 2 << 8.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | i << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            // The pointer count is i + 1, so each event carries the fingers already down plus the
            // new one.
            start.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, i + 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** Types the text into the open prompt and taps OK. */
    private static void answer(String text) {
        // Takes the last dialog Robolectric recorded, which must be an AppCompat AlertDialog whose
        // custom view has an EditText as its first child.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the OK handler before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
