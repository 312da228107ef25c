/*
 * Encrypts and decrypts strings with one AES key kept under a fixed alias in a keystore, through
 * one instance shared by the process. getInstance loads the keystore (the Android Keystore
 * provider on API 23 and up, otherwise the platform default keystore type backed by a file in the
 * app's files directory), creates and stores the key if the alias is absent, and then wraps the
 * keystore. encrypt and decrypt look the key up on every call, use AES/CBC/PKCS7Padding, and carry
 * the IV with the ciphertext in CipherPayload's "data[i]iv" text form. Both log any failure and
 * return null.
 */
package com.tds.tapdb.util;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * 基于 KeyStore 的 AES 加解密工具类
 */
public class KeyStoreCipher {

    public static final String KEY_ALIAS = "default_secretkey_name";
    public static final String FILE_NAME = "crypto";

    /**
     * Only getInstance reads or writes this, and only while holding the class lock.
     */
    private static volatile KeyStoreCipher instance;
    private KeyStore keyStore;

    private KeyStoreCipher(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Returns the cached instance once one exists. The first call tries load-and-ensure twice. If
     * both tries fail it returns null, and because instance stays null the next call tries again.
     */
    public static synchronized KeyStoreCipher getInstance(Context context) {
        if (instance == null) {
            final File file = new File(context.getFilesDir(), FILE_NAME);

            try {
                KeyStore keyStore = loadKeyStore(file);
                ensureKey(keyStore, file);
                instance = new KeyStoreCipher(keyStore);

            } catch (Exception e) {
                TapLogger.log(e);

                try {

                    KeyStore keyStore = loadKeyStore(file);
                    ensureKey(keyStore, file);

                    instance = new KeyStoreCipher(keyStore);

                } catch (Exception ex) {
                    TapLogger.log(ex);
                    return null;
                }
            }
        }

        return instance;
    }

    private static KeyStore loadKeyStore(File file) throws Exception {
        KeyStore keyStore;
        // From API 23 on, load(null) only opens the provider, and the file is never touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } else {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // A missing, new or empty file falls through to load(null, null), which starts an
            // empty keystore; so does a file that cannot be read, which the new key overwrites.
            if (!file.exists()) {
                // A false return becomes a SecurityException, which getInstance catches like any
                // other failure.
                if (!file.createNewFile()) {
                    throw new SecurityException("\u521b\u5efa\u5185\u90e8\u5b58\u50a8\u6587\u4ef6\u5931\u8d25");
                }
            } else if (file.length() > 0) {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(file);
                    keyStore.load(fileInputStream, null);

                } catch (Exception e) {
                    TapLogger.log(e);
                    keyStore.load(null, null);

                } finally {
                    if (null != fileInputStream) {
                        fileInputStream.close();
                    }
                }
                // Returning here keeps the load(null, null) below from replacing the entries just
                // read with an empty keystore.
                return keyStore;
            }

            keyStore.load(null, null);
        }

