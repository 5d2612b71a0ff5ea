/*
 * Tests SuperSIM against the card that SimHost inserts into Robolectric's secure element service.
 * It covers detection, PIN change and reset, key generation and signing, certificate storage, SM4
 * encryption, and importing an enveloped encryption key pair. A card is inserted and a new
 * SuperSIM built before every test. detect idles the main looper so the service connects and
 * enumeration runs, after which detectSimDev answers 0; tests that skip detect see each
 * operation's not-detected answer. The helpers at the end build the host side with Bouncy Castle:
 * SM2 keys, C1C3C2 encryption, plain-encoded signature checks and self-signed certificates.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvivo.cardSDKLib.CIPHERBLOB;
import com.valvivo.cardSDKLib.ECCPUBLICKEYBLOB;
import com.valvivo.cardSDKLib.ENVELOPEDKEYBLOB;
import com.valvivo.cardSDKLib.SkfSyncInterface;

import io.dcloud.uniplugin.comutil.SharedPreferenceUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSecureElementService;

import simstub.SimCardApplet;

@RunWith(RobolectricTestRunner.class)
public class SuperSIMTest {
    static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    final SecureRandom random = new SecureRandom();
    final Context context = RuntimeEnvironment.getApplication();
    SuperSIM sim;

    @Before
    public void insertCardAndStart() {
        // The card must be in place before SuperSIM is built, ahead of the first enumeration.
        SimHost.insertCard();
        sim = new SuperSIM(context);
    }

    /**
     * Without the idle the service has not connected, and detectSimDev answers -1, as the second
     * test shows.
     */
    void detect() {
        SimHost.idle();
        assertEquals(0, sim.detectSimDev());
    }

    @Test
    public void enumerationFindsSim1AndIccidIsRead() {
        detect();
        // The device list ends with a space after the one device name.
        assertEquals("SIM1:NANO ", sim.nano.getDevList());
        assertEquals(SuperSIM.SIM_NANO, sim.useSimSocket);
        // ReadICCID returns the whole ICCID, while AndHKTest keeps only its first 19 characters.
        assertEquals(SimCardApplet.ICCID, sim.nano.ReadICCID());
    }

    @Test
    public void beforeDetectionOperationsAnswerMinusOneZeroOrEmpty() {
        // Before detection, getPublicKey answers a single zero byte and getCert and the ciphers
        // answer an empty string. Once a detected card refuses the PIN, they answer null instead.
        assertEquals(-1, sim.detectSimDev());
        assertEquals(-1, sim.genSM2KeyPair());
        assertEquals(-1, sim.changeUserPin("11112222", "22223333"));
        assertEquals(-1, sim.resetUserPin("22223333"));
        assertArrayEquals(new byte[] {0}, sim.getPublicKey());
        assertEquals(-1, sim.installCert("MII", false));
        assertEquals("", sim.getCert(false));
        assertEquals("", sim.encrypt("00", "00"));
        assertEquals("", sim.decrypt("00", "00"));
        assertEquals(-1, sim.deleteContainer());
        assertNull(sim.nano.Config("SIM1"));
    }

    @Test
    public void userPinChangeIsRefusedWithWrongPinAndResetUnblocksIt() {
        detect();
        assertEquals(0, sim.genSM2KeyPair());  // creates the application with the default PIN 11112222
        assertEquals(-1, sim.changeUserPin("99999999", "22223333"));
        assertEquals(0, sim.changeUserPin("11112222", "22223333"));
        assertEquals("22223333", SharedPreferenceUtil.getPIN(context));
        // Each of these attempts is refused and counts against the card's retries.
        for (int i = 0; i < 6; i++) assertEquals(-1, sim.changeUserPin("99999999", "33334444"));
        assertEquals(-1, sim.changeUserPin("22223333", "33334444"));  // six tries: blocked
        // The reset takes no old PIN and lifts the block; the change that follows works with the
        // reset PIN.
        assertEquals(0, sim.resetUserPin("44445555"));
        assertEquals(0, sim.changeUserPin("44445555", "55556666"));
        // genSM2KeyPair verifies with the saved PIN, so success here shows the preferences
        // followed the last change.
        assertEquals(0, sim.genSM2KeyPair());
    }

    @Test
    public void signatureVerifiesUnderTheExportedKeyWithTheDefaultSignerId() {
        detect();
        assertEquals(0, sim.genSM2KeyPair());
        byte[] pub = sim.getPublicKey();
        // The exported key is the 65-byte uncompressed point starting 0x04; the signature is 64
        // bytes, r then s.
        assertEquals(65, pub.length);
        assertEquals(4, pub[0]);
        byte[] data = "certification request info".getBytes(StandardCharsets.UTF_8);
        byte[] sig = sim.getSignData(data, 32);
        assertEquals(64, sig.length);
        // The card hashes in the default signer ID 1234567812345678; a truncated message must fail
        // as well.
        assertTrue(verifies(pub, "1234567812345678".getBytes(StandardCharsets.US_ASCII), data, sig));
        assertFalse(verifies(pub, "11112222".getBytes(StandardCharsets.US_ASCII), data, sig));  // the PIN stays out of the hash
        assertFalse(verifies(pub, "1234567812345678".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(data, 5), sig));
    }

    @Test
    public void operationsAnswerFailureWhenTheSavedPinIsRefusedOrTheCardIsTakenOut() {
        detect();
        assertEquals(0, sim.genSM2KeyPair());
        SharedPreferenceUtil.setPIN(context, "99999999");  // not the card's PIN
        // genSM2KeyPair now fails on the saved PIN, and every operation below answers -1 or null
        // in the same way.
        assertEquals(-1, sim.genSM2KeyPair());
        assertNull(sim.getPublicKey());
        assertNull(sim.getSignData(new byte[] {1}, 32));
        assertEquals(-1, sim.installCert("MII", false));
        assertNull(sim.getCert(false));
        assertEquals(-1, sim.deleteContainer());
        assertNull(sim.encrypt("00112233445566778899001122334455", "2E617EE90980012C6C9EEA8F707D42E3"));
        assertNull(sim.decrypt("00112233445566778899001122334455", "2E617EE90980012C6C9EEA8F707D42E3"));
        assertNull(sim.nano.OpenEnvelop("04" + "00".repeat(112), "00112233445566778899001122334455"));
        assertEquals(-1, sim.nano.importEncKeyPair(new ENVELOPEDKEYBLOB()));

        // Removing the mock applets leaves nothing to answer, so each call fails, the ICCID read
        // included.
        ShadowSecureElementService.reset();  // the card is taken out
        assertEquals(-1, sim.genSM2KeyPair());
        assertEquals(-1, sim.changeUserPin("11112222", "22223333"));
        assertEquals(-1, sim.resetUserPin("22223333"));
        assertNull(sim.getPublicKey());
        assertNull(sim.getSignData(new byte[] {1}, 32));
        assertEquals(-1, sim.installCert("MII", false));
        assertNull(sim.getCert(false));
        assertEquals(-1, sim.deleteContainer());
        assertNull(sim.nano.ReadICCID());
    }

    @Test
    public void certificatesAreKeptPerKindAndDeletedWithTheContainer() throws Exception {
        detect();
        // Two fresh certificates, each with its own key pair, so the two kinds can be told apart.
        String enc = certificate(), sign = certificate();
        // The boolean picks the kind: false for the encryption certificate, true for the signing
        // one.
        assertEquals(0, sim.installCert(enc, false));
        assertEquals(0, sim.installCert(sign, true));
        assertEquals(enc, sim.getCert(false));
        assertEquals(sign, sim.getCert(true));

        // A key pair exists before deletion so the test can show that it goes with the container.
        assertEquals(0, sim.genSM2KeyPair());
        assertEquals(0, sim.deleteContainer());
        assertFalse(SkfSyncInterface.getSkfSyncInstance().getConnectionStatus());  // the device was released
        assertNull(sim.getCert(false));
        assertNull(sim.getSignData(new byte[] {1}, 32));  // the sign key went with the container
    }

    @Test
    public void encryptThenDecryptGivesThePlaintextBack() {
        detect();
        String key = "2E617EE90980012C6C9EEA8F707D42E3";
        // 48 bytes, three SM4 blocks, and digits only, so upper-case hex from the card compares
        // equal without any case change.
        String plain = "112233445566778899001122334455661122334455667788990011223344556611223344556677889900112233445566";
        String enc = sim.encrypt(plain, key);
        // The card's result matches host SM4-ECB under the same key, in upper-case hex.
        assertEquals(Hex.toHexString(SimHost.sm4(Hex.decode(key), Hex.decode(plain))).toUpperCase(), enc);
        assertEquals(plain, sim.decrypt(enc, key));
    }

    @Test
    public void importedEncryptionKeyPairOpensAnEnvelope() {
        detect();
        assertEquals(0, sim.genSM2KeyPair());
        // The card's sign key as a curve point: importEncKeyPair accepts the wrapping key only
        // when it is encrypted to this key.
        ECPoint signKey = SM2.getCurve().decodePoint(sim.getPublicKey());
        AsymmetricCipherKeyPair encKey = keyPair();

        // Wrapping to an unrelated key is refused; wrapping to the card's sign key is accepted.
        assertNotEquals(0, sim.nano.importEncKeyPair(envelopedKey(encKey, ((ECPublicKeyParameters) keyPair().getPublic()).getQ())));
        assertEquals(0, sim.nano.importEncKeyPair(envelopedKey(encKey, signKey)));

        byte[] session = new byte[16], plain = new byte[32];
        random.nextBytes(session);
        random.nextBytes(plain);
        // The session key is SM2-encrypted to the imported encryption key, and the data is
        // SM4-encrypted under that session key; the card answers with the plain data in upper-case
        // hex.
        String envelope = Hex.toHexString(sm2Encrypt(((ECPublicKeyParameters) encKey.getPublic()).getQ(), session));
        assertEquals(Hex.toHexString(plain).toUpperCase(), sim.nano.OpenEnvelop(envelope, Hex.toHexString(SimHost.sm4(session, plain))));
    }

    /** The encryption key pair as a CA sends it: its private key under a fresh SM4 key, that key SM2-encrypted to the card's sign key. */
    ENVELOPEDKEYBLOB envelopedKey(AsymmetricCipherKeyPair encKey, ECPoint to) {
        byte[] symm = new byte[16];
        random.nextBytes(symm);
        // The C1C3C2 ciphertext of the 16-byte key is 0x04, 32-byte X, 32-byte Y, a 32-byte hash
        // and 16 cipher bytes, 113 in all, so the slices below cut it at 1, 33, 65 and 97.
        byte[] c = sm2Encrypt(to, symm);
        CIPHERBLOB cipher = new CIPHERBLOB();
        cipher.setXCoordinate(Arrays.copyOfRange(c, 1, 33));
        cipher.setYCoordinate(Arrays.copyOfRange(c, 33, 65));
        cipher.setHASH(Arrays.copyOfRange(c, 65, 97));
        cipher.setCipher(Arrays.copyOfRange(c, 97, c.length));
        cipher.setCipherLen(16);
        ECCPUBLICKEYBLOB pub = new ECCPUBLICKEYBLOB();
        // The public key goes in as X and Y only, without the 0x04.
        pub.SetPublicKey(Arrays.copyOfRange(((ECPublicKeyParameters) encKey.getPublic()).getQ().getEncoded(false), 1, 65));
        ENVELOPEDKEYBLOB blob = new ENVELOPEDKEYBLOB();
        blob.setVersion(1);
        blob.setUlSymmAlgID(0x401);
        blob.setUlBits(256);
        blob.setECCCipherBlob(cipher);
        blob.setPubKey(pub);
        // The private scalar is written as exactly 32 unsigned big-endian bytes, two SM4 blocks,
        // and encrypted block by block under symm.
        blob.setCbEncryptedPriKey(SimHost.sm4(symm, BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) encKey.getPrivate()).getD())));
        return blob;
    }

    static boolean verifies(byte[] pub, byte[] id, byte[] data, byte[] sig) {
        // Plain encoding takes the signature as 64 bytes, r then s, with no DER wrapper; the ID
        // enters the hash, so a wrong ID fails.
        SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
        verifier.init(false, new ParametersWithID(new ECPublicKeyParameters(SM2.getCurve().decodePoint(pub), SM2), id));
        verifier.update(data, 0, data.length);
        return verifier.verifySignature(sig);
    }

    AsymmetricCipherKeyPair keyPair() {
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(SM2, random));
        return g.generateKeyPair();
    }

    byte[] sm2Encrypt(ECPoint to, byte[] m) {
        // The output is C1C3C2, 97 bytes longer than m; the checked exception is wrapped so
        // callers need no throws clause.
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(true, new ParametersWithRandom(new ECPublicKeyParameters(to, SM2), random));
        try {
            return e.processBlock(m, 0, m.length);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A self-signed SM2 certificate, Base64 DER as the CA returns it. */
    static String certificate() throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", bc);
        g.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair kp = g.generateKeyPair();
        X500Name name = new X500Name("CN=card holder, C=CN");
        Date now = new Date();
        // Each call makes a new SM2 key pair; the serial is the current time in milliseconds, and
        // the certificate is valid for one day from now.
        return Base64.getEncoder().encodeToString(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now,
                new Date(now.getTime() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(bc).build(kp.getPrivate())).getEncoded());
    }
}
