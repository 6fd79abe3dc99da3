/*
 * Starts a voice conversation from a transparent, animation-free activity. The steps run in order:
 * a one-time cloud voice disclosure that must be accepted, then the microphone permission, then a
 * START_CONVERSATION intent to OverlayPetService, after which the activity finishes. Declining the
 * disclosure, cancelling it or denying the permission finishes the activity without a
 * conversation. Acceptance is stored in private preferences, so later launches go straight to the
 * permission step.
 */
package com.syrilix.gravitypet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class VoiceChatActivity extends Activity {
    private static final int REQUEST_MICROPHONE = 51;
    private static final String PRIVACY_PREFERENCES = "voice_privacy";
    private static final String KEY_CLOUD_VOICE_DISCLOSURE_ACCEPTED =
            "cloud_voice_disclosure_accepted";
    /**
     * Set on the first dispatch, so this activity instance starts the service at most once.
     */
    private boolean dispatched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is transparent and undimmed, so the overlay pet stays visible behind the
        // dialogs.
        overridePendingTransition(0, 0);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0f);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        SharedPreferences privacy = getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE);
        // The default of false means a first launch shows the disclosure; returning here holds
        // back the permission request until the user accepts.
        if (!privacy.getBoolean(KEY_CLOUD_VOICE_DISCLOSURE_ACCEPTED, false)) {
            showCloudVoiceDisclosure(privacy);
            return;
        }
        requestMicrophoneOrStart();
    }

    private void showCloudVoiceDisclosure(SharedPreferences privacy) {
        // The dialog is not cancelable, so the two buttons normally close it; the cancel listener
        // still finishes the activity if the dialog is cancelled.
        new AlertDialog.Builder(this)
                .setTitle(R.string.voice_disclosure_title)
                .setMessage(R.string.voice_disclosure_message)
                .setCancelable(false)
                .setNegativeButton(R.string.voice_disclosure_cancel,
                        (dialog, which) -> finishWithoutAnimation())
                .setPositiveButton(R.string.voice_disclosure_accept, (dialog, which) -> {
                    // apply() writes asynchronously, but the in-memory value is updated at once
                    // for later reads in this process.
                    privacy.edit().putBoolean(KEY_CLOUD_VOICE_DISCLOSURE_ACCEPTED, true).apply();
                    requestMicrophoneOrStart();
                })
                .setOnCancelListener(dialog -> finishWithoutAnimation())
                .show();
    }

    private void requestMicrophoneOrStart() {
        // An existing grant skips the system prompt; otherwise the answer arrives in
        // onRequestPermissionsResult under REQUEST_MICROPHONE.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startOverlayConversation();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_MICROPHONE);
        }
    }

    private void startOverlayConversation() {
        if (dispatched) return;
        dispatched = true;
        Intent dispatch = new Intent(this, OverlayPetService.class);
        dispatch.setAction("com.syrilix.gravitypet.action.START_CONVERSATION");
        startService(dispatch);
        // Finish shortly after handing the conversation to the overlay service.
        new Handler(Looper.getMainLooper()).postDelayed(
                this::finishWithoutAnimation, 350);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_MICROPHONE) return;
        // An empty result array, as from an interrupted request, counts as a denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startOverlayConversation();
        } else {
            Toast.makeText(this, "需要麦克风权限才能对话", Toast.LENGTH_SHORT).show();
            finishWithoutAnimation();
        }
    }

    private void finishWithoutAnimation() {
        finish();
        // Called after finish so the closing transition is suppressed, matching the silent entry
        // in onCreate.
        overridePendingTransition(0, 0);
    }
}
