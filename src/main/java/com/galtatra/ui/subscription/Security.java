/*
 * Verifies a purchase's signed data under an RSA public key given as a Base64 X.509 blob. Empty
 * input, a malformed signature or a signature that fails to match all give false. A key that
 * cannot be decoded raises IOException instead. The check hashes the UTF-8 bytes of the signed
 * data with SHA1withRSA and compares them against the Base64-decoded signature.
 */
package com.galtatra.ui.subscription;

import android.text.TextUtils;
import android.util.Base64;

import com.galtatra.utils.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's data against its SHA1withRSA signature under the app's X.509 public key.
 */
public class Security {
    private static final String TAG = "Security";

    /**
     * True only when the signature is valid; false for empty input or a bad signature.
     *
     * @throws IOException when the key cannot be decoded.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Logger.error(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        // The key is decoded outside the try, so a bad key surfaces to the caller as IOException
        // rather than being folded into a false result.
        PublicKey key = generatePublicKey(base64PublicKey);
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // Base64.decode throws IllegalArgumentException on a malformed signature string; the
            // catch below turns that into false, as it does a mismatch.
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Logger.error(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA1withRSA algorithm means the platform itself lacks it, not that the
            // purchase is bad, so it is raised unchecked instead of returning false.
            throw new RuntimeException(e);
        } catch (IllegalArgumentException | InvalidKeyException | SignatureException e) {
            Logger.error(TAG, "Signature verification failed.", e);
            return false;
        }
    }

    private static PublicKey generatePublicKey(String base64PublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException | InvalidKeySpecException e) {
            // Both a Base64 error and an X.509 parsing error end up as the same IOException.
            throw new IOException("Invalid key specification: " + e);
        }
    }
}
