/*
 * Switch row for one push topic, taken by row index from PushState topics. bindRow sets the label
 * and switch from "display_name" and "enabled". A user toggle writes "enabled" back and restarts
 * the controller's refresh timer. When notifications are not allowed, an alert is shown instead
 * and the switch is forced off. A "basedistance" topic turned on without location permission
 * requests that permission and stays off.
 */
package com.welriria.apis;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import app.account.AppContext;
import app.account.LocationMonitor;
import app.account.PushState;
import com.welriria.SNT.R;
import data.DataMap;

public final class PushSwitchHolder extends SwitchRowHolder {

    public boolean suppressListener;
    public DataMap pushDictionary;
    public final PushViewController controller;

    public PushSwitchHolder(PushViewController controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // True only while the switch is set from code (bindRow, or turning it back off), so that
        // never writes the value back, schedules a refresh or shows the alert again.
        if (suppressListener) {
            return;
        }
        if (!PushState.getInstance().notificationsAllowed()) {
            // Notifications are not allowed: explain why they are needed and leave the switch off.
            AlertDialog.Builder builder = new AlertDialog.Builder(controller.host, R.style.DialogTheme);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setTitle("Allow Notifications");
            builder.setMessage("To alert you when friends share their locations, or the resort has " +
                    "sent you a message, the app needs your permission to display notifications.");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton("Configure\u2026", new DialogClickListener(this, 6));
            builder.setNegativeButton("Not Now", new DialogButtonListener(8));
            controller.host.showDialog(builder.create(), "PushNoteAlert", false, true);
            suppressListener = true;
            switchView.setChecked(false);
            suppressListener = false;
            return;
        }
        // Only the topic whose tag name is "basedistance" needs location, and only when it is
        // being turned on; turning it off is always stored.
        if("basedistance".equals(pushDictionary.getString("pw_notification_tag_name"))){
            if (isChecked) {
                // Only an explicit PERMISSION_DENIED blocks the change; any other state lets it
                // through to be stored.
                if(LocationMonitor.getInstance().locationPermission == PackageManager.PERMISSION_DENIED) {
                    controller.host.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    switchView.setChecked(false);
                    // Returns before the write below, so the topic's stored "enabled" keeps its
                    // old value until permission is granted and the user toggles again.
                    return;
                }
            }
        }

        pushDictionary.putBoolean(isChecked,"enabled");
        // Cancels any refresh still waiting and posts it again 2000 ms out, so the refresh runs
        // only after toggling has paused for two seconds.
        AppContext.handler.removeCallbacks(PushViewController.getRefreshTask(controller));
        AppContext.handler.postDelayed(PushViewController.getRefreshTask(controller), 2000);
    }

    @Override
    public final void bindRow(IndexPath indexPath) {
        // Row index maps directly to the position in PushState topics.
        pushDictionary = (DataMap) PushState.getInstance().topics.itemAt(indexPath.row);
        labelView.setText(pushDictionary.getString("display_name"));
        suppressListener = true;
        switchView.setChecked(pushDictionary.getBoolean("enabled"));
        suppressListener = false;
    }

}
