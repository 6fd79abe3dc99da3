package com.syrilix.gravitypet;

import android.app.AlertDialog;
import android.view.View;

public final class HidePetListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog confirm;
    public final int skin;
    public final AlertDialog editor;
    public final View button;

    public HidePetListener(MainActivity activity, AlertDialog confirm, int skin, AlertDialog editor, View button) {
        this.activity = activity;
        this.confirm = confirm;
        this.skin = skin;
        this.editor = editor;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.hidePet(this.activity, this.confirm, this.skin, this.editor, this.button, v);
    }
}
