/*
 * Runs one step of the profile sign-up flow as a callback and reports the outcome to the
 * ProfileDialogFragment held in owner.target. kind selects the step. Kind 0 checks whether the
 * chosen display name and email are taken, then saves the profile with a kind 5 handler. Kind 2
 * creates the account with the fragment's pending email and password and continues with a kind 4
 * handler. Every other kind passes the exception straight to onSignInResult, where a null
 * exception means success.
 */
package com.welriria.apis;

import app.account.ApiUtils;
import app.account.AppPrefs;
import app.account.AuthManager;
import app.account.SignUpStepListener;
import data.DataMap;
import callback.Callback;

public final class ResultHandler implements Callback {
	public final int kind;
	public final DialogShowListener owner;
	public ResultHandler(DialogShowListener resultOwner, int kind) {
        this.kind = kind;
        this.owner = resultOwner;
    }

	@Override
    public final void onResult(Object result, Exception exception)
    {
        DialogShowListener target = owner;
        switch (kind)
        {
            // Any kind not listed, such as 1 or 5, lands here; kinds 3 and 4 below do the same
            // thing.
            default:
				ProfileDialogFragment.onSignInResult((ProfileDialogFragment) target.target, exception);
				break;

			case 4:
				ProfileDialogFragment.onSignInResult((ProfileDialogFragment) target.target, exception);
				break;

            case 0:
                ProfileDialogFragment profileDialogFragment1 = (ProfileDialogFragment) target.target;
                if (exception == null)
				{
                    // A null result with no exception ends this step silently, without calling
                    // back to the fragment.
                    if (result != null)
					{
						DataMap dataMap = (DataMap) result;
						boolean displayNameExists = dataMap.getBoolean("display_name_exists");
						boolean emailExists = dataMap.getBoolean("email_address_exists");
						// The name counts as taken only when the profile has a display name and
						// the result says it exists. The email check works the same way, so a
						// profile without an email address is always saved.
						if (profileDialogFragment1.profile.getString("display_name") != null && displayNameExists)
						{
							ProfileDialogFragment.onSignInResult(profileDialogFragment1, ApiUtils.makeError("Display Name In Use", "Please choose another name"));
						}
						else if (profileDialogFragment1.profile.getString("email_address") == null || !emailExists)
						{
							AuthManager.shared().saveProfile(profileDialogFragment1.profile, new ResultHandler(target, 5));
						}
						else
						{
							ProfileDialogFragment.onSignInResult(profileDialogFragment1, ApiUtils.makeError("Email Address In Use", "Please choose another"));
						}
					}
				} else
				{
					ProfileDialogFragment.onSignInResult(profileDialogFragment1, exception);
				}
				break;

			case 2:
                ProfileDialogFragment profileDialogFragment2 = (ProfileDialogFragment) target.target;
                if (exception == null)
				{
                    // Here the result is a Boolean that is true when the name is already in use;
                    // only false goes on to account creation.
                    if (!((Boolean) result).booleanValue())
					{
						AuthManager authManager = AuthManager.shared();
						String email = profileDialogFragment2.pendingEmail;
						String password = profileDialogFragment2.pendingPassword;
						String name = profileDialogFragment2.pendingName;
						ResultHandler registrationListener = new ResultHandler(target, 4);
						AppPrefs.setFlag("RT-ProfileNeedsVerification");
						authManager.auth.createUserWithEmailAndPassword(email, password)
								.addOnCompleteListener(new SignUpStepListener(authManager, name, email, password, registrationListener, 0));
					}
					else ProfileDialogFragment.onSignInResult(profileDialogFragment2, ApiUtils.makeError("Display Name In Use", "Please choose another name"));
                }
				else ProfileDialogFragment.onSignInResult(profileDialogFragment2, exception);
				break;

			case 3:
				ProfileDialogFragment.onSignInResult((ProfileDialogFragment) target.target, exception);
				break;
		}
    }
}
