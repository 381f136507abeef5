// Stand-in for the Stripe SDK (not served): which Google Pay environment a launcher would use.
package com.stripe.android.googlepaylauncher;

public enum GooglePayEnvironment {
    Production, Test
}
