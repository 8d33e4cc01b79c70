/*
 * Wraps a private preference file so that its string values go through AES-GCM. The constructor
 * loads the AES key from the file's __key entry, or makes a 256-bit key and stores it there in
 * Base64. The editor encrypts each value before putting it, and getString decrypts on read. Each
 * stored value is the Base64 of a random 12-byte IV followed by the ciphertext and its 128-bit
 * tag. Entry names are stored as given; only values are encrypted.
 */
package com.bridania.master.securepreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A preference file of its own whose values are kept AES-encrypted, under a key made on first use.
 */
public class SecurePreferences {

    private static final String FILE_NAME = "SecurePreferences";
    private static final String KEY_ENTRY = "__key";
    private static final int IV_LENGTH = 12;

    private final SharedPreferences preferences;
    private final SecretKey key;

    public SecurePreferences(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Runs in the constructor, so the first instance writes the key entry synchronously.
        key = loadKey();
    }

    public String getString(String key, String defValue) {
        String stored = preferences.getString(key, null);
        // A missing entry gives the default, but a value that fails to decrypt gives null, not the
        // default.
        return stored == null ? defValue : decrypt(stored);
    }

    public Editor edit() {
        return new Editor(preferences.edit());
    }

    public class Editor {
        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            // Putting null removes the entry, so a later getString returns the default.
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, encrypt(value));
            }
            return this;
        }

        public boolean commit() {
            // Writes synchronously and reports whether the write succeeded.
            return editor.commit();
        }
    }

    private SecretKey loadKey() {
        try {
            String stored = preferences.getString(KEY_ENTRY, null);
            if (stored != null) {
                // A stored key is reused, so values written earlier stay readable.
                return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey made = generator.generateKey();
            // commit writes the new key synchronously, before any value is encrypted with it.
            preferences.edit().putString(KEY_ENTRY, Base64.encodeToString(made.getEncoded(), Base64.NO_WRAP)).commit();
            return made;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each value, since GCM must not reuse an IV under the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // A 5-byte value gives 12 + 5 + 16 = 33 bytes before Base64: IV, ciphertext, then the
            // tag.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from the first IV_LENGTH bytes and the rest is decrypted. An altered,
            // truncated or other-key value fails the tag check and lands in the catch.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
