/*
 * Sign-up, sign-in and account-settings dialog. displayMode drives which fields show and what they
 * hold; it comes from the arguments set in newInstance and later from the tab listener.
 * DialogShowListener mode 3 wires the Done button, the input watcher and ProfileSubmitListener
 * once the dialog shows. onSignInResult then dismisses the dialog or re-enables its buttons. A
 * broadcast receiver for AuthManager.profileAction is active from onCreate to onDestroyView.
 * Picking an avatar returns through onActivityResult and is scaled down before it is shown.
 */
package com.welriria.apis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AuthManager;
import ui.HostActivity;
import data.ByteData;
import data.DataMap;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.welriria.SNT.R;

import java.io.InputStream;

public class ProfileDialogFragment extends DialogFragment {
	
	// ==========================================================================
	
    private final int DIALOG_MODE_SIGNUP = 0;
    /**
     * The mode values double as tab indices: tab 0, "New User", is sign-up and tab 1, "Returning
     * User", is sign-in; account mode has no tab.
     */
    private final int DIALOG_MODE_SIGNIN = 1;
	private final int DIALOG_MODE_ACCOUNT = 2;

	/**
	 * Both texts are chosen once in the static block, when the class loads, from
	 * AppContext.leaderboardEnabled.
	 */
	public static String POLICY_TEXT;
	public static String EXPLANATION_TEXT;
	
	public HostActivity host;
	public AlertDialog dialog;
	public Button saveButton;
	public Button cancelButton;
	public TabLayout signInModeTabs;
	public ViewGroup topStack;
	public ViewGroup reenterStack;
	public ViewGroup bottomStack;
	public TextView policyText;
	public TextView deleteText;
	public EditText nameField;
	public EditText emailField;
	public EditText passwordField;
	public EditText passwordRepeatField;
	public Button privacyButton;
	public Button forgotButton;
	public int displayMode;
	public DataMap profile;
	/**
	 * Holds the current avatar, loaded from stored credentials in account mode or replaced by a
	 * picked picture; avatarChanged is set only in the second case.
	 */
	public Bitmap avatarBitmap = null;
	public ImageView avatarImage;
	public boolean avatarChanged;
	public InputWatcher fieldWatcher;
	public String pendingEmail;
	public String pendingPassword;
	public String pendingName;
	
	// ==========================================================================
	
	static {
		if (AppContext.leaderboardEnabled) {
			EXPLANATION_TEXT = "Sign in so that you can share your location and post your tracking statistics to the leaderboard.";
			POLICY_TEXT = "We use your email address to authenticate you and to enable the resort to contact you. "+
						"Your display name identifies you on the leaderboard and on the trail map when you share your location. See Privacy Policy for more information.";
		}
		else {
			EXPLANATION_TEXT = "Sign in so that you can share your location with friends.";
			POLICY_TEXT = "We use your email address to authenticate you and to enable the resort to contact you. "+
						"Your display name identifies you on the trail map when you share your location. See Privacy Policy for more information.";
		}
	}
	
	/**
	 * Edit mode forces account settings; otherwise the dialog opens in sign-in when stored
	 * credentials hold an email address and in sign-up when they do not.
	 */
	public static ProfileDialogFragment newInstance(boolean edit) {
		ProfileDialogFragment f = new ProfileDialogFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		
		if (edit) {
			args.putInt("displayMode", f.DIALOG_MODE_ACCOUNT);
		}
		else {
			boolean haveUser = AuthManager.getInstance().credentials != null && AuthManager.getInstance().credentials.getString("email_address") != null;
			int mode = haveUser ? f.DIALOG_MODE_SIGNIN : f.DIALOG_MODE_SIGNUP;
			args.putInt("displayMode", mode);
		}	
    	return f;
	}

	// ==========================================================================
	//
	
	public final TabSelectionListener tabListener = new TabSelectionListener(this, 1);
	
