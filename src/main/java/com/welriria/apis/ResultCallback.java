/*
 * HTTP callback whose reaction is chosen by kind. Kind 0 only logs HTTP errors. Every other kind
 * clears AppContext.activeRequest on an HTTP error or failure. Only kind 1 acts on success.
 */
package com.welriria.apis;

import android.util.Log;

import app.account.AppContext;
import callback.AsyncCallback;

public final class ResultCallback extends AsyncCallback {
    public final int kind;

    public ResultCallback(int kind) {
        this.kind = kind;
    }

    private void ignoreException(Exception exception) {}

    @Override
    public final void onHttpError(int statusCode) {
        switch(kind) {
            case 0: {
                Log.e("AccessViewController", String.format("HTTP error: status %d", Integer.valueOf(statusCode)));
                break;
            }
            default: {
                AppContext.activeRequest = null;
                break;
            }
        }
    }

    @Override
    public final void onFailure(Exception exception) {
        switch (kind) {
            case 0: {
                return;
            } default: {
                AppContext.activeRequest = null;
                return;
            }
        }
    }

    @Override
    public void onSuccess(Object resultObject) {
        switch (kind) {
            case 1: {
                // The result must be a String; activeRequest stays set while handleResponse runs,
                // and a success for any kind other than 1 leaves it set.
                AppContext.handleResponse((String) resultObject);
                AppContext.activeRequest = null;
            }
        }
    }

}
