/*
 * Verifies a purchase by checking an RSA signature over the purchase text against the app's public
 * key, and always answers with a plain yes or no rather than an exception.
 */
package com.pelretix.vectordraw.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature: SHA1withRSA over the purchase JSON, against the app's
 * base64-encoded public key. Any missing part or failure counts as not verified.
 */
class PurchaseVerifier {

    static boolean verify(String base64PublicKey, String signedData, String signature) {
        // Any empty or null part fails at once, so no key decoding or signature work is attempted.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The text is hashed as UTF-8 bytes, so the signer must have used the same encoding
            // for the check to pass.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