	/**
	 * Sign-up clears email and password and shows the repeat and bottom stacks. Sign-in prefills
	 * email and password from stored credentials. Account mode hides the top stack and the policy
	 * extras and fills every field and the avatar. The sign-in and account branches read
	 * AuthManager credentials directly.
	 */
	public final void updateMode() {
		if (displayMode == DIALOG_MODE_SIGNUP) {
			dialog.setTitle("Sign Up");
			passwordField.setText(null);
			passwordField.setHint(R.string.passwordHint);
			emailField.setText(null);
			reenterStack.setVisibility(View.VISIBLE);
			bottomStack.setVisibility(View.VISIBLE);
			forgotButton.setVisibility(View.GONE);
		}
		
		if (displayMode == DIALOG_MODE_SIGNIN) {
			dialog.setTitle("Sign In");
			emailField.setText(AuthManager.getInstance().credentials.getString("email_address"));
			passwordField.setText(AuthManager.getInstance().credentials.getString("password"));
			passwordField.setHint(null);
			reenterStack.setVisibility(View.GONE);
			bottomStack.setVisibility(View.GONE);
			forgotButton.setVisibility(View.VISIBLE);
		}
		
		else if (displayMode == DIALOG_MODE_ACCOUNT) {
			dialog.setTitle("Account Settings");
			topStack.setVisibility(View.GONE);
			deleteText.setVisibility(View.GONE);
			policyText.setText("Edit items on this screen to change your account settings.");
			forgotButton.setVisibility(View.GONE);
			privacyButton.setVisibility(View.GONE);
			nameField.setText(AuthManager.getInstance().credentials.getString("display_name"));
			passwordField.setText(AuthManager.getInstance().credentials.getString("password"));
			passwordRepeatField.setText(AuthManager.getInstance().credentials.getString("password"));
			emailField.setText(AuthManager.getInstance().credentials.getString("email_address"));
			ByteData bData = ((ByteData) AuthManager.getInstance().credentials.get("profile_image"));
			if (bData != null) {
				byte[] image = bData.bytes;
				// If the credentials have no profile_image entry, avatarBitmap keeps its earlier
				// value.
				avatarBitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
			}
			avatarImage.setImageBitmap(avatarBitmap);
		}
	}
	
	/**
	 * Mode 14 of ControllerReceiver handles profile broadcasts for this dialog; onCreate registers
	 * it and onDestroyView unregisters it.
	 */
	public final ControllerReceiver profileReceiver = new ControllerReceiver(this, 14);
	
	// ==========================================================================
	// lifecycle
 
    @Override
    public final void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
    	
    	host = (HostActivity) getActivity();
    	IntentFilter filter = new IntentFilter(AuthManager.profileAction);
    	AppContext.broadcastManager.registerReceiver(profileReceiver, filter);

