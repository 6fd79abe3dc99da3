package com.syrilix.gravitypet;

import android.app.AlertDialog;
import android.view.View;

public final class MainActivityLambda14 implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int index;
    public final AlertDialog otherDialog;
    public final View view;

    public MainActivityLambda14(MainActivity activity, AlertDialog dialog, int index, AlertDialog otherDialog, View view) {
        this.activity = activity;
        this.dialog = dialog;
        this.index = index;
        this.otherDialog = otherDialog;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.$r8$lambda$pjx8VZPncV3wBNorc_fDvjRg51w(this.activity, this.dialog, this.index, this.otherDialog, this.view, v);
    }
}
