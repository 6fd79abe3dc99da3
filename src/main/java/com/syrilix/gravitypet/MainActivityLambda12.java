package com.syrilix.gravitypet;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class MainActivityLambda12 implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText text;
    public final int index;
    public final View view;
    public final AlertDialog dialog;

    public MainActivityLambda12(MainActivity activity, EditText text, int index, View view, AlertDialog dialog) {
        this.activity = activity;
        this.text = text;
        this.index = index;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.$r8$lambda$7daFJeoic8nbNYb0mqkd88IwcHY(this.activity, this.text, this.index, this.view, this.dialog, v);
    }
}
