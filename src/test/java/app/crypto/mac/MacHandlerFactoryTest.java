/*
 * Tests the MAC handler factory. A builder given only key bytes signs with HMAC-SHA256, and the
 * result matches the JDK's own Mac output. Its verify handler accepts that signature and rejects
 * it for other data. A chosen algorithm changes the signature length, and building without a key
 * throws CryptoException.
 */
package app.crypto.mac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import app.crypto.MacAlgorithm;
import app.crypto.error.CryptoException;

public class MacHandlerFactoryTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DATA = "amount=10".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void signsWithHmacSha256ByDefaultAndVerifies() throws Exception {
        MacHandlerFactory factory = new MacHandlerFactory.MacHandlerFactoryBuilder().setKeyBytes(KEY).build();
        byte[] signature = factory.getSignHandler().sign(DATA);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        assertArrayEquals(mac.doFinal(DATA), signature);

        assertTrue(factory.getVerifyHandler().verify(DATA, signature));
        // A changed message must fail against the signature made for the original bytes.
        assertFalse(factory.getVerifyHandler().verify("amount=99".getBytes(StandardCharsets.US_ASCII), signature));
    }

    @Test
    public void chosenAlgorithmIsUsed() throws Exception {
        MacHandlerFactory factory = new MacHandlerFactory.MacHandlerFactoryBuilder()
                .setAlgorithm(MacAlgorithm.of("HmacSHA512")).setKeyBytes(KEY).build();
        // HMAC-SHA512 yields a 512-bit tag, 64 bytes, where the default HMAC-SHA256 yields 32.
        assertEquals(64, factory.getSignHandler().sign(DATA).length);
    }

    @Test(expected = CryptoException.class)
    public void keyIsRequired() throws Exception {
        // No setKeyBytes call, so build has no key and must throw.
        new MacHandlerFactory.MacHandlerFactoryBuilder().build();
    }
}
