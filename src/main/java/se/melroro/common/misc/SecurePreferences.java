package se.melroro.common.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public abstract class SecurePreferences {

    /**
     * Always true in this code.
     */
    public static boolean supportsEncryption() {
        return true;
    }

    /**
     * True on every API level except 28.
     */
    public static boolean isNotApi28() {
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.P;
    }

    /**
     * Opens or creates the encrypted file "Melroro.se.secure". Keys use deterministic AES256-SIV
     * so lookups still work, and values use AES256-GCM. Keystore or file failures are thrown.
     */
    public static SharedPreferences getSecurePreferences(Context context) throws IOException, GeneralSecurityException {
        return EncryptedSharedPreferences.create(
                context,
                "Melroro.se.secure",
                new MasterKey.Builder(context, "_androidx_security_master_key_")
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }
}
