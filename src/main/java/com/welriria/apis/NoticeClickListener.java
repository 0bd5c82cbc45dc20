/*
 * Handles a click by kind: kind 0 opens the current notice in a web view popup, and any other kind
 * starts a Strava connection.
 */
package com.welriria.apis;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.account.AppContext;
import app.account.NoticeChecker;
import app.account.StravaService;

public final class NoticeClickListener implements View.OnClickListener {
	public final int kind;

	public NoticeClickListener(int kind) {
		this.kind = kind;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
			case 0:
				NoticeChecker noticeChecker = NoticeChecker.shared();
				// When there is no notice, the click does nothing.
				if (noticeChecker.hasNotice()) {
					try {
						FragmentManager supportFragmentManager = AppContext.activity.getSupportFragmentManager();
						String url = noticeChecker.notice.getString("url");
						// The fragment tag check keeps repeated taps from stacking a second popup
						// while one is already showing.
						if (supportFragmentManager.findFragmentByTag("noticePopup") == null) {
							WebViewController webViewController = WebViewController.newInstance(url, noticeChecker.notice.getString("title"));
							AppContext.activity.showFragment(webViewController, "noticePopup");
							return;
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
				return;
			default:
				StravaService.shared().connect();
				return;
		}
	}
}
