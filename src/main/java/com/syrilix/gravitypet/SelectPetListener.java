/*
 * Click listener that holds everything a pet selection needs and passes each click, together with
 * the clicked view, to MainActivity.selectPet.
 */
package com.syrilix.gravitypet;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import java.util.Map;

public final class SelectPetListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final SharedPreferences preferences;
    public final Map<Integer, Integer> skins;
    /**
     * The arrays are held by reference, so the listener sees later writes to them made by other
     * code.
     */
    public final Button[] buttons;
    public final AlertDialog[] dialogs;

    public SelectPetListener(MainActivity activity, int index, SharedPreferences preferences, Map<Integer, Integer> skins, Button[] buttons, AlertDialog[] dialogs) {
        this.activity = activity;
        this.index = index;
        this.preferences = preferences;
        this.skins = skins;
        this.buttons = buttons;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.selectPet(this.activity, this.index, this.preferences, this.skins, this.buttons, this.dialogs, v);
    }
}
