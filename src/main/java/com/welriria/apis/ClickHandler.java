/*
 * Routes a click to one of two actions picked by kind. Kind 0 commits a choice from a
 * RunDetailAdapter list, and any other kind passes argument to an ImageViewerController's setMap.
 * The target is cast according to kind, so a mismatched pair throws ClassCastException on click.
 */
package com.welriria.apis;

import android.view.View;

import app.account.AppPrefs;
import data.Number;

public final class ClickHandler implements View.OnClickListener {

    public final Object target;
    public final int argument;
    public final int kind;

    public ClickHandler(Object target, int argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0: {
            RunDetailAdapter adapterObj = (RunDetailAdapter) target;
            int selection = argument;
            // The choice is written into runData before the comparison below, so it is kept even
            // when it equals the current selection.
            adapterObj.runData.put(new Number(selection), "state");
            // Only a changed selection is stored and reported
            if (selection != adapterObj.owner.selectedState) {
                String prefKey = adapterObj.runData.getString("defaultKey");
                adapterObj.owner.extras.putInt("index", selection);
                adapterObj.owner.extras.putString("defaultKey", prefKey);

                if (prefKey != null) {
                    if (adapterObj.runData.getBool("saveAsDictionary"))
                        AppPrefs.putMap(adapterObj.runData, prefKey);
                    else
                        AppPrefs.putInt(selection, prefKey);
                }

                // Listeners registered under "ChoiceListController" receive extras. For example,
                // choosing 2 when selectedState is 0 sends index 2 together with the stored
                // defaultKey.
                adapterObj.owner.getParentFragmentManager().setFragmentResult("ChoiceListController", adapterObj.owner.extras);
            }
            // Dismissal happens on every path, whether or not the choice changed.
            adapterObj.owner.dismiss();
            break;
        }
        default: {
            ImageViewerController viewer = (ImageViewerController) target;
            viewer.setMap(argument);
            break;
        }
        }
    }
}
