package com.syrilix.gravitypet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Map;

public final class MainActivity extends Activity {
    static void $r8$lambda$INUdzFLXgNWAR2HuC6voF2FRUkY(MainActivity activity, int index,
            SharedPreferences preferences, Map map, Button[] buttons, AlertDialog[] dialogs, View v) {
    }

    static void $r8$lambda$7daFJeoic8nbNYb0mqkd88IwcHY(MainActivity activity, EditText text, int index,
            View view, AlertDialog dialog, View v) {
    }

    static void $r8$lambda$pjx8VZPncV3wBNorc_fDvjRg51w(MainActivity activity, AlertDialog dialog, int index,
            AlertDialog otherDialog, View view, View v) {
    }
}
