/*
 * Adds loading feedback to an AsyncTaskEx through three channels: a ProgressAware callback, a
 * loading view and content view switched by ViewUtils, and an app-wide broadcast carrying this
 * task's hashCode. onPreExecute switches the enabled channels on. onPostExecute switches them off
 * but leaves the callback and views alone once the activity is null or finishing. onCancelled
 * switches them off without that check and sends the stop broadcast even when broadcasting is off.
 * manageViewsManually keeps the task from touching the views.
 */
package com.velmetra.dataplicity.core.threading;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velmetra.dataplicity.core.R;
import com.velmetra.dataplicity.core.common.CoreApplication;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.receivers.ActivityReceiver;
import com.velmetra.dataplicity.core.receivers.ActivityReceiverCoreDef;

public abstract class ProgressAwareTask<Params, Progress, Result> extends AsyncTaskEx<Params, Progress, Result> {
    protected Activity activity;
    TextView loadingTextView;
    private View mergeLoadingView;
    private View contentView;
    /**
     * When true, the task never calls setViewsLoading; the owner must do it.
     */
    boolean manageViewsManually;
    /**
     * These choose whether ViewUtils animates the switch into loading and the switch out of it.
     */
    boolean animateEntering = true;
    boolean animateEnding = true;
    protected ProgressAware aware;
    boolean broadcasting;

    public ProgressAwareTask(Activity activity, ProgressAware aware) {
        super();

        this.aware = aware;
        this.activity = activity;
    }

    /**
     * loadingTextView is looked up only when both views are non-null; otherwise setViewsLoading
     * does nothing.
     */
    public void setMergeLoadingView(View mergeLoadingView, View contentView) {
        this.mergeLoadingView = mergeLoadingView;
        this.contentView = contentView;

        if (areLoadingViewsAvailable()) {
            loadingTextView = mergeLoadingView.findViewById(R.id.progressTextView);
        }
    }

    public void setBroadcastingProgress(boolean broadcasting) {
        this.broadcasting = broadcasting;
    }

    public boolean isBroadcasting() {return broadcasting;}

    @Override
    protected void onCancelled() {
        // Unlike onPostExecute, no activity check guards the callback and views here.
        broadcastLoading(false, this.hashCode());
        if (aware != null) {
            aware.setLoading(false, null);
        }
        if (!this.manageViewsManually) {
            setViewsLoading(false);
        }
        super.onCancelled();
    }

    public void setManageViewsManually(boolean manualManage) {
        manageViewsManually = manualManage;
    }

    /**
     * Detaches the views, turning later setViewsLoading calls into no-ops.
     */
    protected void cleanLoadingViews() {
        this.mergeLoadingView = null;
        this.contentView = null;
    }

    private boolean areLoadingViewsAvailable() {
        return this.mergeLoadingView != null && this.contentView != null;
    }

    public void setViewsLoading(boolean loading) {

        if (areLoadingViewsAvailable()) {
            int loadingTextRes = getLoadingTextResource();
            // -1 keeps the current text, and the text changes only when entering loading.
            if(loading && loadingTextRes != -1) {
                loadingTextView.setText(getLoadingTextResource());
            }

            boolean animated = loading ? animateEntering : animateEnding; // depending if we start loading or stop loading animation can be different

            ViewUtils.setMergeViewsLoading(loading, this.mergeLoadingView, this.contentView, animated);
        }
    }



    @Override
    protected void onPreExecute() {
        if (aware != null) {
            aware.setLoading(true, null);
        }

        if (!this.manageViewsManually) {
            setViewsLoading(true);
        }

        if (broadcasting) {
            // The hashCode lets receivers match this start event with the stop event of the same
            // task.
            broadcastLoading(true, this.hashCode());
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        if (broadcasting) {
            broadcastLoading(false, this.hashCode());
        }

        // The stop broadcast above is sent even for a gone activity; only the callback and views
        // are skipped.
        if (this.activity == null || this.activity.isFinishing()) {
            // dont update anything
            return;
        }

        if (aware != null) {
            aware.setLoading(false, null);
        }

        if (!this.manageViewsManually) {
            setViewsLoading(false);
        }
    }

    /**
     * Return a string resource id to show while loading; -1 means none.
     */
    protected int getLoadingTextResource() {
        return -1;
    }

    /**
     * EVENT_LOADING and EVENT_LOADED are the start and stop codes that AbstractActivity.onEvent
     * maps to onBroadcastLoading.
     */
    private void broadcastLoading(boolean loading, int hash) {
        Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
        intent.putExtra("eventType", loading ? ActivityReceiverCoreDef.EVENT_LOADING : ActivityReceiverCoreDef.EVENT_LOADED);
        intent.putExtra(ActivityReceiverCoreDef.EXTRA_CALLER_HASH, hash);

        // Sent through the CoreApplication instance, so it does not depend on activity.
        CoreApplication.getCoreAppInstance().sendBroadcast(intent);
    }

    public boolean isAnimateEntering() {
        return this.animateEntering;
    }

    /**
     * Returns this for chaining.
     */
    public ProgressAwareTask<Params, Progress, Result> setAnimateEntering(boolean animate) {
        this.animateEntering = animate;
        return this;
    }

    public boolean isAnimateEnding() {
        return this.animateEnding;
    }

    public ProgressAwareTask<Params, Progress, Result> setAnimateEnding(boolean animate) {
        this.animateEnding = animate;
        return this;
    }
}
