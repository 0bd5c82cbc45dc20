/*
 * Handles taps on a ProfileDialogFragment's controls, with the action chosen by kind: 0 picks or
 * edits the avatar image, 1 sends a password-reset email to the address in the email field, and
 * any other value shows the privacy policy HTML in a popup. A picked image returns through the
 * fragment's activity result with request code 1. The edit menu passes the chosen item to a
 * DialogClickListener of kind 9.
 */
package com.welriria.apis;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.account.AppContext;
import app.account.AuthManager;
import tasks.PasswordResetListener;

import com.welriria.SNT.R;

public final class ActionClickListener implements View.OnClickListener {
  public final int kind;
  public final ProfileDialogFragment owner;

  public ActionClickListener(ProfileDialogFragment owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void onClick(View v) {
    switch (this.kind) {
      case 0:
        ProfileDialogFragment fragment = this.owner;
        // With no avatar yet, the system image picker opens directly; otherwise the user is
        // offered a change or a removal first.
        if (fragment.avatarBitmap == null) {
          Intent choose = new Intent();
          choose.setType("image/*");
          choose.setAction(Intent.ACTION_PICK);
          fragment.startActivityForResult(choose, 1);
        } else {
          String[] optionList = {"Change Image","Remove Image"};
          AlertDialog.Builder builder = new AlertDialog.Builder(fragment.host, R.style.DialogTheme);
          DialogClickListener listener = new DialogClickListener(this, 9);
          builder.setItems(optionList, listener);
          fragment.host.showDialog(builder.create(), "ImageAlert", true, false);
        }
        break;
      case 1:
        AuthManager authManager = AuthManager.getInstance();
        String email = this.owner.emailField.getText().toString();
        // An empty field only shows an alert and sends nothing.
        if (email.isEmpty()) {
          AppContext.showAlert(0, "Password Reset", "You must provide an email address");
        } else {
          authManager.auth.sendPasswordResetEmail(email).addOnCompleteListener(new PasswordResetListener(authManager,email,1,false));
        }
        break;
      default:
        this.owner.host.showPopup(WebViewController.newInstanceWithString(AppContext.config.privacyPolicyHtml(), "Privacy"), "privacyPopup");
        break;
    }
  }
}
