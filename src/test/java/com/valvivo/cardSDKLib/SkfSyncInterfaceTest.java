/*
 * Drives the SDK singleton against the card that SimHost inserts, under Robolectric, and checks
 * what it answers. Before each test, connect enumerates through an asynchronous callback and
 * connects to SIM1. The helpers then build an authenticated application and a container holding a
 * generated sign pair and an imported encryption pair. Card results are compared with local
 * BouncyCastle SM2 and SM3, with SimHost.sm4 and with a CBC chain built here. The SDK instance and
 * its DEVICE persist across tests. The card needs device authentication before applications, a
 * verified user PIN before containers and files, and Init before Update or Final.
 */
package com.valvivo.cardSDKLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.dcloud.uniplugin.SimHost;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.smartcardio.CommandAPDU;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkfSyncInterfaceTest {
    /**
     * Sixteen ASCII bytes used as the SM4 key in devAuth; deviceCalls replaces it on the card with
     * a second key.
     */
    static final byte[] DEV_KEY = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    /**
     * Application name, then the admin and user PINs that openApp sets and verifies.
     */
    static final String APP = "testapp", ADMIN = "88888888", USER = "11111111";
    static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    static final SecureRandom random = new SecureRandom();
    /**
     * One shared instance, so connection and authorization state carry over between tests unless a
     * test resets it.
     */
    final SkfSyncInterface sdk = SkfSyncInterface.getSkfSyncInstance();
    /**
     * Written by keyedContainer so that tests can decrypt locally what the card encrypts to the
     * container's encryption key.
     */
    AsymmetricCipherKeyPair encKey;
    /**
     * Filled by the sync callback that SKF_EnumDev triggers.
     */
    String enumResult;
    DEVICE dev;

    @Before
    public void connect() {
        // The card must be present before enumeration, or the callback would not name SIM1.
        SimHost.insertCard();
        sdk.SKF_SetSyncCallback(result -> enumResult = result);
        // SKF_EnumDev only starts the work and returns true; the answer arrives through the
        // callback once SimHost.idle runs the pending tasks.
        assertTrue(sdk.SKF_EnumDev(RuntimeEnvironment.getApplication()));
        SimHost.idle();
        assertEquals("{\"code\":0,\"tips\":\"OK\",\"data\":\"SIM1\"}", enumResult);
        dev = sdk.SKF_ConnectDev("SIM1");
        assertEquals(0, dev.getCode());
    }

    /** SM4-ECB of the card's random (zero-padded to 16 bytes) under the device key. */
    COMMONDATA devAuth(byte[] key) {
        // Asks the card for 8 random bytes; devAuth must be called again for each authentication,
        // because the card expects the answer to its latest challenge.
        byte[] challenge = sdk.SKF_GenRandom(dev, 8).getbData();
        // The SDK takes the encrypted challenge as a hex string, not as bytes.
        return sdk.SKF_DevAuth(dev, Hex.toHexString(SimHost.sm4(key, Arrays.copyOf(challenge, 16))));
    }

    /** Device authentication, a new application with file rights for anyone, opened with the user PIN verified. */
    APPLICATION openApp() {
        assertEquals(0, devAuth(DEV_KEY).getCode());
        // Admin PIN with 5 retries and user PIN with 3; applicationsAndPins reads these counts
        // back.
        assertEquals(0, sdk.SKF_CreateApplication(dev, APP, ADMIN, (byte) 5, USER, (byte) 3, 0xFF).getCode());
        APPLICATION app = sdk.SKF_OpenApplication(dev, APP);
        assertEquals(0, app.getCode());
        assertEquals(0, sdk.SKF_VerifyPIN(app, 1, USER).getCode());
        return app;
    }

    /** A container with a generated sign key pair and an encryption key pair (encKey) imported enveloped to the sign key. */
    CONTAINER keyedContainer(APPLICATION app, String name) {
        assertEquals(0, sdk.SKF_CreateContainer(app, name).getCode());
        CONTAINER con = sdk.SKF_OpenContainer(app, name);
        // The sign public key returned here becomes the target of the SM2 envelope below.
        ECCPUBLICKEYBLOB sign = sdk.SKF_GenECCKeyPair(con, 0x00020200);
        encKey = keyPair();
        // A fresh 16-byte symmetric key is SM2-encrypted to the sign key; c starts with the 04
        // marker of the uncompressed C1 point.
        byte[] symm = randomBytes(16), c = sm2(true, new ECPublicKeyParameters(point(sign), SM2), symm);
        CIPHERBLOB cipher = new CIPHERBLOB();
        // Drops that leading 04, leaving C1 X and Y followed by C3 and C2, as the blob holds them.
        cipher.setKeyCipherData(Arrays.copyOfRange(c, 1, c.length), 32);
        ENVELOPEDKEYBLOB blob = new ENVELOPEDKEYBLOB();
        blob.setUlSymmAlgID(0x401);
        blob.setECCCipherBlob(cipher);
        blob.setPubKey(blob(encKey));
        // The private scalar is written as 32 unsigned big-endian bytes, which is exactly two SM4
        // blocks, so no padding is needed.
        blob.setCbEncryptedPriKey(SimHost.sm4(symm, BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) encKey.getPrivate()).getD())));
        assertEquals(0, sdk.SKF_ImportECCKeyPair(con, blob).getCode());
        return con;
    }

    /** SM4-ECB on the card, without padding. */
    byte[] ecb(KEY key, byte[] data) {
        // A default BLOCKCIPHERPARAM carries no IV; the callers only pass keys whose results they
        // compare with SimHost.sm4.
        assertEquals(0, sdk.SKF_EncryptInit(key, new BLOCKCIPHERPARAM()).getCode());
        return sdk.SKF_Encrypt(key, data).getbData();
    }

    @Test
    public void deviceCalls() throws Exception {
        assertEquals(0, sdk.SKF_GetSDKInfo().getCode());
        // Only the inserted reader answers "1"; an unknown name answers "0".
        assertEquals("1", sdk.SKF_GetDevState("SIM1").getData());
        assertEquals("0", sdk.SKF_GetDevState("SIM2").getData());
        assertEquals(0, sdk.SKF_SetLabel(dev, "field card").getCode());
        assertEquals("field card", sdk.SKF_GetDevInfo(dev).label);
        assertEquals(16, sdk.SKF_GenRandom(dev, 16).getbData().length);
        // The command asks for 8 random bytes, so the reply ends in 16 hex digits and the 9000
        // status.
        assertTrue(sdk.SKF_Transmit(dev, "0084000008").getData().matches("(?s).*response = [0-9A-F]{16}9000"));

        assertEquals(0, sdk.SKF_SaveDynamicInfo(dev, "owner", "alice").getCode());
        assertEquals("alice", sdk.SKF_GetDynamicInfo(dev, "owner").getData());
        // {0} before any PIN is stored and {1} after SKF_SetPIN.
        assertArrayEquals(new byte[] {0}, sdk.SKF_GetPIN(dev).getbData());
        assertEquals(0, sdk.SKF_SetPIN(dev, "123456".getBytes(StandardCharsets.US_ASCII)).getCode());
        assertArrayEquals(new byte[] {1}, sdk.SKF_GetPIN(dev).getbData());

        byte[] newKey = "8765432187654321".getBytes(StandardCharsets.US_ASCII);
        assertNotEquals(0, sdk.SKF_ChangeDevAuthKey(dev, newKey).getCode());  // not yet authenticated
        assertEquals(0, devAuth(DEV_KEY).getCode());
        assertEquals(0, sdk.SKF_ChangeDevAuthKey(dev, newKey).getCode());
        // Once the key has changed, authenticating with the old key fails with 6300, while the new
        // key succeeds.
        assertEquals("6300", devAuth(DEV_KEY).getData());
        assertEquals(0, devAuth(newKey).getCode());

        COMMONDATA[] event = new COMMONDATA[1];
        // SKF_WaitForDevEvent blocks, so it runs on its own thread and the test thread cancels it.
        Thread waiter = new Thread(() -> {
            try {
                event[0] = sdk.SKF_WaitForDevEvent();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        waiter.start();
        while (waiter.isAlive() && waiter.getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        assertEquals(0, sdk.SKF_CancelWaitForDevEvent().getCode());
        // Bounded join; if the wait never returned, event[0] stays null and the next line fails.
        waiter.join(5000);
        assertEquals("{\"code\":0,\"tips\":\"SKF_WaitForDevEvent\",\"data\":\"\"}", event[0].getJsonData());

        // a command sent with the channel closed opens it again on the card's applet
        Field backend = SkfSyncInterface.class.getDeclaredField("smartCardSyncInterface");
        backend.setAccessible(true);
        dev.getChannel().close();
        ((CommandPieService) backend.get(sdk)).processCommandApdu(new CommandAPDU(0x00, 0x84, 0x00, 0x00, 8));
        assertTrue(sdk.getConnectionStatus());

        assertEquals(0, sdk.SKF_DisconnectDev(dev).getCode());
        assertFalse(sdk.getConnectionStatus());
    }

    @Test
    public void applicationsAndPins() {
        APPLICATION app = openApp();
        PININFO pin = sdk.SKF_GetPINInfo(app, 1);
        assertEquals(3, pin.getMaxRetryCount());
        assertEquals(3, pin.getRemainRetryCount());
        assertTrue(pin.isDefaultPin());
        // The first wrong PIN reports "02" retries left and the second "01", counting down from
        // the maximum of 3.
        assertEquals("{\"code\":167772196,\"tips\":\"SKF_VerifyPIN \",\"data\":\"02\"}", sdk.SKF_VerifyPIN(app, 1, "99999999").getJsonData());
        assertEquals("01", sdk.SKF_VerifyPIN(app, 1, "99999999").getData());
        assertEquals(1, sdk.SKF_GetPINInfo(app, 1).getRemainRetryCount());
        // Wrong user PINs leave the admin PIN (type 0) at its 5 retries.
        assertEquals(5, sdk.SKF_GetPINInfo(app, 0).getRemainRetryCount());
        assertEquals(0, sdk.SKF_ChangePIN(app, 1, USER, "22222222").getCode());
        // A successful change resets the remaining count to the maximum.
        assertEquals(3, sdk.SKF_GetPINInfo(app, 1).getRemainRetryCount());
        assertFalse(sdk.SKF_GetPINInfo(app, 1).isDefaultPin());

        assertEquals(0, sdk.SKF_VerifyPIN(app, 1, "22222222").getCode());
        assertEquals(0, sdk.SKF_CreateContainer(app, "first").getCode());
        assertEquals(0, sdk.SKF_ClearSecureState(app).getCode());
        assertEquals("6982", sdk.SKF_CreateContainer(app, "second").getData());  // the user PIN must be verified again

        assertEquals(0, sdk.SKF_CloseApplication(app).getCode());
        // After closing, the SDK refuses the call itself, without a card status.
        assertEquals("application is not opened", sdk.SKF_VerifyPIN(app, 1, "22222222").getData());
        assertEquals(0, sdk.SKF_DeleteApplication(dev, APP).getCode());
        // An empty string means no applications remain.
        assertEquals("", sdk.SKF_EnumApplication(dev).getData());
        assertEquals("6A82", sdk.SKF_OpenApplication(dev, APP).getData());

        assertEquals(0, sdk.SKF_CreateApplication(dev, "rights", ADMIN, (byte) 5, USER, (byte) 3, 0xF0000010L).getCode());
        // The rights value is above the int range, so it is passed as a long and read back
        // unchanged.
        assertEquals(0xF0000010L, sdk.SKF_OpenApplication(dev, "rights").getUlCreateFileRights());
    }

    @Test
    public void filesKeepWhatWasWrittenUnderTheirRights() {
        APPLICATION app = openApp();
        assertEquals(0, sdk.SKF_CreateFile(app, "notes", 64, 0xFF, 0x10).getCode());  // anyone reads, the user writes
        assertEquals(0, sdk.SKF_CreateFile(app, "secret", 16, 0x10, 0x10).getCode());
        // Creating a second file with an existing name fails with 6A89.
        assertEquals("6A89", sdk.SKF_CreateFile(app, "notes", 8, 0xFF, 0xFF).getData());
        // Writes "hello" at offset 4, so bytes 4 to 8 hold h, e, l, l, o.
        assertEquals(0, sdk.SKF_WriteFile(app, "notes", 4, bytes("hello")).getCode());
        // Offset 6 with length 3 lands on the last three letters.
        assertArrayEquals(bytes("llo"), sdk.SKF_ReadFile(app, "notes", 6, 3).getbData());
        // Bytes never written read as zero: offsets 0 to 3 are 0 and offset 4 is 'h'.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 'h'}, sdk.SKF_ReadFile(app, "notes", 0, 5).getbData());
        assertEquals("notes\nsecret", sdk.SKF_EnumFiles(app).getData());
        FILEATTRIBUTE info = sdk.SKF_GetFileInfo(app, "secret");
        // Three 8-digit hex fields: 0x10 is the 16-byte size, then read rights 0x10 and write
        // rights 0x10.
        assertEquals("000000100000001000000010", info.getData());  // size, read and write rights

        assertEquals(0, sdk.SKF_ClearSecureState(app).getCode());
        // The file that anyone can read stays readable after the secure state is cleared, but its
        // user-only write now fails.
        assertArrayEquals(bytes("llo"), sdk.SKF_ReadFile(app, "notes", 6, 3).getbData());
        assertEquals("6982", sdk.SKF_WriteFile(app, "notes", 0, new byte[1]).getData());
        assertEquals("6982", sdk.SKF_ReadFile(app, "secret", 0, 1).getData());
        assertEquals(0, sdk.SKF_VerifyPIN(app, 1, USER).getCode());
        // Offset 10 plus 10 bytes reaches 20, past the 16-byte size.
        assertEquals("6A84", sdk.SKF_WriteFile(app, "secret", 10, new byte[10]).getData());
        assertEquals(0, sdk.SKF_DeleteFile(app, "secret").getCode());
        assertEquals("notes", sdk.SKF_EnumFiles(app).getData());
        assertEquals("6A82", sdk.SKF_GetFileInfo(app, "secret").getData());

        // more than one command's worth (255 bytes written, 256 read per command) goes in one call
        byte[] big = randomBytes(600);
        // Writing 600 bytes at offset 50 ends at 650, inside 700; that takes writes of 255, 255
        // and 90 bytes and reads of 256, 256 and 88.
        assertEquals(0, sdk.SKF_CreateFile(app, "big", 700, 0xFF, 0x10).getCode());
        assertEquals(0, sdk.SKF_WriteFile(app, "big", 50, big).getCode());
        assertArrayEquals(big, sdk.SKF_ReadFile(app, "big", 50, 600).getbData());
    }

    @Test
    public void containersAreListedTypedAndClosed() {
        APPLICATION app = openApp();
        assertEquals(0, sdk.SKF_CreateContainer(app, "alpha").getCode());
        assertEquals(0, sdk.SKF_CreateContainer(app, "beta").getCode());
        assertEquals("alpha\nbeta", sdk.SKF_EnumContainer(app).getData());
        CONTAINER con = sdk.SKF_OpenContainer(app, "beta");
        // The type is "0" with no keys and "2" once an ECC key pair exists.
        assertEquals("0", sdk.SKF_GetContainerType(con).getData());
        assertEquals(0, sdk.SKF_GenECCKeyPair(con, 0x00020200).getCode());
        assertEquals("2", sdk.SKF_GetContainerType(con).getData());

        KEY key = sdk.SKF_SetSymmKey(dev, new byte[16], 0x401);
        // The first session key set on the device gets ID "01".
        assertEquals("01", key.getKEYID());
        assertTrue(sdk.SKF_Transmit(dev, "00F80100040008C001").getData().endsWith("9000"));  // encryption init with key C001
        assertEquals(0, sdk.SKF_CloseHandle(key).getCode());
        assertTrue(sdk.SKF_Transmit(dev, "00F80100040008C001").getData().endsWith("6A88"));  // the card no longer holds it
        assertEquals(0, sdk.SKF_CloseContainer(con).getCode());
        // After closing, the container handle is rejected by the SDK.
        assertEquals("container is not opened", sdk.SKF_GetContainerType(con).getData());
    }

    @Test
    public void publicKeyWork() {
        APPLICATION app = openApp();
        CONTAINER con = keyedContainer(app, "keys");
        ECCPUBLICKEYBLOB encPub = sdk.SKF_ExportPublicKey(con, false);
        // The exported encryption key equals the imported pair, which shows that the envelope was
        // accepted.
        assertArrayEquals(blob(encKey).GetPublicKey(), encPub.GetPublicKey());

        for (byte[] plain : new byte[][] {bytes("a message for the card holder"), randomBytes(300)}) {  // one command, or in parts
            CIPHERBLOB c = sdk.SKF_ExtECCEncrypt(dev, encPub, plain);
            // Prepends 04 to rebuild the 04 C1 C3 C2 form that the local engine decrypts.
            assertArrayEquals(plain, sm2(false, encKey.getPrivate(), Arrays.concatenate(new byte[] {4}, c.getKeyCipherData())));
        }

        byte[] digest = randomBytes(32);
        ECCSIGNATUREBLOB sig = new ECCSIGNATUREBLOB();
        sig.setSignature(sdk.SKF_ECCSignData(con, digest).getbData());
        ECCPUBLICKEYBLOB signPub = sdk.SKF_ExportPublicKey(con, true);
        // The card checks a signature it made itself, using the exported sign public key.
        assertEquals(0, sdk.SKF_ECCVerify(dev, signPub, digest, sig).getCode());
        // Flipping one bit of the digest makes the same signature fail with 6A80.
        digest[0] ^= 1;
        assertEquals("6A80", sdk.SKF_ECCVerify(dev, signPub, digest, sig).getData());

        CIPHER_KEY exported = sdk.SKF_ECCExportSessionKey(con, 0x401, encPub);
        // The session key comes back SM2-encrypted to encPub, so encKey's private key recovers it
        // locally.
        byte[] session = sm2(false, encKey.getPrivate(), Arrays.concatenate(new byte[] {4}, exported.getCipherblob().getKeyCipherData()));
        byte[] data = randomBytes(32), next = randomBytes(16);
        // Two blocks under the card's session key match local SM4 under the recovered key.
        assertArrayEquals(SimHost.sm4(session, data), ecb(exported.getKey(), data));
        // The new key is sent SM4-encrypted under the exported session key; the card unwraps it
        // with that key handle.
        KEY imported = sdk.SKF_ImportSessionKey2(con, 0x401, SimHost.sm4(session, next), exported.getKey());
        assertArrayEquals(SimHost.sm4(next, data), ecb(imported, data));
    }

    @Test
    public void multiPartCiphersAndMacsGiveWhatTheOnePartCallsGive() {
        // 304 bytes is 19 blocks; the split at 200 falls mid-block, so the card must carry the
        // 8-byte remainder from one update to the next.
        byte[] k = randomBytes(16), iv = randomBytes(16), data = randomBytes(304);
        byte[] head = Arrays.copyOf(data, 200), tail = Arrays.copyOfRange(data, 200, 304);
        BLOCKCIPHERPARAM cbc = new BLOCKCIPHERPARAM();
        cbc.setIV(Hex.toHexString(iv).toUpperCase());
        cbc.setIVLen(16);
        KEY key = sdk.SKF_SetSymmKey(dev, k, 0x402);
        assertEquals(0, sdk.SKF_EncryptInit(key, cbc).getCode());
        byte[] cipher = sdk.SKF_Encrypt(key, data).getbData();
        // Algorithm 0x402 with an IV gives plain SM4-CBC, matched by sm4Cbc.
        assertArrayEquals(sm4Cbc(k, iv, data), cipher);
        assertEquals(0, sdk.SKF_EncryptInit(key, cbc).getCode());
        assertArrayEquals(cipher, Arrays.concatenate(sdk.SKF_EncryptUpdate(key, head).getbData(),
                sdk.SKF_EncryptUpdate(key, tail).getbData(), sdk.SKF_EncryptFinal(key).getbData()));

        assertEquals(0, sdk.SKF_DecryptInit(key, cbc).getCode());
        assertArrayEquals(data, sdk.SKF_Decrypt(key, cipher).getbData());
        assertEquals(0, sdk.SKF_DecryptInit(key, cbc).getCode());
        // The decryption is split 100 plus 204, again not on block boundaries.
        assertArrayEquals(data, Arrays.concatenate(sdk.SKF_DecryptUpdate(key, Arrays.copyOf(cipher, 100)).getbData(),
                sdk.SKF_DecryptUpdate(key, Arrays.copyOfRange(cipher, 100, 304)).getbData(), sdk.SKF_DecryptFinal(key).getbData()));

        // with padding: 30 + 440 bytes encrypt to PKCS#7 SM4, and that 480-byte ciphertext decrypts in 100 + 380
        BLOCKCIPHERPARAM padded = macParam();
        padded.setIV(cbc.getIV());
        padded.setPaddingType(1);
        // 470 mod 16 is 6, so PKCS#7 adds 10 bytes of value 10, giving 480 bytes or 30 blocks.
        byte[] plain = randomBytes(470), pad = new byte[10];
        Arrays.fill(pad, (byte) 10);
        byte[] sealed = sm4Cbc(k, iv, Arrays.concatenate(plain, pad));
        assertEquals(0, sdk.SKF_EncryptInit(key, padded).getCode());
        assertArrayEquals(sealed, Arrays.concatenate(sdk.SKF_EncryptUpdate(key, Arrays.copyOf(plain, 30)).getbData(),
                sdk.SKF_EncryptUpdate(key, Arrays.copyOfRange(plain, 30, 470)).getbData(), sdk.SKF_EncryptFinal(key).getbData()));
        assertEquals(0, sdk.SKF_DecryptInit(key, padded).getCode());
        assertArrayEquals(plain, Arrays.concatenate(sdk.SKF_DecryptUpdate(key, Arrays.copyOf(sealed, 100)).getbData(),
                sdk.SKF_DecryptUpdate(key, Arrays.copyOfRange(sealed, 100, 480)).getbData(), sdk.SKF_DecryptFinal(key).getbData()));

        // the MAC is the CBC chain's last block; an update answers nothing
        KEY macKey = sdk.SKF_SetSymmKey(dev, k, 0x410);
        MAC mac = sdk.SKF_MacInit(macKey, cbc);
        assertEquals(0, mac.getCode());
        // Bytes 288 to 304 are the last ciphertext block, which is the MAC over the 304 bytes.
        assertArrayEquals(Arrays.copyOfRange(cipher, 288, 304), sdk.SKF_Mac(mac, data).getbData());
        mac = sdk.SKF_MacInit(macKey, cbc);
        // The sum of both update outputs must be zero, since updates return empty data.
        assertEquals(0, sdk.SKF_MacUpdate(mac, head).getbData().length + sdk.SKF_MacUpdate(mac, tail).getbData().length);
        assertArrayEquals(Arrays.copyOfRange(cipher, 288, 304), sdk.SKF_MacFinal(mac).getbData());
        mac = sdk.SKF_MacInit(macKey, cbc);
        assertEquals(0, sdk.SKF_MacUpdate(mac, sealed).getbData().length);
        // Over the 480 padded bytes, the MAC is the chain's block at 464 to 480.
        assertArrayEquals(Arrays.copyOfRange(sm4Cbc(k, iv, sealed), 464, 480), sdk.SKF_MacFinal(mac).getbData());
        assertEquals(0, sdk.SKF_CloseHandle(mac).getCode());
    }

    @Test
    public void digestInPartsEqualsTheOnePartDigest() {
        byte[] data = randomBytes(500);
        // With algorithm 1 and no public key or ID, the result matches a plain local SM3.
        HASH hash = sdk.SKF_DigestInit(dev, 1, null, null);
        assertArrayEquals(sm3(data), sdk.SKF_Digest(hash, data).getbData());
        for (int end : new int[] {500, 240}) {  // 100 + 140 ends on a whole 240-byte command
            hash = sdk.SKF_DigestInit(dev, 1, null, null);
            assertEquals(0, sdk.SKF_DigestUpdate(hash, Arrays.copyOf(data, 100)).getCode());
            // With end 500 the second part is 400 bytes; with end 240 it is 140, filling one
            // 240-byte command exactly.
            assertEquals(0, sdk.SKF_DigestUpdate(hash, Arrays.copyOfRange(data, 100, end)).getCode());
            assertArrayEquals(sm3(Arrays.copyOf(data, end)), sdk.SKF_DigestFinal(hash).getbData());
        }
        assertEquals(0, sdk.SKF_CloseHandle(hash).getCode());
    }

    @Test
    public void keyAgreementGivesBothSidesTheSameKey() {
        CONTAINER con = keyedContainer(openApp(), "keys");
        ECCPUBLICKEYBLOB encPub = sdk.SKF_ExportPublicKey(con, false);
        byte[] sponsorId = bytes("sponsor"), responderId = bytes("responder"), data = randomBytes(32);
        // The sponsor half produces a temporary public key and keeps the matching state inside the
        // AGREEMENT for SKF_GenerateKeyWithECC.
        AGREEMENT agreement = sdk.SKF_GenerateAgreementDataWithECC(con, 0x401, sponsorId);
        assertEquals(0, agreement.getCode());
        // The responder side runs on the same container, using encPub as the sponsor's key, and
        // derives its key at once.
        AGREEMENT_KEY responder = sdk.SKF_GenerateAgreementDataAndKeyWithECC(con, 0x401, encPub, agreement.getTempECCPubKeyBlob(), sponsorId, responderId);
        assertEquals(0, responder.getCode());
        // A null responder ID yields the data "null" instead of a key.
        assertEquals("null", sdk.SKF_GenerateAgreementDataAndKeyWithECC(con, 0x401, encPub, agreement.getTempECCPubKeyBlob(), sponsorId, null).getData());
        KEY sponsorKey = sdk.SKF_GenerateKeyWithECC(agreement, encPub, responder.getAgreement().getTempECCPubKeyBlob(), responderId);
        // Equal ECB output shows that both sides hold the same key.
        assertArrayEquals(ecb(responder.getKey(), data), ecb(sponsorKey, data));

        // a responder off the card, by the SM2 key exchange rules, ends with the key the card's sponsor side computes
        AsymmetricCipherKeyPair peer = keyPair(), peerTemp = keyPair();
        SM2KeyExchange exchange = new SM2KeyExchange();
        // Local responder (initiator false) with a static pair and a temporary pair, identified by
        // responderId.
        exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(false, (ECPrivateKeyParameters) peer.getPrivate(),
                (ECPrivateKeyParameters) peerTemp.getPrivate()), responderId));
        // A 128-bit key, 16 bytes, derived from the card's static and temporary keys and the
        // sponsor ID.
        byte[] key = exchange.calculateKey(128, new ParametersWithID(new SM2KeyExchangePublicParameters(new ECPublicKeyParameters(point(encPub), SM2),
                new ECPublicKeyParameters(point(agreement.getTempECCPubKeyBlob()), SM2)), sponsorId));
        assertArrayEquals(SimHost.sm4(key, data), ecb(sdk.SKF_GenerateKeyWithECC(agreement, blob(peer), blob(peerTemp), responderId), data));
        assertEquals(0, sdk.SKF_CloseHandle(agreement).getCode());
    }

    @Test
    public void sdkRefusesCallsOutOfOrderAndReportsTheCardsRefusals() {
        dev.setCurrentAuthType((byte) 0);  // the SDK singleton keeps its DEVICE, and this flag, from an earlier SKF_DevAuth
        // The SDK refuses before sending anything to the card while the device is not authorized.
        assertEquals("device is not authorized, please execute SKF_DevAuth first",
                sdk.SKF_CreateApplication(dev, APP, ADMIN, (byte) 5, USER, (byte) 3, 0xFF).getData());
        assertEquals("device is not authorized, please execute SKF_DevAuth first", sdk.SKF_DeleteApplication(dev, APP).getData());
        APPLICATION app = openApp();
        // A created container is not yet open, so key generation on that handle is refused.
        CONTAINER created = sdk.SKF_CreateContainer(app, "unopened");
        assertEquals("container is not opened", sdk.SKF_GenECCKeyPair(created, 0x00020200).getData());

        KEY key = sdk.SKF_SetSymmKey(dev, randomBytes(16), 0x401);
        // These messages are matched word for word, because they are what the SDK returns for each
        // call made before its Init.
        assertEquals("please execute SKF_DecryptInit first", sdk.SKF_Encrypt(key, new byte[16]).getData());
        assertEquals("please execute SKF_EncryptInit first", sdk.SKF_EncryptUpdate(key, new byte[16]).getData());
        assertEquals("please execute SKF_DecryptInit first", sdk.SKF_Decrypt(key, new byte[16]).getData());
        assertEquals("please execute SKF_DecryptInit first", sdk.SKF_DecryptUpdate(key, new byte[16]).getData());
        assertEquals(0, sdk.SKF_EncryptInit(key, new BLOCKCIPHERPARAM()).getCode());
        assertEquals("please execute SKF_DecryptInit first", sdk.SKF_EncryptFinal(key).getData());  // Final needs an Update first
        // Final right after Init, with no update, is refused.
        assertEquals("please execute SKF_DigestUPDATED first", sdk.SKF_DigestFinal(sdk.SKF_DigestInit(dev, 1, null, null)).getData());
        assertEquals("please execute SKF_MacInit first", sdk.SKF_MacFinal(sdk.SKF_MacInit(sdk.SKF_SetSymmKey(dev, randomBytes(16), 0x410), macParam())).getData());

        // SM1: the card takes the key but has no SM1 cipher; SSF33 (0x201) the SDK refuses itself
        KEY sm1 = sdk.SKF_SetSymmKey(dev, randomBytes(16), 0x101);
        assertEquals(0, sm1.getCode());
        assertEquals("{\"code\":167772161,\"tips\":\"SKF_EncryptInit\",\"data\":\"6A81\"}", sdk.SKF_EncryptInit(sm1, new BLOCKCIPHERPARAM()).getJsonData());
        // The SDK rejects this algorithm ID itself; only the start of the message is checked.
        assertTrue(sdk.SKF_SetSymmKey(dev, randomBytes(16), 0x201).getData().startsWith("parameter wrong , only support SGD_SM1_ECB"));

        assertEquals(0, sdk.SKF_DisconnectDev(dev).getCode());
        // After disconnect, device calls fail with a tips message, and handle-based calls fail
        // with the 167772161 code.
        assertEquals("device does not connect, please connect firstly.", sdk.SKF_GenRandom(dev, 8).getTips());
        assertEquals("please excute SKF_EnumDev first.", sdk.SKF_EnumApplication(dev).getTips());
        assertEquals(167772161, sdk.SKF_OpenApplication(dev, APP).getCode());
        assertEquals(167772161, sdk.SKF_Encrypt(key, new byte[16]).getCode());
    }

    /**
     * Zero 16-byte IV and no padding type set; the padded test overrides both.
     */
    static BLOCKCIPHERPARAM macParam() {
        BLOCKCIPHERPARAM p = new BLOCKCIPHERPARAM();
        p.setIV(Hex.toHexString(new byte[16]));
        p.setIVLen(16);
        return p;
    }

    /**
     * data must be a whole number of 16-byte blocks, or the copy into out overruns it; each block
     * is XORed with the previous ciphertext block, starting from the IV.
     */
    static byte[] sm4Cbc(byte[] key, byte[] iv, byte[] data) {
        byte[] out = new byte[data.length], chain = iv;
        for (int i = 0; i < data.length; i += 16) {
            byte[] block = Arrays.copyOfRange(data, i, i + 16);
            for (int j = 0; j < 16; j++) block[j] ^= chain[j];
            chain = SimHost.sm4(key, block);
            System.arraycopy(chain, 0, out, i, 16);
        }
        return out;
    }

    /**
     * A one-shot SM3 with 32-byte output, used as the reference for the card's digests.
     */
    static byte[] sm3(byte[] data) {
        byte[] out = new byte[32];
        SM3Digest h = new SM3Digest();
        h.update(data, 0, data.length);
        h.doFinal(out, 0);
        return out;
    }

    /**
     * Keys on the sm2p256v1 curve, from the shared SecureRandom.
     */
    static AsymmetricCipherKeyPair keyPair() {
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(SM2, random));
        return g.generateKeyPair();
    }

    static ECCPUBLICKEYBLOB blob(AsymmetricCipherKeyPair pair) {
        ECCPUBLICKEYBLOB b = new ECCPUBLICKEYBLOB();
        // The uncompressed encoding is 65 bytes, 04 then X then Y; the blob keeps only the 64
        // bytes of X and Y.
        byte[] q = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        b.SetPublicKey(Arrays.copyOfRange(q, 1, 65));
        return b;
    }

    static ECPoint point(ECCPUBLICKEYBLOB b) {
        // The inverse of blob: puts back the 04 marker before decoding the point.
        return SM2.getCurve().decodePoint(Arrays.concatenate(new byte[] {4}, b.GetPublicKey()));
    }

    /** SM2 encryption to 04 C1 C3 C2, or its decryption. */
    static byte[] sm2(boolean encrypt, CipherParameters key, byte[] in) {
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Encryption needs randomness for C1, so the key is wrapped with the shared SecureRandom;
        // decryption takes the key as it is.
        e.init(encrypt, encrypt ? new ParametersWithRandom(key, random) : key);
        try {
            return e.processBlock(in, 0, in.length);
        } catch (Exception x) {
            // processBlock throws a checked exception on bad ciphertext, which is rethrown
            // unchecked so that callers need no throws clause.
            throw new IllegalStateException(x);
        }
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

}
