/*
 * Acts on a dialog button click according to an action code fixed at construction. Many codes do
 * nothing. Some store a preference flag or the current date. Others start work: they record
 * leaderboard consent and run the leaderboard service, start the ticket store, start cloud sync,
 * join a shared group read from the pending push URL, or open that URL in a web view. Codes 20 to
 * 22 close the dialog itself.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.net.Uri;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.TicketStore;
import app.account.LeaderboardService;
import app.account.PushState;
import app.account.TrackingController;

import java.util.Date;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
  public final int action;

  public DialogButtonListener(int kind) {
    this.action = kind;
  }

  private final void skipBackup(DialogInterface dialog, int which) {
  }

  private final void skipCancel(DialogInterface dialog, int which) {
  }

  private final void skipConsent(DialogInterface dialog, int which) {
  }

  private final void skipFeedback(DialogInterface dialog, int which) {
  }

  private final void skipLogin(DialogInterface dialog, int which) {
  }

  private final void skipNotice(DialogInterface dialog, int which) {
  }

  private final void skipOffer(DialogInterface dialog, int which) {
  }

  private final void skipPermission(DialogInterface dialog, int which) {
  }

  private final void skipPrompt(DialogInterface dialog, int which) {
  }

  private final void skipPromo(DialogInterface dialog, int which) {
  }

  private final void skipRating(DialogInterface dialog, int which) {
  }

  private final void skipReminder(DialogInterface dialog, int which) {
  }

  private final void skipRetry(DialogInterface dialog, int which) {
  }

  private final void skipStep(DialogInterface dialog, int which) {
  }

  private final void skipSurvey(DialogInterface dialog, int which) {
  }

  private final void skipSync(DialogInterface dialog, int which) {
  }

  private final void skipTrial(DialogInterface dialog, int which) {
  }

  private final void skipTutorial(DialogInterface dialog, int which) {
  }

  private final void skipUpdate(DialogInterface dialog, int which) {
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (this.action) {
      case 0:
      case 1:
      case 2:
      case 3:
        return;
      case 4:
        // The consent flag is written before the leaderboard service is run.
        AppPrefs.putBoolean("RT-LeaderboardConsentFlagged", true);
        AppContext.runAction(LeaderboardService.shared);
        return;
      case 5:
      case 6:
      case 7:
      case 8:
        return;
      case 9:
        TicketStore.getInstance().start();
        return;
      case 10:
        return;
      case 11:
        AppPrefs.putBoolean("RT-StravaConsentShown", false);
        return;
      case 12:
        return;
      case 13:
        // The current date is stored as text, formatted by ApiUtils.formatDate.
        AppPrefs.putString("RT-VersionCheckDate", ApiUtils.formatDate(new Date()));
        return;
      case 14:
      case 15:
      case 16:
      case 17:
        return;
      case 18:
        AppPrefs.putBoolean("RT-DeclinedToRate", true);
        return;
      case 19:
        return;
      case 20:
        // Cancelling, unlike the dismiss in case 22, also fires the dialog's cancel listener if
        // one is set, then dismisses it.
        dialog.cancel();
        return;
      case 21:
        dialog.cancel();
        return;
      case 22:
        dialog.dismiss();
        return;
      case 23:
        AppPrefs.putBoolean("RT-CloudFirstRun", true);
        AppContext.startCloudSync(0);
        return;
      case 24:
        return;
      case 25:
        return;
      case 26:
        return;
      case 27:
        return;
      case 28:
        // The group id falls back to 0 when the pending URL has no sharedGroup parameter or its
        // value isn't a number, because the exception from parsing is swallowed. joinSharedGroup
        // is still called in that case; for example, "?sharedGroup=42" gives 42 and
        // "?sharedGroup=abc" gives 0.
        int groupId = 0;
        try {
          groupId = Integer.parseInt(Uri.parse(PushState.pendingUrl).getQueryParameter("sharedGroup"));
        } catch (Exception unused) {
        }
        TrackingController.getInstance().joinSharedGroup(groupId);
        return;
      default:
        // Any code outside 0 to 28 opens the pending push URL in a web view dialog titled with the
        // app title.
        WebViewController wvc = WebViewController.newInstance(PushState.pendingUrl, AppContext.appTitle);
        AppContext.hostActivity.presentDialog(wvc,"dialog");
        return;
    }
  }
}
