/*
 * Static helpers for Android UI work: generating view ids, copying text to the clipboard,
 * converting between dp and pixels, running alpha animations that swap, fade or blink views,
 * building clickable spans in a TextView, and showing dialogs and toasts, plus simple color math.
 * The id counter is the only shared state. setMergeViewsLoading and the short applyFadeAnimation
 * both pass their work to the five-argument applyFadeAnimation. linkifyView writes span positions
 * onto each SpannablePart in one pass and reads them back in a second pass.
 */
package com.velmetra.dataplicity.core.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {
    /**
     * Holds the next id to hand out. It starts at 1 and wraps back to 1 after 0xFFFFFF, so ids
     * stay positive and within 24 bits.
     */
    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    /**
     * Returns the current counter value and advances the counter with a compare-and-set loop. If
     * another thread changes the counter between get and compareAndSet, the loop retries, so two
     * concurrent callers do not get the same value. Example: a counter at 0xFFFFFF returns
     * 0xFFFFFF and resets the counter to 1.
     */
    public static int generateViewId() {
        while (true) {
            final int result = nextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0xFFFFFF) newValue = 1;
            if (nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the text goes onto the clipboard, as plain text under a fixed label.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Dataplicity", text));
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        // Scales by densityDpi over DENSITY_DEFAULT (160), so 10 dp on a 480 dpi screen is 10 * 3
        // = 30 px. The float cast keeps the ratio from truncating: 240/160 in integers would give
        // 1 instead of 1.5.
        return dp * (resources.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        // Inverse of convertDpToPixel, so 30 px at 480 dpi gives 10 dp.
        return px / (resources.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Swaps which of two overlapping views is shown. INVISIBLE is used rather than GONE, so layout
     * space is kept. The non-animated branches clear the animation and reset alpha to 1 so a view
     * left faded by an earlier animation shows again.
     */
    public static void setMergeViewsLoading(boolean loading, View viewWhenLoading, View viewWhenNotLoading, boolean animate) {
        if (loading) {
            if (animate) {
                // Both fades run at the same time for 200 ms. Fill-after leaves the outgoing view
                // at alpha 0, and its visibility is not changed.
                applyFadeAnimation(false, viewWhenNotLoading, 200);
                applyFadeAnimation(true, viewWhenLoading, 200);
                viewWhenLoading.setVisibility(View.VISIBLE);
            } else {
                viewWhenNotLoading.setVisibility(View.INVISIBLE);
                viewWhenLoading.clearAnimation();
                viewWhenLoading.setAlpha(1f);
                viewWhenLoading.setVisibility(View.VISIBLE);
            }
        } else {
            if (animate) {
                // The not-loading view is made visible before its fade-in starts so the fade can
                // be seen. The loading view stays VISIBLE but is held transparent by fill-after.
                viewWhenNotLoading.setVisibility(View.VISIBLE);
                applyFadeAnimation(false, viewWhenLoading, 200);
                applyFadeAnimation(true, viewWhenNotLoading, 200);
            } else {
                viewWhenNotLoading.setVisibility(View.VISIBLE);
                viewWhenNotLoading.clearAnimation();
                viewWhenNotLoading.setAlpha(1f);
                viewWhenLoading.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Fill-after holds the view at the to value once the animation ends. The view's own alpha
     * property is not changed.
     */
    public static void applyAlphaAnimation(View view, float from, float to, int duration) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    public static void applyFadeAnimation(boolean fadeIn, View view, int duration) {
        // Fades fully between 0 and 1 and runs no completion callback.
        applyFadeAnimation(fadeIn, view, duration, null, 0f);
    }

    /**
     * Plays n alpha steps in a chain, alternating between 0.1→1 and 1→0.1. Each step's end
     * callback starts the next step from the queue, and the last step runs finishHandler. With n =
     * 0 nothing runs.
     */
    public static void applyBlinkAnimation(final int n, final View view, final long duration, final Runnable finishHandler) {
        final Queue<Animation> anims = new ArrayDeque<>();
        boolean in = true;
        for (int i = 0; i < n; i++) {
            // Even steps (i = 0, 2, …) go from 0.1 to 1 and odd steps from 1 to 0.1. With n = 3
            // the view fades in, out, then in, ending at full alpha.
            AlphaAnimation animation = new AlphaAnimation(in ? 0.1f : 1f, in ? 1f : 0.1f);
            final int step = i;
            animation.setDuration(duration);
            // Fill-after is left false, so a step's end alpha is not held once that step finishes.
            animation.setFillBefore(true);
            animation.setFillEnabled(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // step is captured separately for each animation, so only the last step ends
                    // the chain. Every other step starts the next queued animation.
                    if (step == n - 1) {
                        if (finishHandler != null)
                            finishHandler.run();
                        return;
                    }
                    view.startAnimation(anims.poll());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            in = !in;
            // Animations are queued in play order. The first is polled below, and each end
            // callback polls the next.
            anims.add(animation);
        }
        // The guard is needed because poll on an empty queue returns null.
        if (n > 0) view.startAnimation(anims.poll());
    }

    public static void applyFadeAnimation(boolean fadeIn, View view, int duration, final Runnable onFinish, float alphaMin) {
        // alphaMin sets the low end of the fade: fading in goes from alphaMin to 1, and fading out
        // goes from 1 to alphaMin. With alphaMin 0.3, a fade out ends at 30% and fill-after holds
        // it there.
        AlphaAnimation animation = new AlphaAnimation(fadeIn ? alphaMin : 1f, fadeIn ? 1f : alphaMin);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // onFinish is optional and runs once the animation ends.
                if (onFinish != null) {
                    onFinish.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animation);
    }

    public static void applyFadeExpandListLayoutAnimation(ViewGroup listView) {
        // true makes every child animation in the set share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(350);
        set.addAnimation(animation);
        // A second, 80 ms alpha animation from 0.1 to 1.1 runs alongside the 350 ms fade.
        animation = new AlphaAnimation(0.1f, 1.1f);
        animation.setDuration(80);
        animation.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(animation);
        // Each child starts 0.1 of the animation's duration after the child before it.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.1f);
        listView.setLayoutAnimation(controller);
    }

    public static String getFormattedVersion(Context context) {
        PackageManager pm = context.getPackageManager();

        try {
            final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // The result is the version name followed by the version code in parentheses.
            return packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package lookup fails, the error is logged and the method returns
            // null, so callers must handle a null result.
            Log.e(ViewUtils.class.getName(), "error", e);
        }

        return null;
    }

    /**
     * Joins the parts' text into one string. Each part with an action becomes clickable and bold
     * over its own range, and is colored if it has a color.
     */
    public static void linkifyView(boolean underline, final TextView view, final SpannablePart... parts) {
        String base = "";
        for (SpannablePart part : parts) {
            // Parts with null text are skipped entirely and do not shift the offsets of later
            // parts.
            if (part.text != null) {
                if (part.action != null) {
                    // Offsets are measured against the text joined so far. For parts "Read " and
                    // "terms" where terms has an action, terms gets the range 5 to 10.
                    part.setSpanStart(base.length());
                    part.setSpanEnd(part.getSpanStart() + part.text.length());
                }
                base += part.text;
            }
        }
        SpannableString ss = new SpannableString(base);
        for (final SpannablePart part : parts) {
            // Parts whose span positions were never set are skipped here.
            if (part.action != null && part.getSpanStart() != null && part.getSpanEnd() != null) {
                // The click span is given the handler and a bold version of the view's current
                // typeface.
                ss.setSpan(new InternalClickableSpan(widget -> {
                    if (part.action != null)
                        part.action.run();
                }, Typeface.create(view.getTypeface(), Typeface.BOLD)), part.getSpanStart(), part.getSpanEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                if (part.getColor() != null) {
                    ss.setSpan(new ForegroundColorSpan(part.getColor()), part.getSpanStart(), part.getSpanEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ss.setSpan(new StyleSpan(Typeface.BOLD), part.getSpanStart(), part.getSpanEnd(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        if (underline) {
            // The underline covers the whole text, not just the clickable parts.
            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        }
        view.setText(ss);
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.setClickable(true);
        // Clicks on spans reach their handlers only through a LinkMovementMethod. One is installed
        // unless the view already has one or its links are set not to be clickable.
        MovementMethod m = view.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (view.getLinksClickable()) {
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // There is nothing to hide when no view in the activity has focus. The focused view
        // supplies the window token.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void fillViewWithData(TextView view, Object value, String prefix, String unit) {
        // A null value leaves the view's current text unchanged.
        if (value != null) {
            String text;
            // Doubles are formatted with NumberFormatting.DefaultAUCurrencyFormat. Every other
            // value is turned into a string and parsed as HTML, so tags and entities become plain
            // text.
            if (value instanceof Double) {
                text = NumberFormatting.DefaultAUCurrencyFormat.format(value);
            } else {
                text = Html.fromHtml(String.valueOf(value)).toString();
            }

            if (prefix != null) {
                text = prefix + text;
            }
            if (unit != null) {
                text += unit;
            }

            view.setText(text);
        }
    }

    public static ProgressDialog showIndeterminateProgressDialog(Context context, String message, boolean cancelable) {
        CharSequence cs = new SpannableString(message);
        ((Spannable)cs).setSpan(new ForegroundColorSpan(Color.BLACK), 0, cs.length(), 0);
        // Shows an indeterminate dialog with no title straight away. The caller must keep the
        // returned dialog in order to dismiss it.
        return ProgressDialog.show(context, null, cs, true, cancelable);
    }

    public static void displayDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled by back or outside taps. The null listener means OK only
        // closes it.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK",null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @ColorInt
    public static int createContrastingColor(@ColorInt int color) {
        // A luminance above 0.5 picks black, otherwise white. Pure yellow has luminance about
        // 0.93, so it gets black.
        return Color.parseColor(ColorUtils.calculateLuminance(color) > 0.5 ? "#000000" : "#ffffff");
    }

    /**
     * @param color    Non-alpha-multiplied color to adjust.
     * @param factor   Number from 0 to 1 that dictates how much to adjust alpha. 0 means 0% alpha, 1 means 100% alpha.
     * @return Color with alpha channel adjusted
     */
    @ColorInt
    public static int adjustAlpha(@ColorInt int color, float factor) {
        // Scales the existing alpha instead of replacing it, so alpha 200 with factor 0.5 gives
        // 100.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public static void showToastDark(Context context, String msg, int duration) {
        // Posting to the main looper lets callers use this from any thread.
        new Handler(context.getMainLooper()).post(() -> {
            Toast toast = Toast.makeText(context, msg, duration);
            View view = toast.getView();
            // getView can return null, and the toast then shows with its default styling.
            if (view != null) {
                TextView message = view.findViewById(android.R.id.message);
                message.setTextColor(Color.WHITE);
                // SRC_IN tints the background drawable black while keeping its shape.
                view.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            }
            toast.show();
        });
    }
}
