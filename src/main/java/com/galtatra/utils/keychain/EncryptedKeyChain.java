/*
 * Stores values in a SharedPreferencesKeyChain only in encrypted form, using an RSA key pair that
 * the Android Keystore holds under one fixed alias. set encrypts with the public key from the
 * alias's certificate, creating the pair on first use, and stores the ciphertext as Base64. get
 * decrypts it with the private key. Keys stay in plain text, so contains needs no decryption, and
 * clear removes both the key pair and the stored entries.
 */
package com.galtatra.utils.keychain;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class EncryptedKeyChain implements KeyChain{

    /**
     * Shared by every instance, so all of them use the same key pair.
     */
    private static String ALIAS = "GALTATRA";

    private SharedPreferencesKeyChain inner;
    private Context context;
    private KeyStore keyStore;

    public EncryptedKeyChain(Context context, SharedPreferencesKeyChain inner) throws KeyChainException {
        this.inner = inner;
        this.context = context;

        try {
            // Loading with null opens the platform keystore; any failure is rethrown as
            // KeyChainException, so the constructor does not return without a loaded keystore.
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
        } catch (Exception e) {
            throw new KeyChainException(e);
        }
    }

    @Override
    public boolean contains(String key) {
        return inner.contains(key);
    }

    @Override
    public String get(String key) throws KeyChainException {
        try {
            // Any failure, including a missing key pair or ciphertext this key pair cannot
            // decrypt, surfaces as KeyChainException.
            return decrypt(inner.get(key));
        } catch (Exception e) {
            throw new KeyChainException(e);
        }
    }

    @Override
    public void set(String key, String value) throws KeyChainException {
        try {
            String encryptedValue = encrypt(value);
            inner.set(key, encryptedValue);
        } catch (Exception e) {
            throw new KeyChainException(e);
        }
    }

    @Override
    public void clear() throws KeyChainException {
        try {
            // Deleting the key pair leaves previously stored values unreadable, so the stored
            // entries are cleared along with it.
            if (keyStore.containsAlias(ALIAS)) {
                keyStore.deleteEntry(ALIAS);
            }
            inner.clear();
        } catch (KeyStoreException ex) {
            throw new KeyChainException(ex);
        }
    }

    private String decrypt(String encryptedValue) throws GeneralSecurityException, IOException, KeyChainException {

        // Unlike encrypt, decrypt never creates the key pair; without it no stored value can be
        // read.
        if (!keyStore.containsAlias(ALIAS)) {
            throw new KeyChainException(new IllegalStateException("Alias does not exists"));
        }

        keyStore.load(null);
        PrivateKey key = (PrivateKey) keyStore.getKey(ALIAS, null);

        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(encryptedValue, Base64.DEFAULT));
        CipherInputStream cipherInputStream = new CipherInputStream(bais, cipher);

        ArrayList<Byte> values = new ArrayList<>();

        int nextByte;
        // read() returns 0 to 255, or -1 at the end; each value is cast back to a signed byte and
        // collected, then copied into an array for UTF-8 decoding.
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }

        return new String(bytes, 0, bytes.length, "UTF-8");
    }

    private String encrypt(String input) throws GeneralSecurityException, IOException {
        if (!keyStore.containsAlias(ALIAS)) {
            createKeyPair();
        }

        keyStore.load(null);

        PublicKey publicKey = keyStore.getCertificate(ALIAS).getPublicKey();

        // PKCS#1 v1.5 padding over a single RSA block limits the UTF-8 input to the key's modulus
        // size minus 11 bytes.
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");

        // Encrypt the text
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(input.getBytes("UTF-8"));
        // Closing runs the final cipher step and flushes the ciphertext into outputStream, so it
        // must come before toByteArray.
        cipherOutputStream.close();

        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    private void createKeyPair() throws GeneralSecurityException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate is valid from now until one year later.
        end.add(Calendar.YEAR, 1);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec
                .Builder(context)
                .setAlias(ALIAS)
                .setSubject(new X500Principal("CN=Sample App, O=Android Authority"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        // With the AndroidKeyStore provider, generating the pair also stores it under ALIAS, so
        // the returned pair is not kept.
        generator.generateKeyPair();
    }
}
