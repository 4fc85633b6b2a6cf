/*
 * Checks CredentialStore, which keeps a login and a password in the login_info preferences,
 * encrypted with keys from the key store that TestKeyStore installs before each test. Credentials
 * are held until markLoggedIn writes them. Values stored in plain form are encrypted when a store
 * is created, and values whose keys have gone read back as empty strings.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import app.login.CredentialStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CredentialStoreTest {
    /**
     * The raw login_info preferences, read to see what the store actually wrote.
     */
    private SharedPreferences stored;

    @Before
    public void keyStore() {
        // Installed before any CredentialStore is made, so every store in these tests works with
        // the test key store.
        TestKeyStore.install();
        stored = RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0);
    }

    @Test
    public void sentCredentialsAreStoredEncryptedOnlyOnceLoggedIn() {
        CredentialStore store = new CredentialStore(RuntimeEnvironment.getApplication());
        store.saveCredentials("ann@shop.example", "s3cret");
        // an empty value keeps the one sent before
        store.saveCredentials("", "");
        // Nothing is remembered before markLoggedIn.
        assertFalse(store.isRemembered());

        store.markLoggedIn();
        // Both stored values carry the marker of an encrypted value, and the plain password
        // appears nowhere.
        assertTrue(stored.getString("login", "").contains("_lcbosaq_"));
        assertFalse(stored.getString("password", "").contains("s3cret"));
        // A second store on the same preferences decrypts what the first one wrote.
        CredentialStore next = new CredentialStore(RuntimeEnvironment.getApplication());
        assertTrue(next.isRemembered());
        assertEquals("ann@shop.example", next.getUserId());
        assertEquals("s3cret", next.getToken());
    }

    @Test
    public void plainCredentialsOfAnOlderVersionAreEncrypted() {
        stored.edit().putString("login", "ann@shop.example").putString("password", "s3cret").commit();
        CredentialStore store = new CredentialStore(RuntimeEnvironment.getApplication());
        // Merely constructing the store rewrites the plain password in encrypted form; the getters
        // still return the plain values.
        assertTrue(stored.getString("password", "").contains("_lcbosaq_"));
        assertEquals("ann@shop.example", store.getUserId());
        assertEquals("s3cret", store.getToken());
    }

    @Test
    public void credentialsWhoseKeysAreGoneReadAsEmpty() {
        CredentialStore store = new CredentialStore(RuntimeEnvironment.getApplication());
        store.saveCredentials("ann@shop.example", "s3cret");
        store.markLoggedIn();
        // the app's data restored on a device whose key store has no such keys
        TestKeyStore.KEYS.clear();
        // Without the keys, decryption fails, and the store reads both values as empty strings
        // instead of throwing.
        CredentialStore next = new CredentialStore(RuntimeEnvironment.getApplication());
        assertEquals("", next.getUserId());
        assertEquals("", next.getToken());
    }
}
