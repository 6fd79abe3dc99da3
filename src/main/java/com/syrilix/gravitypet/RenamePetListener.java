package com.syrilix.gravitypet;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Click handler that forwards its captured dialog state and the clicked view to
 * MainActivity.renamePet; it has no logic of its own.
 */
public final class RenamePetListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final int skin;
    public final View button;
    public final AlertDialog editor;

    public RenamePetListener(MainActivity activity, EditText input, int skin, View button, AlertDialog editor) {
        this.activity = activity;
        this.input = input;
        this.skin = skin;
        this.button = button;
        this.editor = editor;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.renamePet(this.activity, this.input, this.skin, this.button, this.editor, v);
    }
}
