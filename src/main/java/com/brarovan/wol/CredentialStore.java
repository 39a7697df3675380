/*
 * Stores the API address, email and a credential in private shared preferences, with the
 * credential encrypted by an AES-GCM key kept in the Android keystore. Saving writes the cipher's
 * IV followed by the ciphertext as one Base64 string, and reading splits that string back apart
 * and decrypts it. Failures come back as false or an empty string and are not thrown.
 */
package com.brarovan.wol;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class CredentialStore {
    /**
     * Public so callers can read and write other keys, such as the enabled flag, through the same
     * preferences.
     */
    public final SharedPreferences prefs;

    public CredentialStore(Context context) {
        // The application context is used so the store does not keep a reference to an activity.
        prefs = context.getApplicationContext().getSharedPreferences("brarovan_wol", Context.MODE_PRIVATE);
    }

    /**
     * Loads the AES-256 GCM key under one alias, creating it on first use. Its two purposes let
     * the same key serve both directions.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore is opened by loading with null; it takes no stream or password.
        keyStore.load(null);
        if (keyStore.containsAlias("brarovan_wol_credential")) {
            return ((KeyStore.SecretKeyEntry)keyStore.getEntry("brarovan_wol_credential", null)).getSecretKey();
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder("brarovan_wol_credential", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return keyGenerator.generateKey();
    }

    public final synchronized boolean saveCredentials(String api, String email, String credential) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one that must be read back below.
            cipher.init(Cipher.ENCRYPT_MODE, CredentialStore.getOrCreateKey());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(credential.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the ciphertext with its GCM tag. A 12-byte IV and a
            // 20-byte credential give 12 + 20 + 16 = 48 bytes.
            byte[] payload = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            // commit writes synchronously and reports whether the write succeeded, and that result
            // is returned.
            return prefs.edit().putString("api", api).putString("email", email).putString("credential", Base64.encodeToString(payload, Base64.NO_WRAP)).commit();
        }
        catch (Exception exception) {
            return false;
        }
    }

    public final synchronized String getCredential() {
        String encoded = prefs.getString("credential", "");
        if (encoded.isEmpty()) {
            return "";
        }
        try {
            ByteBuffer payload = ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_WRAP));
            // The first 12 bytes are read back as the IV, the length GCM produces by default when
            // saving. Everything after them is ciphertext plus tag.
            byte[] iv = new byte[12];
            payload.get(iv);
            byte[] encrypted = new byte[payload.remaining()];
            payload.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag mismatch makes doFinal throw, which ends in "".
            cipher.init(Cipher.DECRYPT_MODE, CredentialStore.getOrCreateKey(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            return "";
        }
    }

    public final synchronized void clearCredential() {
        // Only the credential entry is removed, and the api and email entries are left in place.
        prefs.edit().remove("credential").apply();
    }
}
