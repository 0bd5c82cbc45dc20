/*
 * Handles the profile dialog's save tap. It reads the fields, trims the display name, validates,
 * disables the dialog's buttons and starts an asynchronous request whose outcome reaches a
 * ResultHandler tagged with a step code. Display mode 1 signs in with email and password through
 * Firebase. Mode 0 checks whether the display name is available. Mode 2 collects only the changed
 * fields: a changed name or email is first checked with the leaderboard service, other changes go
 * straight to updateProfile, and no changes simply dismiss the dialog.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.view.View;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.AuthManager;
import app.account.LeaderboardService;
import app.account.SignUpStepListener;

import data.ByteData;
import data.DataMap;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

public final class ProfileSubmitListener implements View.OnClickListener {

	public final DialogShowListener dialog;
	
	public ProfileSubmitListener(DialogShowListener dlg) { dialog = dlg; }
	
	@Override
	public void onClick(View b) {
		ProfileDialogFragment dlg = (ProfileDialogFragment)dialog.target;
		
		ByteData imgData;
		// The avatar is encoded as PNG, which ignores the quality value; with no bitmap the image
		// data is an empty byte array.
		if (dlg.avatarBitmap != null) {
			Bitmap avatar = dlg.avatarBitmap;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
			imgData = new ByteData(stream.toByteArray());
		} else {
			imgData = new ByteData(new byte[0]);
		}
		
		dlg.pendingEmail = dlg.emailField.getText().toString();		
		dlg.pendingPassword = dlg.passwordField.getText().toString();
		String originalName = dlg.nameField.getText().toString();
		int len = originalName.length(), st, ch;
		for(st = 0; st < len; st += Character.charCount(ch)) {
			ch = originalName.codePointAt(st);
			if (!Character.isWhitespace(ch)) break;
		}
		while(len > st) {
			ch = Character.codePointBefore(originalName, len);
			if (!Character.isWhitespace(ch)) break;
			len -= Character.charCount(ch);
		}
		dlg.pendingName = originalName.substring(st, len);
		
		DataMap origVals = AuthManager.getInstance().profile;
		
		// Only modes 0 and 2 validate; sign-in skips these checks. In mode 2, two empty password
		// fields match and pass.
		if ((dlg.displayMode == 0 || dlg.displayMode == 2)) {
			if (!dlg.pendingPassword.equals(dlg.passwordRepeatField.getText().toString())) {
				dlg.passwordRepeatField.requestFocus();
				AppContext.showAlert(0, "Profile Error", "Mismatched passwords");
				return; 
			}
			// The length check applies to the trimmed name, so "  A " is rejected.
			if (dlg.pendingName.length() < 2) {
				dlg.nameField.requestFocus();
				AppContext.showAlert(0, "Profile Error", "Display Name must be at least two characters");
				return;
			}	
			
			LeaderboardService.getInstance();
			String lowerName = dlg.pendingName.toLowerCase();
			// A name is refused if its lowercased form contains any listed word anywhere,
			// including inside a longer word.
			for (String word : LeaderboardService.bannedWords) {
				if (lowerName.contains(word)) {
					AppContext.showAlert(0, "Display Name Unavailable", "Please choose another name.");
					dlg.nameField.requestFocus();
					return;
				}
			}
		}
		
		// Validation failures return before this point and so leave the buttons usable for another
		// try.
		ApiUtils.setButtonEnabled(dlg.saveButton, false);
		ApiUtils.setButtonEnabled(dlg.cancelButton, false);				
		
		switch(dlg.displayMode) {
			case 1: {
				AuthManager auth = AuthManager.getInstance();
				String email = dlg.pendingEmail;
				String password = dlg.pendingPassword;
				ResultHandler handler = new ResultHandler(dialog, 3);
				auth.firebaseAuth.signInWithEmailAndPassword(email, password)
						.addOnCompleteListener(new SignUpStepListener(auth, null, email, password, handler, 0));
				break;
			}
			case 0: {
				// Mode 0 stores the image data in the shared profile map before the name check
				// starts.
				origVals.put(imgData, "profile_image");
				LeaderboardService lb = LeaderboardService.getInstance();
				String name = dlg.pendingName;
				ResultHandler handler = new ResultHandler(dialog, 2);
				if (name != null) {
					// The handler is stored on the service before the request is sent; an encoding
					// failure is passed to the handler instead.
					lb.pendingCallback = handler;
					try {
						lb.sendRequest("users/check_display_name?display_name=" + URLEncoder.encode(name, "UTF-8"));
					} catch (Exception e) {
						handler.onResult(Boolean.TRUE, e);
					}
					break;
				}
				handler.onResult(null, new Exception("Invalid Display Name"));
				break;
			}
			case 2:
				dlg.profile = new DataMap();						
				if (!dlg.pendingEmail.isEmpty() && !dlg.pendingEmail.equals(origVals.getString("email_address"))) {
					if (dlg.pendingEmail.equalsIgnoreCase(origVals.getString("email_address"))) {
						origVals.putString(dlg.pendingEmail, "email_address");
						AppPrefs.save("RT-ProfileData", origVals.toXml());
					} else {
						dlg.profile.putString(dlg.pendingEmail, "email_address");
					}
				}						
				if (!dlg.pendingPassword.isEmpty() && !dlg.pendingPassword.equals(origVals.getString("password"))) {
					dlg.profile.putString(dlg.pendingPassword, "password");
				}						
				if (!dlg.pendingName.isEmpty() && !dlg.pendingName.equals(origVals.getString("display_name"))) {
					dlg.profile.putString(dlg.pendingName, "display_name");
				} 
				// The image goes in only when the avatar changed, and it can be empty if there is
				// no bitmap.
				if (dlg.avatarChanged) {
					dlg.profile.put(imgData, "profile_image");
				}
				
				if (dlg.profile.map.size() > 0) {
					// A name or email change is checked with check_user_attributes first, sending
					// an empty string for the field that did not change. Other changes are passed
					// straight to updateProfile with step 1.
					if (dlg.profile.map.containsKey("display_name") || dlg.profile.map.containsKey("email_address")) {
						LeaderboardService lb = LeaderboardService.getInstance();
						String name = dlg.profile.getString("display_name");
						String email = dlg.profile.getString("email_address");
						ResultHandler handler = new ResultHandler(dialog, 0);
						if (name == null && email == null) {
							handler.onResult(null, new Exception("Invalid Request"));
						} else {
							lb.pendingCallback = handler;
							try {
								lb.sendRequest("users/check_user_attributes?display_name=" + URLEncoder.encode(name == null ? "" : name, "UTF-8")
										+ "&email_address=" + URLEncoder.encode(email == null ? "" : email, "UTF-8"));
							} catch (Exception e) {
								handler.onResult(Boolean.TRUE, e);
							}
						}
					} else {
						AuthManager.getInstance().updateProfile(dlg.profile, new ResultHandler(dialog, 1));
					}
				} else {
					dlg.dismiss();  // no change made
				}
				break; 
		}
	}
}
