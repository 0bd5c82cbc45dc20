/*
 * Shows a one-time access gate configured by the resort's "addressCollectionDictionary" map, and
 * records when the gate has been passed. showIfNeeded builds and shows the dialog unless the map
 * is absent or the "RT-ProvidedAccessEmail" flag is already set. The constructor reads the same
 * map, and onCreateDialog builds the view from its title, message, logo and placeholder keys.
 * checkAccess validates the input according to "accessMode". In "email" mode, a matching address
 * is posted as JSON to the map's "url" without waiting for the reply; in "key" mode, the text must
 * equal "accessKey". Passing sets the flag and dismisses the dialog.
 */
package com.welriria.apis;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welriria.SNT.R;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.HttpClient;
import data.DataMap;
import ui.HostActivity;
import net.CallbackAdapter;

public class AccessDialogFragment extends DialogFragment {
    public EditText input;
    public HostActivity activity;
    public AlertDialog dialog;
    public final DataMap dictionary;

    /**
     * Returns true and dismisses only when the trimmed input passes for the current mode; false
     * leaves the dialog open for another try, and any other mode value always gives false.
     */
    public static boolean checkAccess(AccessDialogFragment dialogView) {
        String currentText = String.valueOf(dialogView.input.getText()).trim();
        DataMap dictionary = dialogView.dictionary;
        if (dictionary.getString("accessMode").equals("email")) {
            // Require a valid email address.
            boolean validAddress;
            if (currentText != null) {
                // find(0) searches from the start of the text for any match, so whether the whole
                // text must be an address is left to the pattern itself.
                validAddress = ApiUtils.emailPattern.matcher(currentText).find(0);
            } else {
                validAddress = false;
            }
            if (validAddress) {
                JSONObject json = new JSONObject();
                try {
                    String url = dictionary.getString("url");
                    json.put("address", String.valueOf(dialogView.input.getText()).trim());
                    String body = json.toString();
                    // Kind 0 only logs HTTP errors and ignores failures and results, so the
                    // outcome of this POST never changes whether the gate passes.
                    ResultCallback callback = new ResultCallback(0);
                    MediaType type = MediaType.get("application/json; charset=utf-8");
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    builder.method("POST", RequestBody.create(body, type));
                    HttpClient.enqueue(builder.build(), new CallbackAdapter(callback));
                } catch (Exception error) {
                    System.out.println(error.getMessage());
                }
                // Reached even if building the request threw, since the catch only prints; a
                // matching address alone is enough to pass.
                AppPrefs.putBoolean("RT-ProvidedAccessEmail", true);
                dialogView.dismiss();
                return true;
            }
        } else if (dictionary.getString("accessMode").equals("key")) {
            // Require equal strings.
            if (currentText.equals(dictionary.getString("accessKey"))) {
                AppPrefs.putBoolean("RT-ProvidedAccessEmail", true);
                dialogView.dismiss();
                return true;
            }
        }
        return false;
    }

    /** At the start, the gate the resort asks for ("addressCollectionDictionary"), until it is passed. */
    public static void showIfNeeded(HostActivity activity) {
        DataMap dictionary = AppContext.resortInfo.properties.getMap("addressCollectionDictionary");
        // Shares the flag with checkAccess, so once the gate is passed it is never shown again.
        if (dictionary == null || AppPrefs.getBoolean("RT-ProvidedAccessEmail")) return;
        AccessDialogFragment gate = new AccessDialogFragment();
        Bundle args = new Bundle();
        args.putString("pageTitle", dictionary.getString("title"));
        gate.setArguments(args);
        activity.showDialog(gate, "AccessDialog", true, false);
    }

    public AccessDialogFragment() {
        // Reads the same map that showIfNeeded checked, so it is present when the fragment is
        // created from there.
        dictionary = (DataMap) AppContext.resortInfo.properties.objectForKey("addressCollectionDictionary");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (HostActivity) getActivity();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.accessview, null);
        ImageView homeBackground = view.findViewById(R.id.homeBackground);
        TextView message = view.findViewById(R.id.message);
        message.setText(dictionary.getString("message"));
        String backgroundName = AppContext.resortInfo.summerMode ? "homebackground_summer" : "homebackground";
        homeBackground.setImageDrawable(AppContext.drawableNamed(backgroundName));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogUpDownTheme);
        builder.setView(view).setTitle(getArguments().getString("pageTitle")).setPositiveButton("Send", null);
        if (dictionary.getString("accessMode").equals("email")) {
            builder.setNegativeButton("Skip", new DialogButtonListener(0));
            // Only email mode offers Skip; each time the dialog is built, it stores the current
            // time in whole seconds, for example 5,999 ms becomes 5.
            AppPrefs.putDate((int)(System.currentTimeMillis() / 1000L), "RT-EmailCheckDate");
        }
        dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(this, 0));
        homeBackground.setOnTouchListener(new KeyboardDismissTouchListener(this, 0));
        ImageView logoImageView = view.findViewById(R.id.logo);
        logoImageView.setImageDrawable(AppContext.drawableNamed(dictionary.getString("logoImage")));
        // input is set here and read by checkAccess, so checking cannot happen before the dialog
        // has been created.
        input = view.findViewById(R.id.name);
        input.setHint(dictionary.getString("placeholder"));
        input.setOnEditorActionListener(new AccessEditorActionListener(this));
        return dialog;
    }

}
