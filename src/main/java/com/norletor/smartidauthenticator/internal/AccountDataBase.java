/*
 * Stores an account's user data in AccountManager encrypted with an AES key, and keeps that AES
 * key in the same user data, wrapped by an RSA key pair held in the Android keystore. getAesKey
 * unwraps or generates the AES key once and caches it in aesKey for the object's lifetime;
 * encryptUserData and decryptUserData use it for every non-null value. AES values are stored as
 * base64 IV, a ':' separator and base64 ciphertext. Failures in key handling surface as runtime
 * exceptions via Exceptions.propagate, while AES encryption or decryption failures are logged and
 * give null.
 */
package com.norletor.smartidauthenticator.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import io.reactivex.exceptions.Exceptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

class AccountDataBase {

  private static final String TAG = "AccountDataBase";
  private static final String KEYSTORE_ALIAS = "account_preferences_ksa";
  private static final String PREF_AES_KEY = "com.norletor.smartid.localkey";
  private static final String KEY_ALGORITHM_RSA  = "RSA";
  private static final String KEY_ALGORITHM_AES = "AES";
  private static final char IV_SEPARATOR = ':';

  // Initial params
  private Context context;
  private AccountManager accountManager;
  private Account account;

  // Fields
  private Key aesKey;

  AccountDataBase(Context context, AccountManager accountManager, Account account){
    this.context = context;
    this.accountManager = accountManager;
    this.account = account;
  }

  /**
   * Returns the cached key if present; otherwise loads the RSA entry, unwraps the stored AES key
   * with it, or generates and stores a new one when nothing is stored.
   */
  Key getAesKey() {
    if (aesKey != null) {
      // Return session key
      return aesKey;
    }

    KeyStore.PrivateKeyEntry privateKeyEntry;
    try {
      // Get private key entry
      privateKeyEntry = getPrivateKeyEntry(false);
    } catch (Exception e) {
      // Check exception cause
      Log.w(TAG, "getAesKey: private key get failed: " + e.toString());
      // Only an InvalidKeyException cause triggers the reset; any other failure is rethrown.
      if (e.getCause() instanceof InvalidKeyException) {
        // Ops, something went wrong. Private key with this alias in keystore is broken => Reset (delete & create)
        try {
          // The key pair is recreated, so the old wrapped AES key can no longer be unwrapped;
          // clearing it makes the code below take the generateAesKey branch.
          privateKeyEntry = getPrivateKeyEntry(true);
          // Delete AES key
          accountManager.setUserData(account, PREF_AES_KEY, null);
        } catch (Throwable resetFailed) {
          Log.e(TAG, "getAesKey: private key reset failed: " + e.toString());
          throw Exceptions.propagate(resetFailed);
        }
      } else {
        // Unexpected exception
        throw Exceptions.propagate(e);
      }
    }

    if (privateKeyEntry == null) {
      Log.w(TAG, "getAesKey: private key is null");
    }

    try {
      // Try to get AES key from preferences
      String encodedAesKey = accountManager.getUserData(account, PREF_AES_KEY);
      // A null value means first use or a key pair that was just reset.
      if (encodedAesKey != null) {
        // Obtain session key
        String decryptedAesKey = decryptWithRsa(encodedAesKey, privateKeyEntry.getPrivateKey());
        // The unwrapped text is the base64 form of the raw key bytes, which is exactly what
        // generateAesKey wraps.
        byte[] bytesKey = Base64.decode(decryptedAesKey, Base64.DEFAULT);
        aesKey = new SecretKeySpec(bytesKey, KEY_ALGORITHM_AES);
      } else {
        // First time usage => Generate AES key
        generateAesKey();
      }
    } catch (Throwable e) {
      Log.e(TAG, "getAesKey: aes key failed: " + e.toString());
      throw Exceptions.propagate(e);
    }

    if (aesKey == null) {
      Log.w(TAG, "getAesKey: aes key is null");
    }

    return aesKey;
  }

