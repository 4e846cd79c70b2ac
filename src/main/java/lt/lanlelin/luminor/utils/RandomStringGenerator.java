/*
 * Produces random strings over a 36-character alphabet, drawing each character with SecureRandom
 * into a buffer whose length is fixed when the generator is built.
 */
package lt.lanlelin.luminor.utils;

import java.security.SecureRandom;

public class RandomStringGenerator {

    private static final char[] ALPHABET;

    public static final int DEFAULT_LENGTH = 28;

    // Digits followed by lowercase latin letters
    static {

        StringBuilder latinAlphabet = new StringBuilder();

        for (char i = '0'; i <= '9'; i++) {
            latinAlphabet.append(i);
        }

        for (char i = 'a'; i <= 'z'; i++) {
            latinAlphabet.append(i);
        }

        ALPHABET = latinAlphabet.toString().toCharArray();
    }

    private final SecureRandom random;
    private final char[] buffer;

    public RandomStringGenerator() {

        random = new SecureRandom();
        this.buffer = new char[DEFAULT_LENGTH];
    }

    public RandomStringGenerator(int length) {

        random = new SecureRandom();

        // A length below 1 falls back to 28, so 0 or -5 both give 28-character strings.
        if (length < 1) {
            length = DEFAULT_LENGTH;
        }

        this.buffer = new char[length];
    }

    /**
     * Each character is an independent uniform pick; new String copies the buffer, so later calls
     * leave already returned strings unchanged.
     */
    public String nextString() {

        for (int i = 0; i < buffer.length; i++) {

            buffer[i] = ALPHABET[random.nextInt(ALPHABET.length)];
        }

        return new String(buffer);
    }
}
