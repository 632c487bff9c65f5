package net.quatazo.server.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tiny deterrent computation for active challenges.
 *
 * The "key" is embedded in the code and not secret. This is not a security
 * primitive -- it's a simple protocol handshake.
 */
public final class ChallengeCrypto {

    private static final byte[] DETERRENT_KEY =
            "quatazo-v11-challenge-deterrent".getBytes(StandardCharsets.UTF_8);

    private ChallengeCrypto() {
    }

    public static int computeResponse(int challengeId, int nonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(DETERRENT_KEY, "HmacSHA256"));
            byte[] digest = mac.doFinal(
                    (challengeId + ":" + nonce).getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.wrap(digest).getInt(0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("QuataZo: failed to compute challenge response", e);
        }
    }
}
