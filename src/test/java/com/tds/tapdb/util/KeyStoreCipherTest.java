/*
 * Checks KeyStoreCipher against an AndroidKeyStore provider installed into java.security: the
 * encrypted form, round trips, one shared instance, null for bad input, and the file-based key
 * store used below API 23. The static instance field is reset by reflection where a test needs a
 * fresh cipher.
 */
package com.tds.tapdb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import devicekeystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreCipherTest {

    private Context context;

    @Before
    public void installDeviceKeyStore() {
        // The device would offer its AndroidKeyStore; here the stand-in plays it.
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void encryptsToTheMarkedFormAndDecryptsBack() {
        KeyStoreCipher cipher = KeyStoreCipher.getInstance(context);
        // Mixes ASCII, CJK and a symbol so the round trip covers multi-byte UTF-8.
        String text = "player 42 · 玩家 ✓";
        String encrypted = cipher.encrypt(text);
        // Base64 text, the literal marker [i], then exactly 16 characters of any kind, newlines
        // included.
        assertTrue(encrypted, encrypted.matches("[A-Za-z0-9+/=]+\\[i\\][\\s\\S]{16}"));
        assertEquals(text, cipher.decrypt(encrypted));
    }

    @Test
    public void randomIvAndOneKeyForTheProcess() {
        KeyStoreCipher cipher = KeyStoreCipher.getInstance(context);
        String first = cipher.encrypt("same text");
        String second = cipher.encrypt("same text");
        // Equal plaintexts give different output, as a fresh IV is drawn each time.
        assertNotEquals(first, second);
        KeyStoreCipher again = KeyStoreCipher.getInstance(context);
        assertSame(cipher, again);
        // Both still decrypt through the one key.
        assertEquals("same text", again.decrypt(first));
        assertEquals("same text", again.decrypt(second));
    }

    @Test
    public void badInputDecryptsToNull() {
        KeyStoreCipher cipher = KeyStoreCipher.getInstance(context);
        assertNull(cipher.decrypt(null));
        assertNull(cipher.decrypt(""));
        // Null, empty, and Base64 with no [i] marker all give null rather than throwing.
        assertNull(cipher.decrypt("bm8gbWFya2Vy"));
        String encrypted = cipher.encrypt("secret");
        // Four Base64 characters fewer leave 15 bytes, which no AES block holds.
        assertNull(cipher.decrypt(encrypted.substring(4)));
    }

    @Test
    public void belowApi23ACorruptKeyStoreFileIsReplaced() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        // Cleared so getInstance builds anew under API 22 instead of returning the cipher made
        // earlier.
        ReflectionHelpers.setStaticField(KeyStoreCipher.class, "instance", null);
        try {
            File file = new File(context.getFilesDir(), KeyStoreCipher.FILE_NAME);
            // Garbage where the key-store file is expected; getInstance must replace it rather
            // than fail.
            Files.write(file.toPath(), "not a keystore".getBytes());
            String encrypted = KeyStoreCipher.getInstance(context).encrypt("token");
            // A new process loads the key from the rewritten file.
            ReflectionHelpers.setStaticField(KeyStoreCipher.class, "instance", null);
            assertEquals("token", KeyStoreCipher.getInstance(context).decrypt(encrypted));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ReflectionHelpers.setStaticField(KeyStoreCipher.class, "instance", null);
        }
    }
}
