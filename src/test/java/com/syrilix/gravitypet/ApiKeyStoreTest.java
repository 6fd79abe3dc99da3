package com.syrilix.gravitypet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syrilix.gravitypet.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class ApiKeyStoreTest {
    @Test
    public void keysAreSavedEncryptedReadBackAndDeleted() {
        AndroidKeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        // A provider never saved loads as an empty string, not null, and counts as not configured.
        assertEquals("", ApiKeyStore.load(context, "openai"));
        assertFalse(ApiKeyStore.isConfigured(context, "openai"));

        ApiKeyStore.save(context, "openai", "sk-secret-123");
        assertEquals("sk-secret-123", ApiKeyStore.load(context, "openai"));
        assertTrue(ApiKeyStore.isConfigured(context, "openai"));
        // The raw preference file must not hold the plaintext key.
        String stored = String.valueOf(context.getSharedPreferences("api_key_store", Context.MODE_PRIVATE).getAll());
        assertFalse(stored, stored.contains("sk-secret"));

        // A stored value that cannot be read back loads as an empty string instead of throwing.
        context.getSharedPreferences("api_key_store", Context.MODE_PRIVATE).edit().putString("mimo", "garbled").apply();
        assertEquals("", ApiKeyStore.load(context, "mimo"));

        ApiKeyStore.delete(context, "openai");
        assertEquals("", ApiKeyStore.load(context, "openai"));
    }
}
