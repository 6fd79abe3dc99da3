/*
 * Follows VoiceChatActivity through its two gates: a cloud voice disclosure dialog on first use,
 * then the microphone permission. Accepting both starts the service with START_CONVERSATION and
 * finishes the activity after a short delay. Once the disclosure is already accepted, the dialog
 * is skipped, and refusing the microphone shows a toast and finishes without any service.
 */
package com.syrilix.gravitypet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class VoiceChatActivityTest {
    private static final String MICROPHONE = "android.permission.RECORD_AUDIO";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void acceptedDisclosureAndMicrophoneHandTheConversationToTheService() {
        VoiceChatActivity activity = Robolectric.buildActivity(VoiceChatActivity.class).setup().get();
        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.voice_disclosure_title), shadowOf(disclosure).getTitle().toString());
        // Accepting the disclosure, then running the posted work, leads to the microphone request,
        // while no service is started yet.
        disclosure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {MICROPHONE}, request.requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());

        // The permission is granted both in the shadow application and through the callback.
        shadowOf(app).grantPermissions(MICROPHONE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("com.syrilix.gravitypet.action.START_CONVERSATION",
                shadowOf(app).getNextStartedService().getAction());
        assertFalse(activity.isFinishing());
        // The activity stays open until 350 ms of main-looper time have passed, then finishes.
        ShadowLooper.idleMainLooper(350, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedMicrophoneFinishesWithItsMessage() {
        // Presetting this flag in voice_privacy skips the disclosure dialog, so the permission
        // request is made straight away.
        app.getSharedPreferences("voice_privacy", 0).edit()
                .putBoolean("cloud_voice_disclosure_accepted", true).apply();
        VoiceChatActivity activity = Robolectric.buildActivity(VoiceChatActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("需要麦克风权限才能对话", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