  /**
   * Creates a 256-bit key, base64-encodes its bytes and wraps that text with the keystore public
   * key, so the stored value is base64(RSA(base64(key))). Only NoSuchAlgorithmException is caught
   * here; other failures are already runtime exceptions.
   */
  private void generateAesKey() {
    Log.d(TAG, "generateAesKey");
    try {
      // Generate AES key
      KeyGenerator keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM_AES);
      keyGenerator.init(256);
      byte[] rawKey = keyGenerator.generateKey().getEncoded();
      final Key localAesKey = new SecretKeySpec(rawKey, KEY_ALGORITHM_AES);

      // Get public key
      KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(false);

      // Encrypt AES key with RSA
      final String base64AesKey = Base64.encodeToString(rawKey, Base64.DEFAULT);
      // The public key comes from the entry's certificate, since the private key alone cannot
      // encrypt.
      String encodedAesKey = encryptWithRsa(base64AesKey, privateKeyEntry.getCertificate().getPublicKey());

      // Store AES key
      accountManager.setUserData(account, PREF_AES_KEY, encodedAesKey);

      // Store session key
      aesKey = localAesKey;

      Log.d(TAG, "generateAesKey done");
    } catch (NoSuchAlgorithmException e) {
      throw Exceptions.propagate(e);
    }
  }

  /**
   * A null value is written as is, clearing the entry; encryptWithAes also returns null when it
   * fails, and that null is then stored.
   */
  void encryptUserData(String pref, String value) {
    String encryptedValue = value;
    if (value != null) {
      // Not null values are encrypted
      encryptedValue = encryptWithAes(value);
    }
    accountManager.setUserData(account, pref, encryptedValue);
  }

  private String encryptWithRsa(String rawData, PublicKey key) {
    try {
      Cipher inCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
      inCipher.init(Cipher.ENCRYPT_MODE, key);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // Closing the CipherOutputStream runs doFinal, which writes the padded final block; the
      // bytes are only complete after close.
      CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inCipher);
      cipherOutputStream.write(rawData.getBytes("UTF-8"));
      cipherOutputStream.close();
      byte[] encryptedTextBytes = outputStream.toByteArray();
      return Base64.encodeToString(encryptedTextBytes, Base64.DEFAULT);
    } catch (Exception e) {
      throw Exceptions.propagate(e);
    }
  }

  /**
   * Reads the decrypted stream byte by byte until -1, then copies the collected bytes into an
   * array before decoding them as UTF-8.
   */
  private String decryptWithRsa(String encodedData, PrivateKey key) {
    try{
      byte[] decodedBytes = Base64.decode(encodedData, Base64.DEFAULT);
      Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      output.init(Cipher.DECRYPT_MODE, key);
      CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(decodedBytes), output);
      ArrayList<Byte> values = new ArrayList<>();
      int nextByte;
      while ((nextByte = cipherInputStream.read()) != -1) {
        values.add((byte) nextByte);
      }

      byte[] bytes = new byte[values.size()];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = values.get(i);
      }

      return new String(bytes, 0, bytes.length, "UTF-8");
    } catch (Exception e) {
      throw Exceptions.propagate(e);
    }
  }

  private String encryptWithAes(String rawData) {
    String encryptedToken = null;
    try {
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // Each call draws a fresh random IV of one block (16 bytes for AES), so equal plaintexts
      // give different stored values.
      byte[] iv = new byte[c.getBlockSize()];
      new SecureRandom().nextBytes(iv);
      IvParameterSpec ivParams = new IvParameterSpec(iv);
      c.init(Cipher.ENCRYPT_MODE, getAesKey(), ivParams);
      byte[] encryptedTokenBytes = c.doFinal(rawData.getBytes("UTF-8"));
      // The IV uses NO_WRAP so no line break falls before the separator; the ciphertext part may
      // contain line breaks, which base64 decoding accepts.
      encryptedToken = Base64.encodeToString(iv, Base64.NO_WRAP) + IV_SEPARATOR
          + Base64.encodeToString(encryptedTokenBytes, Base64.DEFAULT);

    } catch (Exception e) {
      Log.e(TAG, "encryptWithAes: " + e.toString());
    }
    return encryptedToken;
  }

  private String decryptWithAes(String enc) {
    String decToken = null;
    try {
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // Values stored without an IV prefix were written with a zero IV
      byte[] iv = new byte[c.getBlockSize()];
      String payload = enc;
      // Base64 output never contains ':', so the first ':' always ends the IV part.
      int separatorIndex = enc.indexOf(IV_SEPARATOR);
      if (separatorIndex >= 0) {
        iv = Base64.decode(enc.substring(0, separatorIndex), Base64.DEFAULT);
        payload = enc.substring(separatorIndex + 1);
      }
      IvParameterSpec ivParams = new IvParameterSpec(iv);
      c.init(Cipher.DECRYPT_MODE, getAesKey(), ivParams);
      byte[] decrypted = c.doFinal(Base64.decode(payload, Base64.DEFAULT));
      decToken = new String(decrypted, 0, decrypted.length, "UTF-8");
    } catch (Exception e) {
      Log.e(TAG, "decryptWithAes: " + e.toString());
    }
    return decToken;
  }

  /**
   * With isChanged true the alias is deleted first, which forces a new key pair to be generated
   * below.
   */
  private KeyStore.PrivateKeyEntry getPrivateKeyEntry(Boolean isChanged) {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);

      if (isChanged) {
        Log.w(TAG, "getPrivateKeyEntry: reset key from keystore");
        keyStore.deleteEntry(KEYSTORE_ALIAS);
      }

      if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
        Log.d(TAG, "getPrivateKeyEntry: create new private key");

        // Create KeyPairGenerator because private key doesn't exist
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, "AndroidKeyStore");
        // The pair allows encryption and decryption with PKCS#1 padding, matching the
        // "RSA/ECB/PKCS1Padding" transformation used by both RSA helpers.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setCertificateSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build();
        kpg.initialize(spec);
        kpg.generateKeyPair();

        Log.d(TAG, "getPrivateKeyEntry: private key was created");
      }

      KeyStore.PrivateKeyEntry privateKeyEntry;
      // Below Android P the entry is read directly; from P on it is assembled from the private key
      // and the alias's certificate.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEYSTORE_ALIAS, null);
      } else {
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        Certificate[] certificates = {keyStore.getCertificate(KEYSTORE_ALIAS)};
        privateKeyEntry = new KeyStore.PrivateKeyEntry(privateKey, certificates);
      }

      return privateKeyEntry;
    } catch (Throwable e) {
      throw Exceptions.propagate(e);
    }
  }

  /**
   * A missing value returns null without decryption; a failed decryption also returns null, so
   * callers see the same result for both.
   */
  protected String decryptUserData(String key){
    String value = accountManager.getUserData(account, key);
    if (value == null) {
      Log.w(TAG, "decryptUserData: user data is null for key \"" + key + "\"");
      // Null values are not encoded - return them as is
      return null;
    }
    // Decrypt
    return decryptWithAes(value);
  }
}
