/*
 * Encrypts and decrypts byte arrays with AES-GCM under a named key held in the Android KeyStore.
 * encrypt creates the key on first use and returns the cipher's IV followed by the ciphertext and
 * tag; decrypt splits that layout apart and needs the key to exist already. revokeKey deletes the
 * key, after which earlier output can no longer be decrypted.
 */
package com.cydevan.abba.keystore;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class AesKeyStorePlugin
{
  private static final String AES_GCM_ALGORITHM = "AES/GCM/NoPadding";
  /**
   * decrypt takes exactly this many leading bytes as the IV.
   */
  private static final int IV_LENGTH = 12;
  private static final String KEY_PROVIDER = "AndroidKeyStore";
  /**
   * Tag length in bits, i.e. 16 bytes that doFinal appends in encrypt and checks in decrypt.
   */
  private static final int GCM_TAG_LENGTH = 128;
  private static final int MIN_REQUIRED_SDK_VERSION = Build.VERSION_CODES.M;

  private static SecretKey generateSecretKey(String alias) throws Exception {
    if (!isKeyStoreAvailable()) {
      throw new Exception("Can't generate AES key on Android SDK " + Build.VERSION.SDK_INT);
    }
    
    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", KEY_PROVIDER);
    // The key is restricted to GCM without padding, so it cannot be used with other modes.
    keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build());
    return keyGenerator.generateKey();
  }

  public static byte[] decrypt(String alias, byte[] data) throws Exception {
    SecretKey key = loadSecretKey(alias);
    Cipher cipher = Cipher.getInstance(AES_GCM_ALGORITHM);

    //dissecting the data
    byte[] iv = new byte[IV_LENGTH];
    System.arraycopy(data, 0, iv, 0, IV_LENGTH);
    // Example: a 40-byte input yields a 12-byte IV and a 28-byte payload whose last 16 bytes are
    // the tag; input shorter than 12 bytes makes the copies throw.
    byte[] payload = new byte[data.length - IV_LENGTH];
    System.arraycopy(data, IV_LENGTH, payload, 0, data.length - IV_LENGTH);

    // get the encrypted data and decrypt it
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
    return cipher.doFinal(payload);
  }

  private static SecretKey loadSecretKey(String alias) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KEY_PROVIDER);
    // load(null) opens the provider's keystore without a stream or password.
    keyStore.load(null);
    KeyStore.Entry keyEntry = keyStore.getEntry(alias, null);
    if (keyEntry == null) {
      return null;
    }
    return ((KeyStore.SecretKeyEntry)keyEntry).getSecretKey();
  }

  public static byte[] encrypt(String alias, byte[] data) throws Exception {
    SecretKey key = loadOrGenerateSecretKey(alias);
    Cipher cipher = Cipher.getInstance(AES_GCM_ALGORITHM);
    // No IV is passed, so the cipher picks a fresh one that getIV reads back for the output.
    cipher.init(Cipher.ENCRYPT_MODE, key);

    byte[] iv = cipher.getIV();
    byte[] ciphertext = cipher.doFinal(data);
    byte[] combined = new byte[iv.length + ciphertext.length];
    System.arraycopy(iv,0,combined,0,iv.length);
    System.arraycopy(ciphertext,0,combined,iv.length,ciphertext.length);
    return combined;
  }

  private static SecretKey loadOrGenerateSecretKey(String alias) throws Exception {
    SecretKey secretKey = loadSecretKey(alias);
    if (secretKey != null) {
      return secretKey;
    }
    return generateSecretKey(alias);
  }

  public static boolean revokeKey(String alias) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KEY_PROVIDER);
    keyStore.load(null);
    keyStore.deleteEntry(alias);
    // True when the alias is gone after the delete.
    return !keyStore.containsAlias(alias);
  }

  // AES keys in the Android KeyStore need Marshmallow or later.
  public static boolean isKeyStoreAvailable() {
    if (Build.VERSION.SDK_INT >= MIN_REQUIRED_SDK_VERSION) {
      return true;
    } else {
      return false;
    }
  }
}
