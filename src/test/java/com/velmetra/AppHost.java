package com.velmetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part: creates the manifest's content providers as the system does when the
 * app's process starts (Firebase and Facebook start from theirs), launches the launcher activity,
 * and runs the main looper while the app's worker threads answer.
 */
public final class AppHost {
    private AppHost() {
    }

    /**
     * Called from AppBackend.before, after the prefs already point at the backend.
     */
    public static void startProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // Every provider class in the manifest must be on the test classpath and extend
            // ContentProvider, or setup throws.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    /** Starts the activity that the manifest declares as MAIN/LAUNCHER, as the home screen does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest must declare a MAIN/LAUNCHER activity for this intent to exist.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper (and its clock) until done, for at most 10 s of real time. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 20 ms sleep make the 10 s limit. Each round also moves the looper clock
        // 100 ms, so posted delays of up to 50 s can come due.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // The sleep gives the worker threads real time to run and post their results.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test when the condition still isn't met after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Runs the looper until the app's background tasks are done and their results shown, as a user waits for a screen to load. */
    public static void awaitTasks() throws Exception {
        ThreadPoolExecutor pool = tasks();
        // Both conditions are needed: a finished task still has its result queued on the main
        // looper.
        await(() -> pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The app's background task pool (AsyncTaskEx's), to tell how many tasks have been started. */
    public static ThreadPoolExecutor tasks() throws Exception {
        // Reads AsyncTaskEx's private static "executor" field; renaming it breaks this.
        Field executor = AsyncTaskEx.class.getDeclaredField("executor");
        executor.setAccessible(true);
        return (ThreadPoolExecutor) executor.get(null);
    }

    /** The logo that the list's row at that position shows, or null (also while the row is not laid out). */
    public static Drawable logo(RecyclerView list, int position) {
        // Null when the row is not bound, e.g. scrolled off or not laid out yet.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? null : ((ImageView) row.itemView.findViewById(R.id.siteLogoView)).getDrawable();
    }

    /** Runs the looper until the activity has started one of the class and gives its intent; others started meanwhile are passed over. */
    public static Intent awaitStarted(Activity from, Class<? extends Activity> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains the started-activity queue. Intents passed over are consumed and not returned
            // by a later call.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Intents without a component (implicit ones) never match.
                found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The texts that the activity's window shows. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that isn't visible hides its whole subtree. Texts come depth-first, in child
        // order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditTexts and Buttons are TextViews too, so their texts are included; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The first EditText found depth-first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the dialog now showing and confirms; waits for the next dialog when asked. */
    public static void answer(String text, boolean nextDialog) throws InterruptedException {
        // The latest dialog must be an AlertDialog holding an EditText.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog hands the click on through the main looper
        shadowOf(Looper.getMainLooper()).idle();
        if (nextDialog) {
            // Waits for a different dialog instance that is showing, not the one just confirmed.
            await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
