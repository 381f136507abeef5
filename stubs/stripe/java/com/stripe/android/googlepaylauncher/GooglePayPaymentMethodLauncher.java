// Stand-in for the Stripe SDK's Google Pay launcher (Google Pay needs Google Play services, absent
// here): it answers, on the main thread, that Google Pay is not ready, and a present() call fails.
package com.stripe.android.googlepaylauncher;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.stripe.android.model.PaymentMethod;

public class GooglePayPaymentMethodLauncher {
    public interface ReadyCallback {
        void onReady(boolean isReady);
    }

    public interface ResultCallback {
        void onResult(Result result);
    }

    /** The merchant settings Google Pay would show; the stand-in has no use for them. */
    public static final class Config {
        public Config(GooglePayEnvironment environment, String merchantCountryCode, String merchantName) {
        }
    }

    public abstract static class Result {
        private Result() {
        }

        public static final class Completed extends Result {
            private final PaymentMethod paymentMethod;

            public Completed(PaymentMethod paymentMethod) {
                this.paymentMethod = paymentMethod;
            }

            public PaymentMethod getPaymentMethod() {
                return paymentMethod;
            }
        }

        public static final class Canceled extends Result {
        }

        public static final class Failed extends Result {
            private final Throwable error;

            public Failed(Throwable error) {
                this.error = error;
            }

            public Throwable getError() {
                return error;
            }
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ResultCallback resultCallback;

    /** Made in the activity's onCreate; the ready callback then hears false. */
    public GooglePayPaymentMethodLauncher(ComponentActivity activity, Config config,
                                          ReadyCallback readyCallback, ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        mainHandler.post(() -> readyCallback.onReady(false));
    }

    /** Google Pay is never ready here, so the result is Failed. */
    public void present(String currencyCode, long amount) {
        // Answers with Failed here; the SDK throws IllegalStateException when present() is called
        // while Google Pay is not ready.
        mainHandler.post(() -> resultCallback.onResult(
                new Result.Failed(new IllegalStateException("Google Pay is not available on this device."))));
    }
}
