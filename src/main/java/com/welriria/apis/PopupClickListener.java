/*
 * Routes a tap to one of two owners depending on kind: a home-screen item, debounced by a
 * timestamp kept on the HomeViewController, or a HomePopup button. For the popup, a non-null data
 * string makes the tap open the popup's own url in a WebViewController. That controller is added
 * over the fragment container with fade animations. In both popup cases the popup window is then
 * dismissed.
 */
package com.welriria.apis;

import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.account.AppContext;

import data.DataMap;

import com.welriria.SNT.R;

/**
 * kind 0 expects a HomeViewController owner with a DataMap item as data. Any other kind expects a
 * HomePopup owner and a String (or null) as data.
 */
public final class PopupClickListener implements View.OnClickListener {
  public final Object data;
  public final int kind;
  public final Object owner;

  public PopupClickListener(Object owner, Object data, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.data = data;
  }

  @Override 
  public final void onClick(View v) {
    switch (this.kind) {
      case 0:
        // Ignore taps within a second of the previous one.
        long now = SystemClock.elapsedRealtime();
        HomeViewController homeViewController = (HomeViewController) this.owner;
        // elapsedRealtime is monotonic, so changes to the wall clock neither block nor release
        // taps. For example, with the last tap at 5000 ms, a tap at 5800 is dropped, while one at
        // 6100 opens the item and becomes the new last tap.
        if (now - HomeViewController.lastTapTime(homeViewController) > 1000) {
          HomeViewController.setLastTapTime(homeViewController, SystemClock.elapsedRealtime());
          HomeViewController.openItem(homeViewController, (DataMap) data);
          break;
        }
        break;
      default:
        HomePopup popup = (HomePopup) this.owner;
        // Only whether the string is null matters; the url itself comes from popup.data.
        String str = (String) data;
        if (str != null) {
          WebViewController wvc = WebViewController.newInstance(popup.data.getString("url"), AppContext.appTitle);
          FragmentManager fm = AppContext.hostActivity.getSupportFragmentManager();
          // The transaction is added to the back stack under the controller's class name so that
          // Back removes it. commitAllowingStateLoss lets the tap go through even after the
          // activity has saved its state, and the transaction is then lost if that state is
          // restored.
          fm.beginTransaction()
                  .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                  .addToBackStack(wvc.getClass().getName())
                  .add(R.id.fragmentContainer, wvc, null)
                  .commitAllowingStateLoss();
        }
        popup.window.dismiss();
        break;
    }
  }
}
