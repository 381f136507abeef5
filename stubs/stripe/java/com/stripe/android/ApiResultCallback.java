// Stand-in for the Stripe SDK (its server can't be had here): the answer to a Stripe call.
package com.stripe.android;

public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}
