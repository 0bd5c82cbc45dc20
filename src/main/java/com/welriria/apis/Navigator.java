package com.welriria.apis;

import androidx.fragment.app.Fragment;

import app.account.AppContext;

/**
 * Puts screens on the current host activity.
 */
public final class Navigator {

    public static void push(Fragment fragment) {
        AppContext.activity.pushFragment(fragment);
    }
}
