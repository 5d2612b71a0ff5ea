/*
 * Exercises SkfTFCard's user PIN handling, SM2 key generation and signing, and certificate
 * storage. Each test method gets a new SkfTFCard because JUnit builds the test class afresh.
 * Signatures are checked on the host with SuperSIMTest.verifies under the default signer ID.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under the host's class loader, as AndHKTestTest: the JVM binds native-lib to one class loader only.
@RunWith(RobolectricTestRunner.class)
public class SkfTFCardTest {
    SkfTFCard card = new SkfTFCard();

    @Test
    public void userPinSetChangeAndReset() {
        // After 111111 is set, a change with a wrong old PIN fails, the right one succeeds, and
        // the now stale PIN fails. A reset then replaces the PIN without needing the old one.
        assertEquals(0, card.setUserPin("111111"));
        assertNotEquals(0, card.changeUserPIN("999999", "222222"));
        assertEquals(0, card.changeUserPIN("111111", "222222"));
        assertNotEquals(0, card.changeUserPIN("111111", "333333"));
        assertEquals(0, card.resetUserPIN("444444"));
        assertEquals(0, card.changeUserPIN("444444", "555555"));
    }

    @Test
    public void signatureVerifiesUnderPublicKey() {
        assertEquals(0, card.genSM2KeyPair());
        byte[] pub = card.getPublicKey();
        // The key is 65 bytes, 0x04 then X and Y. The signature is 64 bytes, r then s, the plain
        // form that verifies expects.
        assertEquals(65, pub.length);
        assertEquals(0x04, pub[0]);
        byte[] data = "P10 request info".getBytes(StandardCharsets.UTF_8);
        byte[] sig = card.getSignData(data, 32);
        assertEquals(64, sig.length);

        byte[] defaultId = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        assertTrue(SuperSIMTest.verifies(pub, defaultId, data, sig));
        assertFalse(SuperSIMTest.verifies(pub, defaultId, Arrays.copyOfRange(data, 1, data.length), sig));
    }

    @Test
    public void certInstalledIsReadBackAndDevicePresent() {
        assertEquals(0, card.getDevice());
        assertEquals(0, card.installCert("MIIBcert"));
        assertEquals("MIIBcert", card.getCert());
    }
}