        return keyStore;
    }

    private static KeyGenerator createKeyGenerator() throws Exception {
        KeyGenerator keyGenerator;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The spec limits the key to CBC with PKCS7 padding, which matches the transformation
            // in encrypt and decrypt. Changing one without the other makes Cipher.init fail.
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
        } else {
            keyGenerator = KeyGenerator.getInstance("AES");
            // the seed only supplements the system entropy source
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.setSeed(createSeed());
            // 128-bit AES key.
            keyGenerator.init(128, secureRandom);
        }

        return keyGenerator;
    }

    /**
     * Yields null when the alias is missing or lookup fails. A null key makes Cipher.init throw,
     * so encrypt and decrypt then return null.
     */
    private static SecretKey getKey(KeyStore keyStore) {
        try {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        } catch (Exception e) {
            TapLogger.log(e);
            return null;
        }
    }

    /**
     * Only creates a key when the alias is absent, so an existing key is reused and earlier
     * ciphertext stays readable.
     */
    private static void ensureKey(KeyStore keyStore, File file) throws Exception {
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            SecretKey secretKey = createKeyGenerator().generateKey();
            storeKey(keyStore, file, secretKey);
        }
    }

    private static void storeKey(KeyStore keyStore, File file, SecretKey secretKey) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyStore.setKeyEntry(KEY_ALIAS, secretKey, null, null);

        } else {
            // Below API 23 the whole keystore is written to file with no password. A failed write
            // is logged and thrown, so no key is used that only memory holds.
            keyStore.setKeyEntry(KEY_ALIAS, secretKey, null, null);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // FileOutputStream truncates the file, so this writes the whole keystore in place
                // of the old contents.
                keyStore.store(fos, null);
            } catch (Exception e) {
                TapLogger.log(e);
                throw e;
            } finally {
                if (null != fos) {
                    fos.close();
                }
            }
        }
    }

    /**
     * Packs 8 bytes of wall-clock millis, 8 of nanoTime, 4 of pid, 4 of uid and then the board
     * name's bytes. ByteArrayOutputStream does not throw IOException here, but the
     * DataOutputStream API declares it.
     */
    private static byte[] createSeed() {
        try {
            final ByteArrayOutputStream seedBuffer = new ByteArrayOutputStream();
            final DataOutputStream seedBufferOut = new DataOutputStream(seedBuffer);
            seedBufferOut.writeLong(System.currentTimeMillis());
            seedBufferOut.writeLong(System.nanoTime());
            seedBufferOut.writeInt(android.os.Process.myPid());
            seedBufferOut.writeInt(android.os.Process.myUid());
            seedBufferOut.write(Build.BOARD.getBytes());
            return seedBuffer.toByteArray();
        } catch (IOException e) {
            throw new SecurityException("Failed to generate seed", e);
        }
    }

    /**
     * Splits the input at the first "[i]", Base64-decodes the part before it, takes the Latin-1
     * bytes after it as the IV, decrypts, and reads the result as UTF-8. Null or empty input
     * leaves the IV null, and input with no marker makes substring throw. A wrong key or altered
     * data usually fails the padding check. Each of these cases returns null.
     */
    public String decrypt(String input) {
        String result = null;
        try {
            final CipherPayload payload = new CipherPayload(input);
            final SecretKey key = getKey(keyStore);
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(payload.getIv()));
            byte[] bytesData = Base64.decode(payload.getData(), Base64.NO_WRAP);
            byte[] bytesResult = cipher.doFinal(bytesData);
            result = Codec.decodeUtf8(bytesResult);

        } catch (Exception e) {
            TapLogger.log(e);
        }

        return result;
    }

    /**
     * Null input throws inside getBytes and returns null. Example: "hello" is 5 UTF-8 bytes,
     * padded to one 16-byte block, which Base64 encodes as 24 chars. The 16-byte IV becomes 16
     * Latin-1 chars, so the result is 24 + 3 + 16 = 43 chars.
     */
    public String encrypt(String input) {
        String result = null;
        try {
            final SecretKey key = getKey(keyStore);
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // No IV is passed, so the provider picks a random one. By default an Android Keystore
            // key also refuses an IV supplied by the caller for encryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] inputBytes = Codec.encodeUtf8(input);
            byte[] outputBytes = cipher.doFinal(inputBytes);
            // Reads back the IV chosen during init. decrypt needs exactly this IV.
            byte[] iv = cipher.getIV();
            String outputEncoded = Base64.encodeToString(outputBytes, Base64.NO_WRAP);
            CipherPayload payload = new CipherPayload(outputEncoded, iv);
            result = payload.toString();
        } catch (Exception e) {
            TapLogger.log(e);
        }

        return result;
    }

    /**
     * Latin-1 maps each byte 0-255 to one char and back, so the raw IV bytes survive the trip
     * through a String. UTF-8 is used only for the plaintext.
     */
    private static class Codec {
        public static String decodeLatin1(byte[] input) {
            return new String(input, StandardCharsets.ISO_8859_1);
        }

        public static byte[] encodeLatin1(String input) {
            return input.getBytes(StandardCharsets.ISO_8859_1);
        }

        public static String decodeUtf8(byte[] input) {
            return new String(input, StandardCharsets.UTF_8);
        }

        public static byte[] encodeUtf8(String input) {
            return input.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static class CipherPayload {
        String data;
        byte[] iv;

        public CipherPayload(String value) {

            if (!TextUtils.isEmpty(value)) {
                final int index = value.indexOf("[i]");
                this.data = value.substring(0, index);
                // Base64 text never contains '[', so the first "[i]" is always the separator, even
                // if the IV chars happen to contain that sequence. The 3 skips the marker.
                this.iv = Codec.encodeLatin1(value.substring(index + 3));
            }
        }

        public CipherPayload(String data, byte[] iv) {
            this.data = data;
            this.iv = iv;
        }

        public String getData() {
            return this.data;
        }

        public byte[] getIv() {
            return this.iv;
        }

        @Override
        public String toString() {
            // The exact inverse of the one-argument constructor.
            return data + "[i]" + Codec.decodeLatin1(this.iv);
        }
    }

}
