/*
 * Shows config as a dialog list through a RunDetailAdapter, titled with the given title or, when
 * that is null, the config's name. When the view is built it also records the config's state value
 * as selectedState.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.welriria.SNT.R;

import app.account.AppContext;
import data.DataMap;
import data.Number;
import ui.HostActivity;

public final class ListDialogFragment extends DialogFragment
{
    public final DataMap config;
    public final Bundle extras;
    public HostActivity host;
    public int selectedState;
    public final String title;

    public ListDialogFragment(final DataMap config, final String title) {
        this.extras = new Bundle();
        this.config = config;
        // A null title falls back to config's name entry, which may itself be null.
        this.title = ((title == null) ? config.getString("name") : title);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        this.host = (HostActivity)this.getActivity();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_listview, container, false);
        ((ListView)v.findViewById(R.id.listView)).setAdapter(new RunDetailAdapter(this, this.config));
        // config must hold a data.Number under state, or this throws; its value is narrowed to
        // int.
        this.selectedState = (int) ((Number)this.config.get("state")).value;
        this.getDialog().setTitle(this.title);
        // Each dialog window uses the shared dialog background drawable.
        getDialog().getWindow().setBackgroundDrawable(AppContext.dialogBackground);
        return v;
    }
}
