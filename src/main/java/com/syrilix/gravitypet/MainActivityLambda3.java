package com.syrilix.gravitypet;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import java.util.Map;

public final class MainActivityLambda3 implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final SharedPreferences preferences;
    public final Map map;
    public final Button[] buttons;
    public final AlertDialog[] dialogs;

    public MainActivityLambda3(MainActivity activity, int index, SharedPreferences preferences, Map map, Button[] buttons, AlertDialog[] dialogs) {
        this.activity = activity;
        this.index = index;
        this.preferences = preferences;
        this.map = map;
        this.buttons = buttons;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.$r8$lambda$INUdzFLXgNWAR2HuC6voF2FRUkY(this.activity, this.index, this.preferences, this.map, this.buttons, this.dialogs, v);
    }
}
