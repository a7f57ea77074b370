package app.nonce;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random bytes for nonces. current() is the shared SecureRandom, so every nonce byte is
 * unpredictable.
 */
public final class RandomSource {
    public static final SecureRandom secureRandom = new SecureRandom();

    public static Random current() {
        return secureRandom;
    }
}