		Bundle args = getArguments();
		displayMode = args.getInt("displayMode"); 
    }
    
	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		AppContext.broadcastManager.unregisterReceiver(profileReceiver);
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		// A reload is started only when a user is signed in and no profile callback is pending.
		if (AuthManager.getInstance().isSignedIn() && AuthManager.getInstance().callback == null) {
			AuthManager.getInstance().reload();
		}
	}
	
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Bitmap uploadBitmap = null;
    	
    	// Request code 1 is the avatar picker; a cancelled pick or any other request changes
    	// nothing.
    	if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
    		final Uri selectedImage = data.getData();
    		try {
    			// Decoding holds ApiUtils.bitmapLock, so it runs one at a time with other code
    			// that takes the same lock.
    			synchronized (ApiUtils.bitmapLock) {
	    			BitmapFactory.Options opt = new BitmapFactory.Options();
	    	        // The first pass reads only the picture's size; a fresh stream is opened for
	    	        // the second pass because the first one has been consumed.
	    	        opt.inJustDecodeBounds = true;
	    			try (InputStream bounds = AppContext.context.getContentResolver().openInputStream(selectedImage)) {
	    				BitmapFactory.decodeStream(bounds, null, opt);
	    			}
	    	        int h = opt.outHeight;
		
	    	        int w = opt.outWidth;
	    	        int inSampleSize = 2;
	    	        // Finds the first power of two that brings a side to 80 px or below, then uses
	    	        // half of it. For example, 640x480 stops at 8 (80x60), so it decodes at 4 to
	    	        // 160x120. A picture already within 160 px on a side decodes at full size.
	    	        while((w/inSampleSize) > 80 && (h/inSampleSize) > 80) {
	    	            inSampleSize *= 2;
	    	        }
	    	        
	    	        opt.inJustDecodeBounds = false;
	    	        opt.inSampleSize = inSampleSize / 2;
	    	        try (InputStream image = AppContext.context.getContentResolver().openInputStream(selectedImage)) {
	    	            uploadBitmap = BitmapFactory.decodeStream(image, null, opt);
	    	        }
    			}
    		}
    		catch (Exception e) {
    		}
    		
    		// A picture that cannot be read or decoded leaves the avatar as it was.
    		if (uploadBitmap == null) {
    			AppContext.showMessage(0, "Unable to open the picture");
    			return;
    		}
    		avatarBitmap = uploadBitmap;
            avatarImage.setImageBitmap(avatarBitmap);
            avatarChanged = true;
    	}
    }
    
 	@Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = host.getLayoutInflater();
		View v = inflater.inflate(R.layout.fragview_profile, null);
		View profileView = v.findViewById(R.id.profileView);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.LargeDialog);
    	builder.setView(v);
    	
    	// A null listener here lets DialogShowListener attach ProfileSubmitListener directly to
    	// the button, so the dialog stays open until onSignInResult dismisses it.
    	builder.setPositiveButton("Done", null);
    	builder.setNegativeButton("Cancel", new DialogButtonListener(7));
			
		dialog = builder.create();
		dialog.setOnShowListener(new DialogShowListener(this, 3));
		profileView.setOnTouchListener(new KeyboardDismissTouchListener(this, 1));
    	
    	topStack = (ViewGroup) v.findViewById(R.id.topStack);
    	reenterStack = (ViewGroup) v.findViewById(R.id.reenterStack);
    	bottomStack = (ViewGroup) v.findViewById(R.id.bottomStack);
    	
		signInModeTabs = (TabLayout)  v.findViewById(R.id.signinMode);
		TabLayout.Tab newUser = signInModeTabs.newTab();
        newUser.setText("New User");
        signInModeTabs.addTab(newUser);

		TabLayout.Tab returning = signInModeTabs.newTab();
        returning.setText("Returning User");
        signInModeTabs.addTab(returning);
        signInModeTabs.addOnTabSelectedListener(tabListener);

		TextView explanation = (TextView) v.findViewById(R.id.explanation);
		explanation.setText(EXPLANATION_TEXT);
		
		avatarImage = (ImageView)  v.findViewById(R.id.avatar);
		avatarImage.setOnClickListener(new ActionClickListener(this, 0));
		
		nameField = (EditText) v.findViewById(R.id.name);
		emailField = (EditText)  v.findViewById(R.id.email);
		passwordField = (EditText)  v.findViewById(R.id.password);
		passwordRepeatField = (EditText)  v.findViewById(R.id.passwordRpt);
		deleteText = (TextView) v.findViewById(R.id.delete);
		
		forgotButton = (Button) v.findViewById(R.id.forgotButton);
		forgotButton.setOnClickListener(new ActionClickListener(this, 1));

		policyText = (TextView) v.findViewById(R.id.policy);
		policyText.setMovementMethod(new ScrollingMovementMethod());
		policyText.setText(POLICY_TEXT);
    			
		privacyButton = (Button) v.findViewById(R.id.privacy);
		privacyButton.setOnClickListener(new ActionClickListener(this, 2));
		
    	if (displayMode != DIALOG_MODE_ACCOUNT) {
    		// Selecting the tab that matches the starting mode keeps the tabs in step with
    		// displayMode; account mode hides the tabs instead.
    		signInModeTabs.getTabAt(displayMode).select();
    	}
    	
    	updateMode();
		// Back presses and outside taps cannot close the dialog; only its buttons or a successful
		// sign-in can.
		setCancelable(false);
		
		return dialog;
    }
 	    
    public static void onSignInResult(ProfileDialogFragment fragment, Exception e) {
    	if (e == null) {
    		// dismissAllowingStateLoss lets this run even after the host has saved its state.
    		fragment.dismissAllowingStateLoss();
			if (AuthManager.getInstance().callback != null) {
				fragment.host.present(AuthManager.getInstance().callback, "Profile Callback", false, true);
			}
		}
    	else {
    		// The exact class is compared, so a subclass of the recent-login exception still shows
    		// an error.
    		if (!e.getClass().equals(FirebaseAuthRecentLoginRequiredException.class)) {
    			AppContext.showError(e);
    		}
    		ApiUtils.setButtonEnabled(fragment.saveButton, true);
    		ApiUtils.setButtonEnabled(fragment.cancelButton, true);
		}
    }

    public static void updateButtonEnabled(ProfileDialogFragment fragment, Button button) {
		// Email and password are always required; sign-up and account mode also require the
		// repeated password and the name. For example, in sign-in, text in email and password
		// alone enables the button.
		boolean enabled = fragment.passwordField.getText().length() > 0 && fragment.emailField.getText().length() > 0;
		if (fragment.displayMode == fragment.DIALOG_MODE_SIGNUP || fragment.displayMode == fragment.DIALOG_MODE_ACCOUNT) {
			enabled = enabled && fragment.passwordRepeatField.getText().length() > 0 && fragment.nameField.getText().length() > 0;
		}
    	ApiUtils.setButtonEnabled(button, enabled);
    }
	
}
