/*
 * Serves as the completion callback for several requests and as a scene touch listener, with kind
 * choosing the behaviour. onResult ends refreshing and reloads data only on success; only kinds 1
 * and 0 show errors, and every other kind drops them.
 */
package com.welriria.apis;

import android.view.MotionEvent;
import android.widget.Toast;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;

import app.account.AppContext;
import callback.Callback;

/**
 * kind decides which controller target is cast to. A target of another type throws
 * ClassCastException. Kind 4 is the 3D track map's touch listener: a tap shows or hides the bars.
 */
public final class PostResultCallback implements Callback, Scene.OnTouchListener
{
    public final int kind;
    public final Object target;

    public PostResultCallback(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    // Invoked when the request has completed
    @Override
    public void onResult(Object result, Exception error) {
        Object target = this.target;
        switch (this.kind) {
            // Listed first but still only used when kind is neither 1 nor 0; failures just end the
            // refresh without any message.
            default: {
                final GroupMembersFragment owner = (GroupMembersFragment)target;
                owner.endRefresh();
                if (error == null) {
                    owner.dataUpdated();
                }
                return;
            }
            case 1: {
                final LeaderGroupController ownerl = (LeaderGroupController)target;
                ownerl.endRefresh();
                if (error == null) {
                    ownerl.dataUpdated();
                }
                else {
                    AppContext.showError(error);
                }
                return;
            }
            // The last case needs no return, as nothing follows the switch.
            case 0: {
                final TrackDetailController ownert = (TrackDetailController)target;
                if (error == null) {
                    Toast.makeText(ownert.host, "Statistics Posted to Leaderboard", Toast.LENGTH_SHORT).show();
                }
                else {
                    AppContext.showError(error);
                }
            }
        }
    }

    @Override
    public boolean onSceneTouched(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // Only the finger lifting toggles the bars, so one tap toggles once; every event is
        // reported as handled.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            TrackMapFragment owner = (TrackMapFragment) target;
            owner.host.showBars(!owner.host.getSupportActionBar().isShowing());
        }
        return true;
    }
}
