/*
 * Keeps one identity per installation: a random UUID in the vault and an EC P-256 signing key in
 * the Android Keystore. open loads both once, under a lock. If either is missing it replaces both
 * and drops the vault's refresh token. id, encodedPublicKey and sign rely on fields that open
 * sets, so they fail or return null before it succeeds.
 */
package com.lanmelin.tarot;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

final class InstallationIdentity {
    private static final String ALIAS = "lanmelin.install.v2";
    private static final Object INITIALIZATION = new Object();

    private final LocalVault vault;
    private String id;
    private PrivateKey privateKey;
    private PublicKey publicKey;

    InstallationIdentity(LocalVault vault) {
        this.vault = vault;
    }

    void open() throws Exception {
        // Returns early once opened; later calls skip the keystore entirely.
        if (id != null) return;
        synchronized (INITIALIZATION) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String existing = vault.read(LocalVault.DEVICE, "installation-id");
            // A missing key or id invalidates the whole identity, including its refresh token.
            if (!keyStore.containsAlias(ALIAS) || existing == null) {
                vault.remove(LocalVault.DEVICE, "refresh");
                vault.remove(LocalVault.DEVICE, "installation-id");
                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build());
                // Generating under the same alias replaces any old key, keeping key and new id
                // paired.
                generator.generateKeyPair();
                existing = UUID.randomUUID().toString();
                vault.write(LocalVault.DEVICE, "installation-id", existing);
                // Reloaded so the newly generated entry is read fresh.
                keyStore.load(null);
            }
            privateKey = (PrivateKey) keyStore.getKey(ALIAS, null);
            // Taken from the keystore certificate, since the private key material stays inside the
            // keystore.
            publicKey = keyStore.getCertificate(ALIAS).getPublicKey();
            id = existing;
        }
    }

    String id() {
        return id;
    }

    String encodedPublicKey() {
        return base64(publicKey.getEncoded());
    }

    String sign(String message) throws Exception {
        // ECDSA over SHA-256 of the UTF-8 bytes; the signature comes out in Java's standard DER
        // encoding before Base64.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return base64(signature.sign());
    }

    private static String base64(byte[] data) {
        // URL-safe alphabet, no padding, no line breaks, so the result fits in headers and URLs
        // unchanged.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
