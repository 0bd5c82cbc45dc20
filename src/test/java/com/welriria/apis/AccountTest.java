/*
 * Drives the account profile dialog through sign-up, sign-in, profile edits, password reset,
 * avatar changes and sign-out, and checks the result in AuthManager's state, in Firebase and in
 * the user records of the inherited server. Every test starts on a fresh HostActivity, with the
 * user signed out and the local profile map empty. The helpers open the dialog through
 * showAccount, fill its fields and press save. They then poll until the dialog either closes or
 * enables its save button again, and read any error from the latest alert. As the tests check,
 * displayMode is 0 for the sign-up form on a fresh start, 1 for the sign-in form after a sign-out
 * and 2 for editing a signed-in profile.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.FileOutputStream;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.account.AppPrefs;
import app.account.AuthManager;
import app.account.LeaderboardService;
import run.AppTest;
import ui.HostActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTest {

    /**
     * The account singleton under test; setUp resets it before every test.
     */
    AuthManager auth;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        auth = AuthManager.getInstance();
        // AuthManager is shared through getInstance, so a sign-in from an earlier test could still
        // be there. Signing out and clearing the profile map gives each test the same signed-out,
        // empty start.
        if (auth.isSignedIn()) auth.signOut();
        auth.profile.map.clear();
    }

    ProfileDialogFragment openDialog() {
        auth.showAccount(host, false);
        // idle lets the dialog's fragment transaction run, so findFragmentByTag can see it under
        // the Profile tag.
        idle();
        return (ProfileDialogFragment) host.getSupportFragmentManager().findFragmentByTag("Profile");
    }

    /**
     * Sets all four form fields; giving different password and repeat values exercises the
     * mismatch check.
     */
    static void fill(ProfileDialogFragment dialog, String name, String email, String password, String repeat) {
        dialog.nameField.setText(name);
        dialog.emailField.setText(email);
        dialog.passwordField.setText(password);
        dialog.passwordRepeatField.setText(repeat);
    }

    /** Saves, and waits until the dialog closed or was given back its buttons. */
    static void save(ProfileDialogFragment dialog) throws InterruptedException {
        dialog.saveButton.performClick();
        // A successful save closes the dialog, so isAdded turns false; a refusal leaves it up and
        // enables save again. Waiting for either one covers both outcomes without knowing in
        // advance which will come.
        waitFor(() -> !dialog.isAdded() || dialog.saveButton.isEnabled());
    }

    void signUp(String name, String email, String password) throws InterruptedException {
        ProfileDialogFragment dialog = openDialog();
        fill(dialog, name, email, password, password);
        save(dialog);
        // signUp serves as a precondition for other tests, so it asserts that the dialog closed
        // and a failed sign-up cannot slip through.
        assertFalse(dialog.isAdded());
    }

    static String latestMessage() {
        // Reads the message text of the most recent dialog, which is where the profile dialog
        // shows its errors and confirmations.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    Map<String, Object> serverUser(String email) {
        // Looks a user up by email_address among the server's records and returns null when none
        // matches, so a later get on the result fails at once.
        for (Map<String, Object> user : server.users.values()) if (email.equals(user.get("email_address"))) return user;
        return null;
    }

    @Test
    public void signingUpCreatesTheAccountAndSignsIn() throws Exception {
        ProfileDialogFragment dialog = openDialog();
        // With nobody signed up yet, the dialog opens the sign-up form, mode 0.
        assertEquals(0, dialog.displayMode);
        fill(dialog, "Test Skier", "skier1@example.com", "secret1", "secret1");
        save(dialog);

        assertFalse(dialog.isAdded());
        assertEquals("Test Skier", auth.user.getString("display_name"));
        assertEquals("Test Skier", serverUser("skier1@example.com").get("display_name"));
        assertTrue(LeaderboardService.getInstance().isSignedIn());
    }

    @Test
    public void signingInTakesTheProfileTheServerKeeps() throws Exception {
        signUp("Returning Rita", "rita@example.com", "secret2");
        auth.signOut();
        // A local name that differs from the server's; after sign-in, the server's display_name
        // must replace it.
        auth.profile.putString("Someone Else", "display_name");

        ProfileDialogFragment dialog = openDialog();
        assertEquals(1, dialog.displayMode);
        assertEquals("rita@example.com", dialog.emailField.getText().toString());
        dialog.passwordField.setText("secret2");
        save(dialog);

        assertFalse(dialog.isAdded());
        assertEquals("Returning Rita", auth.user.getString("display_name"));
        assertFalse(auth.isGuest());
    }

    @Test
    public void aNewDisplayNameReachesTheServer() throws Exception {
        signUp("Name Before", "rename@example.com", "secret3");
        ProfileDialogFragment dialog = openDialog();
        assertEquals(2, dialog.displayMode);
        dialog.nameField.setText("Name After");
        save(dialog);

        assertFalse(dialog.isAdded());
        assertEquals("Name After", auth.profile.getString("display_name"));
        // The server record, not only the local profile, must carry the new name.
        assertEquals("Name After", serverUser("rename@example.com").get("display_name"));
    }

    @Test
    public void aNewPasswordIsTheOneThatSignsIn() throws Exception {
        signUp("Password Pat", "pat@example.com", "secret4");
        ProfileDialogFragment dialog = openDialog();
        dialog.passwordField.setText("newsecret4");
        dialog.passwordRepeatField.setText("newsecret4");
        save(dialog);

        assertFalse(dialog.isAdded());
        // The stored profile data must not contain the old password.
        assertFalse(AppPrefs.getString("RT-ProfileData").contains("secret4"));
        // Signing in with the old password must now fail and with the new one succeed, which shows
        // the change reached the auth service.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("pat@example.com", "secret4").isSuccessful());
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("pat@example.com", "newsecret4").isSuccessful());
    }

    @Test
    public void aPasswordResetIsSentForTheAddressGiven() throws Exception {
        signUp("Forgetful Fay", "fay@example.com", "secret5");
        auth.signOut();
        ProfileDialogFragment dialog = openDialog();
        // After a sign-out the sign-in form offers the forgot button.
        assertEquals(View.VISIBLE, dialog.forgotButton.getVisibility());
        dialog.forgotButton.performClick();
        // The reset goes to the address already in the email field, which the sign-in form filled
        // in.
        waitFor(() -> latestMessage().startsWith("An email with a link to reset your password was sent to fay@example.com"));

        // An address the service does not know is refused.
        dialog.emailField.setText("nobody@example.com");
        dialog.forgotButton.performClick();
        waitFor(() -> latestMessage().startsWith("There is no user record"));
    }

    @Test
    public void anEmptyResetAddressIsRefused() {
        ProfileDialogFragment dialog = openDialog();
        // Tab 1 switches to sign-in mode. With the email field empty, the refusal shows at once,
        // so the assert needs no waiting.
        dialog.signInModeTabs.getTabAt(1).select();
        dialog.forgotButton.performClick();
        assertEquals("You must provide an email address", latestMessage());
    }

    @Test
    public void aDisplayNameInUseIsRefusedAtSignUp() throws Exception {
        ProfileDialogFragment dialog = openDialog();
        fill(dialog, "carvequeen", "carve2@example.com", "secret6", "secret6");
        save(dialog);

        // A display name already in use keeps the dialog open, creates no user and shows the
        // refusal.
        assertTrue(dialog.isAdded());
        assertEquals("Please choose another name", latestMessage());
        assertNull(auth.user);
        // Cancel is enabled again after the refusal, so the form can still be left.
        assertTrue(dialog.cancelButton.isEnabled());
    }

    @Test
    public void aNewEmailAddressReachesTheServerAndOneInUseIsRefused() throws Exception {
        signUp("Mover Max", "max@example.com", "secret7");
        ProfileDialogFragment dialog = openDialog();
        dialog.emailField.setText("fred@example.com");
        save(dialog);

        assertTrue(dialog.isAdded());
        // The address tried belongs to another account, so the change is refused and the Firebase
        // account keeps its old address.
        assertEquals("Please choose another", latestMessage());
        assertEquals("max@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // A free address reaches the account server too, fills the sign-in form and signs in; and back.
        for (String email : new String[] { "maxwell@example.com", "max@example.com" }) {
            dialog.emailField.setText(email);
            save(dialog);
            assertEquals("Mover Max", serverUser(email).get("display_name"));
            auth.signOut();
            dialog = openDialog();
            assertEquals(email, dialog.emailField.getText().toString());
            dialog.passwordField.setText("secret7");
            save(dialog);
            assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
            // Reopens the signed-in edit form for the next pass.
            dialog = openDialog();
        }
    }

    @Test
    public void theSaveButtonWaitsForACompleteForm() throws Exception {
        ProfileDialogFragment dialog = openDialog();
        // On an empty form, save stays disabled.
        assertFalse(dialog.saveButton.isEnabled());
        fill(dialog, "", "form@example.com", "secret8", "secret8");
        assertFalse(dialog.saveButton.isEnabled());
        // Quotes are stripped from the name as it is typed, as the next assert shows.
        dialog.nameField.setText("Form \"Quoted\" Fan");
        assertEquals("Form Quoted Fan", dialog.nameField.getText().toString());
        assertTrue(dialog.saveButton.isEnabled());

        // Both passwords must match, and the service takes none under 6 characters.
        dialog.passwordRepeatField.setText("secret9");
        save(dialog);
        // A mismatched repeat is caught by the dialog and reported as a mismatch.
        assertEquals("Mismatched passwords", latestMessage());
        fill(dialog, "Form Fan", "form@example.com", "short", "short");
        save(dialog);
        // A 5-character password passes the form's own checks but is refused by Firebase, and the
        // dialog shows that message as it came.
        assertEquals("The given password is invalid. [ Password should be at least 6 characters ]", latestMessage());

        // Signing in needs the email address and password alone.
        dialog.signInModeTabs.getTabAt(1).select();
        // The repeat-password row is hidden in sign-in mode.
        assertEquals(View.GONE, dialog.reenterStack.getVisibility());
        dialog.emailField.setText("form@example.com");
        dialog.passwordField.setText("secret8");
        // Clearing the name shows that signing in needs no name to enable save.
        dialog.nameField.setText("");
        assertTrue(dialog.saveButton.isEnabled());
    }

    @Test
    public void aPictureIsChosenSavedAndRemovedThroughItsAlert() throws Exception {
        signUp("Picture Pia", "pia@example.com", "secret10");
        File png = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 1000 by 600 PNG; once picked, the dialog holds it scaled to a width of 250.
            Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ProfileDialogFragment dialog = openDialog();
        dialog.avatarImage.performClick();
        idle();
        // With no picture yet, tapping the avatar starts a picker with ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, shadowOf(host).getNextStartedActivity().getAction());
        // The picker's result is delivered by hand, with request code 1 and the file's URI.
        dialog.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(250, dialog.avatarBitmap.getWidth());
        save(dialog);
        // After saving, the server record holds a non-empty profile_image.
        assertFalse(((String) serverUser("pia@example.com").get("profile_image")).isEmpty());

        // With a picture, a tap offers to change or remove it.
        dialog = openDialog();
        dialog.avatarImage.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Choosing item 1 in the avatar alert clears avatarBitmap; saving then stores an empty
        // profile_image on the server.
        assertNull(dialog.avatarBitmap);
        save(dialog);
        assertEquals("", serverUser("pia@example.com").get("profile_image"));
    }

    @Test
    public void theAccountMenuSignsOut() throws Exception {
        signUp("Leaving Lou", "lou@example.com", "secret11");
        // Choosing list item 1 of the menu that manageAccount shows must leave the user signed
        // out.
        auth.manageAccount(host, true);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertFalse(auth.isSignedIn());
    }
}
