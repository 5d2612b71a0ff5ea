// Stand-in for a device: the SIM card's secure element with its SKF applet (reader "SIM1", AID 746D7373696D),
// plugged into the host's OMAPI service. Under Robolectric it is a ShadowSecureElementService.MockApplet that the
// host example and the tests hand to ShadowSecureElementService.addMockApplet before the first SKF_EnumDev.
// It answers the APDUs that cardSDKLib.CommandPieService builds, in the formats that code reads, with real
// SM2 / SM3 / SM4 (BouncyCastle). Status 9000 on success; a wrong PIN gives 6A0n (n tries left, 6A00 blocks it)
// and a blocked PIN 6A88, as the SDK reads them; other errors the usual ISO statuses.
// Its state lives in this object: applications with their PINs and retry counts, files with their read and write
// rights, containers, key files, certificates, session keys, the device key, label, PIN and named values, and the
// card's own ICCID (read back through SKF_Transmit).
// Key files: A0nn public, A1nn private key of the current application, nn = 2k+1 for the sign key and 2k+2 for
// the encryption key of the container with ID 0x44*k (the SDK derives these numbers from the container ID);
// B0nn / B1nn the card's temporary keys (an external public key, the key agreement's temporary key pairs).
// Session keys C001..C008 work in SM4 ECB or CBC; SM1 and any other algorithm are answered 6A81.
// The card functions are dispatched in run() and skf(), one case per command, so more commands slot in there.
package simstub;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.shadows.ShadowSecureElementService;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SimCardApplet extends ShadowSecureElementService.MockApplet {
    /** The card's own ICCID; the card keeps it nibble-swapped, as the SIM's ICCID file does. */
    public static final String ICCID = "89860100000000012345";

    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
    static final byte[] VERIFY_MASK = Hex.decode("746D63567873696D");
    static final byte[] CHANGE_MASK = Hex.decode("5678746D6373696D");
    static final byte[] UNBLOCK_MASK = Hex.decode("746D6373696D5678");

    /** A status word other than 9000 ends the command. */
    static final class Sw extends RuntimeException {
        final int sw;

        Sw(int sw) {
            super(null, null, false, false);
            this.sw = sw;
        }
    }

    static final class Pin {
        byte[] value;
        final byte[] initial;
        final int max;
        int left;

        Pin(byte[] value, int max) {
            this.value = initial = value;
            this.max = left = max;
        }

        void check(byte[] given) {
            if (left == 0) throw new Sw(0x6A88);
            if (Arrays.areEqual(value, given)) {
                left = max;
                return;
            }
            throw new Sw(0x6A00 | --left);
        }
    }

    static final class File {
        final byte[] data;
        final long read, write;

        File(int size, long read, long write) {
            data = new byte[size];
            this.read = read;
            this.write = write;
        }
    }

    static final class App {
        final String name;
        final int id;
        final long rights;
        final Pin[] pins = new Pin[2];              // 0 admin, 1 user
        final boolean[] verified = new boolean[2];
        final String[] containers = new String[7];  // index k: container ID 0x44*k (key file numbers stay one digit)
        final Map<Integer, Object> keys = new HashMap<>();   // A0nn: ECPoint, A1nn: BigInteger
        final Map<Integer, byte[]> certs = new HashMap<>();  // container ID << 8 | kind (00 sign, 02 encryption)
        final Map<String, File> files = new LinkedHashMap<>();

        App(String name, int id, long rights) {
            this.name = name;
            this.id = id;
            this.rights = rights;
        }
    }

    final SecureRandom random = new SecureRandom();
    final List<App> apps = new ArrayList<>();
    final Map<String, byte[]> dynamicInfo = new HashMap<>();
    final Map<Integer, Object> tempKeys = new HashMap<>();  // B0xx public, B1xx private: external and agreement keys
    final byte[][] sessionKeys = new byte[9][];  // C001..C008: key type byte, then the key
    byte[] authKey = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    byte[] challenge, pendingZ, pendingPlain, devicePin;
    String label = "SIM SKF";
    boolean devAuthed;
    int nextAppId = 1;
    App current;
    SM3Digest hash;
    BlockCipher cipher;

    public SimCardApplet() {
        super("SIM1", Hex.decode("746D7373696D"));
        setSelectResponse(new byte[] {(byte) 0x90, 0x00});
        dynamicInfo.put("ICCID", iccidFile());
    }

    @Override
    public byte[] processRequestApdu(byte[] apdu) {
        try {
            byte[] out = run(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, body(apdu), apdu);
            return Arrays.concatenate(out, new byte[] {(byte) 0x90, 0x00});
        } catch (Sw e) {
            return new byte[] {(byte) (e.sw >> 8), (byte) e.sw};
        } catch (Exception e) {
            return new byte[] {0x6F, 0x00};
        }
    }

    byte[] run(int ins, int p1, int p2, byte[] d, byte[] apdu) throws Exception {
        switch (ins) {
            case 0x84: // GET CHALLENGE
                int le = apdu.length == 5 ? apdu[4] & 0xFF : 8;
                challenge = new byte[le == 0 ? 256 : le];
                random.nextBytes(challenge);
                return challenge;
            case 0x82:
                return skf(p1 << 8 | p2, d);
            case 0xCA: // device info: label(32) free space/256(4) serial(13) reserved(4); P2 01 sets the label(32)
                if (p1 != 5 || p2 > 1) break;
                if (p2 == 1) {
                    label = text(d, 0, 32);
                    return new byte[0];
                }
                return ByteBuffer.allocate(53).put(label.getBytes(StandardCharsets.US_ASCII))
                        .position(32).putInt(0x100).put(iccidFile()).array();
            case 0xC8: { // generate an SM2 key pair: 01 07 pubFID privFID 01 00
                int pub = u16(d, 2), priv = u16(d, 4);
                Map<Integer, Object> files = keyFiles(priv, true);
                BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, DOMAIN.getN().subtract(BigInteger.TWO), random);
                files.put(priv, k);
                files.put(pub, DOMAIN.getG().multiply(k).normalize());
                return new byte[0];
            }
            case 0xCE: { // export a public key: FID -> X||Y, nothing when the file holds no key
                Object q = keyFiles(u16(d, 0), false).get(u16(d, 0));
                return q == null ? new byte[0] : xy((ECPoint) q);
            }
            case 0xCC:
                return importKey(d);
            case 0xE1: // close a session key: C0 kid
                sessionKeys[sessionSlot(d[1])] = null;
                return new byte[0];
            case 0xFA: // SM2 on digests and data given; an encryption in parts: P1 01 (01 07 B0xx len(2)), 02 more plaintext, 03 the last
                if (p1 == 1) {
                    pendingPlain = Arrays.concatenate(new byte[] {0}, Arrays.copyOfRange(d, 1, 6));
                    return new byte[0];
                }
                if (p1 > 1) {
                    if (pendingPlain == null) throw new Sw(0x6985);
                    pendingPlain = Arrays.concatenate(pendingPlain, d);
                    if (p1 == 2) return new byte[0];
                    d = pendingPlain;
                    pendingPlain = null;
                }
                if (d[0] == 0) { // 00 07 B0xx len(2) plaintext -> C1(X||Y) C3 C2
                    byte[] c = sm2(true, new ECPublicKeyParameters(publicKey(u16(d, 2)), DOMAIN), Arrays.copyOfRange(d, 6, 6 + u16(d, 4)));
                    return Arrays.copyOfRange(c, 1, c.length);
                }
                if (d[0] == 3) { // 03 09 B0xx 0040 r||s 0020 digest: 9000 when the signature verifies
                    if (!verify(publicKey(u16(d, 2)), Arrays.copyOfRange(d, 6, 70), Arrays.copyOfRange(d, 72, 72 + u16(d, 70)))) throw new Sw(0x6A80);
                    return new byte[0];
                }
                if (d[0] != 2) throw new Sw(0x6A81);  // 02 09 A1nn 0020 digest: SM2 signature r||s of the digest as given
                return sign(privateKey(u16(d, 2)), Arrays.copyOfRange(d, 6, 6 + u16(d, 4)));
            case 0xF1: // Z of public key X||Y, ID length, ID; the next digest starts with it
                return pendingZ = z(Arrays.copyOfRange(d, 65, 65 + (d[64] & 0xFF)), Arrays.copyOf(d, 64));
            case 0xF4: { // SM2 key agreement: 00 07 keyType(04 SM1, 05 SM4, 06 XOR) A0nn A1nn B0xx B1xx, then with 2-byte lengths
                // the sponsor's ID, the peer's key X||Y, the peer's temporary key, the responder's ID; role (00 responder, 01 sponsor) C0 kid
                byte[][] f = new byte[4][];
                int off = 11;
                for (int i = 0; i < 4; off += 2 + f[i++].length) f[i] = Arrays.copyOfRange(d, off + 2, off + 2 + u16(d, off));
                boolean sponsor = d[off] == 1;
                SM2KeyExchange x = new SM2KeyExchange();
                x.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(sponsor, new ECPrivateKeyParameters(privateKey(u16(d, 5)), DOMAIN),
                        new ECPrivateKeyParameters(privateKey(u16(d, 9)), DOMAIN)), f[sponsor ? 0 : 3]));
                byte[] key = x.calculateKey(128, new ParametersWithID(new SM2KeyExchangePublicParameters(new ECPublicKeyParameters(point(f[1], 0), DOMAIN),
                        new ECPublicKeyParameters(point(f[2], 0), DOMAIN)), f[sponsor ? 3 : 0]));
                sessionKeys[sessionSlot(d[off + 2])] = Arrays.concatenate(new byte[] {(byte) (d[2] == 5 ? 3 : d[2] == 4 ? 2 : 9)}, key);
                return new byte[] {(byte) 0xC0, d[off + 2]};
            }
            case 0xFC: // SM3: 01 start, 02 more data, 03 last data -> digest
                if (p1 == 1) {
                    hash = new SM3Digest();
                    if (pendingZ != null) hash.update(pendingZ, 0, pendingZ.length);
                    pendingZ = null;
                    return new byte[0];
                }
                if (hash == null) throw new Sw(0x6985);
                hash.update(d, 0, d.length);
                if (p1 == 2) return new byte[0];
                byte[] out = new byte[32];
                hash.doFinal(out, 0);
                hash = null;
                return out;
            case 0xF8: // block cipher: 01 init (00 encrypt | 01 decrypt, mode, C0 key[, 0010 IV]), 02 more data, 03 last data
                if (p1 == 1) {
                    byte[] key = sessionKey(d[3]);
                    boolean cbc = d[1] == 0x07 || d[1] == 0x09;  // 06 / 07: SM1 ECB / CBC, 08 / 09: SM4 ECB / CBC (and CBC-MAC)
                    if (!cbc && d[1] != 0x06 && d[1] != 0x08) throw new Sw(0x6A81);
                    KeyParameter k = new KeyParameter(key, 1, key.length - 1);
                    cipher = blockCipher(key[0], d[0] == 0, k.getKey());
                    if (cbc) {
                        cipher = CBCBlockCipher.newInstance(cipher);
                        cipher.init(d[0] == 0, new ParametersWithIV(k, d, 6, 16));
                    }
                    return new byte[0];
                }
                if (cipher == null) throw new Sw(0x6985);
                byte[] res = blocks(cipher, d);
                if (p1 == 3) cipher = null;
                return res;
        }
        throw new Sw(0x6D00);
    }

    /** INS 82: P1 00 device, applications and PINs; P1 01 containers and certificates. */
    byte[] skf(int cmd, byte[] d) {
        App a;
        switch (cmd) {
            case 0x0002: { // device authentication: SM4-ECB of the challenge (zero-padded) under the device key
                byte[] expected = challenge == null ? null : blocks(blockCipher(3, true, authKey), Arrays.copyOf(challenge, 16));
                challenge = null;
                devAuthed = Arrays.areEqual(expected, d);
                if (!devAuthed) throw new Sw(0x6300);
                return new byte[0];
            }
            case 0x0003: // change the device key, after device authentication
                if (!devAuthed) throw new Sw(0x6982);
                if (d.length != 16) throw new Sw(0x6700);
                authKey = d;
                return new byte[0];
            case 0x0004: { // create: 1234896B43E9 name(16) admin(8) retry(2) user(8) retry(2) rights(4); PINs XOR the first 8 bytes
                if (!devAuthed) throw new Sw(0x6982);
                String name = text(d, 6, 16);
                for (App x : apps) if (x.name.equals(name)) throw new Sw(0x6A89);
                a = new App(name, nextAppId++, u32(d, 42));
                byte[] mask = Arrays.copyOf(d, 8);
                a.pins[0] = new Pin(xor(d, 22, mask), d[31]);
                a.pins[1] = new Pin(xor(d, 32, mask), d[41]);
                apps.add(a);
                return be16(a.id);
            }
            case 0x0005: { // names, each ended by a zero byte
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (App x : apps) out.writeBytes((x.name + "\0").getBytes(StandardCharsets.US_ASCII));
                return out.toByteArray();
            }
            case 0x0006: // delete: 12344F55F2A0 name(16), after device authentication
                if (!devAuthed) throw new Sw(0x6982);
                for (App x : apps) {
                    if (x.name.equals(text(d, 6, 16))) {
                        apps.remove(x);
                        if (current == x) current = null;
                        return new byte[0];
                    }
                }
                throw new Sw(0x6A82);
            case 0x0007: // open: name(16) -> ID(2) rights(4)
                for (App x : apps) {
                    if (x.name.equals(text(d, 0, 16))) {
                        current = x;
                        return Arrays.concatenate(be16(x.id), ByteBuffer.allocate(4).putInt((int) x.rights).array());
                    }
                }
                throw new Sw(0x6A82);
            case 0x0008: // change PIN: 5678 appID type old(8) new(8)
                a = app(d, 2);
                a.pins[d[4]].check(xor(d, 5, CHANGE_MASK));
                a.pins[d[4]].value = xor(d, 13, CHANGE_MASK);
                return new byte[0];
            case 0x0009: { // PIN info: appID type -> max tries, tries left, 01 while the PIN is the one set at creation
                Pin p = app(d, 0).pins[d[2]];
                return new byte[] {(byte) p.max, (byte) p.left, (byte) (Arrays.areEqual(p.value, p.initial) ? 1 : 0)};
            }
            case 0x000A: // verify PIN: 5678 appID type pin(8)
                a = app(d, 2);
                a.verified[d[4]] = false;
                a.pins[d[4]].check(xor(d, 5, VERIFY_MASK));
                a.verified[d[4]] = true;
                current = a;
                return new byte[0];
            case 0x000B: { // unblock the user PIN: 5678 appID admin(8) newUser(8)
                a = app(d, 2);
                a.pins[0].check(xor(d, 4, UNBLOCK_MASK));
                Pin user = a.pins[1];
                user.value = xor(d, 12, UNBLOCK_MASK);
                user.left = user.max;
                return new byte[0];
            }
            case 0x000E: // set the device PIN
                devicePin = d;
                return new byte[0];
            case 0x000F: // whether a device PIN is set: 01 or 00
                return new byte[] {(byte) (devicePin == null ? 0 : 1)};
            case 0x001E: { // save dynamic info: nameLen name valueLen value
                int n = d[0] & 0xFF;
                dynamicInfo.put(new String(d, 1, n, StandardCharsets.US_ASCII), Arrays.copyOfRange(d, n + 2, n + 2 + (d[n + 1] & 0xFF)));
                return new byte[0];
            }
            case 0x000C: // clear the security state: 1234 appID
                a = app(d, 2);
                a.verified[0] = a.verified[1] = false;
                return new byte[0];
            case 0x001F: { // dynamic info by name
                byte[] v = dynamicInfo.get(new String(d, StandardCharsets.US_ASCII));
                if (v == null) throw new Sw(0x6A82);
                return v;
            }
            case 0x0101: { // create file: 1234 appID 4F55F2A0 name(32) size(4) read rights(4) write rights(4)
                a = app(d, 2);
                allowed(a, a.rights);
                String name = text(d, 8, 32);
                if (a.files.containsKey(name)) throw new Sw(0x6A89);
                a.files.put(name, new File((int) u32(d, 40), u32(d, 44), u32(d, 48)));
                return new byte[0];
            }
            case 0x0102: // delete file: 1234 appID 4F55F2A0 name(32), with the write rights
                a = app(d, 2);
                allowed(a, file(a, d, 8).write);
                a.files.remove(text(d, 8, 32));
                return new byte[0];
            case 0x0103: { // file names, each ended by a zero byte
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (String name : app(d, 2).files.keySet()) out.writeBytes((name + "\0").getBytes(StandardCharsets.US_ASCII));
                return out.toByteArray();
            }
            case 0x0104: { // file info: appID name(32) -> size(4) read rights(4) write rights(4)
                File f = file(app(d, 0), d, 2);
                return ByteBuffer.allocate(12).putInt(f.data.length).putInt((int) f.read).putInt((int) f.write).array();
            }
            case 0x0105: { // read: 1234 appID 4F55F2A0 name(32) offset(4) length(4)
                a = app(d, 2);
                File f = file(a, d, 8);
                allowed(a, f.read);
                int off = (int) u32(d, 40), len = (int) u32(d, 44);
                if (off + len > f.data.length) throw new Sw(0x6B00);
                return Arrays.copyOfRange(f.data, off, off + len);
            }
            case 0x0106: { // write: 1234 appID 4F55F2A0 name(32) offset(4) data
                a = app(d, 2);
                File f = file(a, d, 8);
                allowed(a, f.write);
                int off = (int) u32(d, 40);
                if (off + d.length - 44 > f.data.length) throw new Sw(0x6A84);
                System.arraycopy(d, 44, f.data, off, d.length - 44);
                return new byte[0];
            }
            case 0x0111: { // create container: 1234 appID 06475C9A name(64) -> container ID
                a = user(app(d, 2));
                String name = text(d, 8, 64);
                if (container(a, name) >= 0) throw new Sw(0x6A89);
                int k = container(a, null);
                if (k < 0) throw new Sw(0x6A84);
                a.containers[k] = name;
                return be16(0x44 * k);
            }
            case 0x0112: { // delete container: 1234 appID 4F55F2A0 name(64), with its keys and certificates
                a = user(app(d, 2));
                int k = container(a, text(d, 8, 64));
                if (k < 0) throw new Sw(0x6A82);
                a.containers[k] = null;
                for (int f : new int[] {0xA000, 0xA100}) {
                    a.keys.remove(f + 2 * k + 1);
                    a.keys.remove(f + 2 * k + 2);
                }
                a.certs.keySet().removeIf(c -> c >> 8 == 0x44 * k);
                return new byte[0];
            }
            case 0x0113: { // container names, each ended by a zero byte
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (String name : app(d, 2).containers) if (name != null) out.writeBytes((name + "\0").getBytes(StandardCharsets.US_ASCII));
                return out.toByteArray();
            }
            case 0x0114: { // open container: 1234 appID name(64) -> ID(2) type(1: 0 empty, 2 ECC)
                a = app(d, 2);
                int k = container(a, text(d, 4, 64));
                if (k < 0) throw new Sw(0x6A82);
                current = a;
                return Arrays.concatenate(be16(0x44 * k), new byte[] {(byte) (a.keys.containsKey(0xA001 + 2 * k) ? 2 : 0)});
            }
            case 0x0115: { // container type: containerID -> 0 empty, 2 ECC
                a = current();
                int k = (certId(a, Arrays.copyOf(d, 3)) >> 8) / 0x44;
                return new byte[] {(byte) (a.keys.containsKey(0xA001 + 2 * k) ? 2 : 0)};
            }
            case 0x0116: { // import certificate part: containerID kind total(2) offset(2) data
                a = user(current());
                int id = certId(a, d), total = u16(d, 3), off = u16(d, 5);
                byte[] cert = off == 0 ? new byte[total] : a.certs.get(id);
                if (cert == null || cert.length != total) throw new Sw(0x6A80);
                System.arraycopy(d, 7, cert, off, d.length - 7);
                a.certs.put(id, cert);
                return new byte[0];
            }
            case 0x0117: { // export certificate part: containerID kind offset(2) -> total(2) data
                a = current();
                byte[] cert = a.certs.get(certId(a, d));
                if (cert == null) throw new Sw(0x6A82);
                int off = u16(d, 3);
                return Arrays.concatenate(be16(cert.length), Arrays.copyOfRange(cert, off, Math.min(cert.length, off + 240)));
            }
        }
        throw new Sw(0x6A86);
    }

    /** INS CC: 00 set a session key; 20 import one SM2-wrapped; 22 import an enveloped encryption key pair. */
    byte[] importKey(byte[] d) throws Exception {
        switch (d[0]) {
            case 0x00: // 00 type C0 kid 0010 key(16); 00 type C0 kid 0040 X||Y: a new key, SM2-encrypted to that public key, then C0 kid
                if (u16(d, 4) == 0x40) {
                    byte[] key = new byte[16];
                    random.nextBytes(key);
                    sessionKeys[sessionSlot(d[3])] = Arrays.concatenate(new byte[] {d[1]}, key);
                    return Arrays.concatenate(Arrays.copyOfRange(sm2(true, new ECPublicKeyParameters(point(d, 6), DOMAIN), key), 1, 113), new byte[] {(byte) 0xC0, d[3]});
                }
                if (u16(d, 4) != 16) throw new Sw(0x6A80);
                sessionKeys[d[3]] = Arrays.concatenate(new byte[] {d[1]}, Arrays.copyOfRange(d, 6, 22));
                return new byte[] {(byte) 0xC0, d[3]};
            case 0x01: // 01 07 B0xx 0040 X||Y: an external public key
                keyFiles(u16(d, 2), true).put(u16(d, 2), point(d, 6));
                return new byte[0];
            case 0x20: // 20 type C0 kid A1nn 00 len SM2 cipher (C1 C3 C2) under that private key
                if ((d[4] & 0xFF) == 0xC0) { // 20 type C0 kid C0 wrapKid wrapType 00 len: the key ECB-decrypted with session key wrapKid
                    byte[] wrap = sessionKey(d[5]);
                    sessionKeys[sessionSlot(d[3])] = Arrays.concatenate(new byte[] {d[1]},
                            blocks(blockCipher(wrap[0], false, Arrays.copyOfRange(wrap, 1, wrap.length)), Arrays.copyOfRange(d, 9, 9 + (d[8] & 0xFF))));
                    return new byte[] {(byte) 0xC0, d[3]};
                }
                if ((d[4] & 0xFF) != 0xA1) throw new Sw(0x6A81);
                byte[] key = sm2Decrypt(privateKey(u16(d, 4)), Arrays.copyOfRange(d, 8, 8 + (d[7] & 0xFF)));
                sessionKeys[d[3]] = Arrays.concatenate(new byte[] {d[1]}, key);
                return new byte[] {(byte) 0xC0, d[3]};
            case 0x22: { // 22 type A1(enc) A1(sign) 00 len cipher-of-symmetric-key 0020 private-key-cipher
                int enc = u16(d, 2), len = d[7] & 0xFF;
                byte[] symm = sm2Decrypt(privateKey(u16(d, 4)), Arrays.copyOfRange(d, 8, 8 + len));
                byte[] priv = blocks(blockCipher(d[1], false, symm), Arrays.copyOfRange(d, 10 + len, 10 + len + u16(d, 8 + len)));
                BigInteger k = new BigInteger(1, priv);
                Map<Integer, Object> files = keyFiles(enc, true);
                files.put(enc, k);
                files.put(enc - 0x100, DOMAIN.getG().multiply(k).normalize());
                return new byte[0];
            }
        }
        throw new Sw(0x6A81);
    }

    App current() {
        if (current == null) throw new Sw(0x6985);
        return current;
    }

    static App user(App a) {
        if (!a.verified[1]) throw new Sw(0x6982);
        return a;
    }

    /** File rights: FF anyone, 01 with the admin PIN, 10 with the user PIN verified. */
    static void allowed(App a, long rights) {
        if (rights != 0xFF && !((rights & 0x01) != 0 && a.verified[0]) && !((rights & 0x10) != 0 && a.verified[1])) throw new Sw(0x6982);
    }

    static File file(App a, byte[] d, int off) {
        File f = a.files.get(text(d, off, 32));
        if (f == null) throw new Sw(0x6A82);
        return f;
    }

    App app(byte[] d, int off) {
        for (App a : apps) if (a.id == u16(d, off)) return a;
        throw new Sw(0x6A82);
    }

    /** Index of the named container, or of the first free place for a null name; -1 when none. */
    static int container(App a, String name) {
        for (int k = 0; k < a.containers.length; k++) if (Objects.equals(a.containers[k], name)) return k;
        return -1;
    }

    static int certId(App a, byte[] d) {
        int id = u16(d, 0);
        if (id % 0x44 != 0 || id / 0x44 >= a.containers.length || a.containers[id / 0x44] == null) throw new Sw(0x6A82);
        return id << 8 | d[2];
    }

    /** The key files of the current application, for an A0nn / A1nn ID whose container exists; the card's own for B0nn / B1nn. */
    Map<Integer, Object> keyFiles(int fid, boolean secret) {
        if (fid >> 9 == 0x58) return tempKeys;
        if (fid >> 9 != 0x50) throw new Sw(0x6A82);
        App a = secret ? user(current()) : current();
        int k = ((fid & 0xFF) - 1) / 2;
        if (k >= a.containers.length || a.containers[k] == null) throw new Sw(0x6A82);
        return a.keys;
    }

    BigInteger privateKey(int fid) {
        Object k = keyFiles(fid, true).get(fid);
        if (!(k instanceof BigInteger)) throw new Sw(0x6A88);
        return (BigInteger) k;
    }

    static int sessionSlot(byte kid) {
        if (kid < 1 || kid > 8) throw new Sw(0x6A88);
        return kid;
    }

    ECPoint publicKey(int fid) {
        Object q = keyFiles(fid, false).get(fid);
        if (!(q instanceof ECPoint)) throw new Sw(0x6A88);
        return (ECPoint) q;
    }

    byte[] sessionKey(byte kid) {
        byte[] k = sessionKeys[sessionSlot(kid)];
        if (k == null) throw new Sw(0x6A88);
        return k;
    }

    byte[] sign(BigInteger d, byte[] digest) {
        BigInteger n = DOMAIN.getN(), e = new BigInteger(1, digest);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger r = e.add(DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) continue;
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
        }
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
    static byte[] z(byte[] id, byte[] xy) {
        SM3Digest h = new SM3Digest();
        h.update((byte) (id.length * 8 >> 8));
        h.update((byte) (id.length * 8));
        h.update(id, 0, id.length);
        ECPoint g = DOMAIN.getG();
        for (BigInteger v : new BigInteger[] {SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
                g.getAffineXCoord().toBigInteger(), g.getAffineYCoord().toBigInteger()}) {
            h.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
        }
        h.update(xy, 0, 64);
        byte[] out = new byte[32];
        h.doFinal(out, 0);
        return out;
    }

    /** SM2 decryption of C1(X||Y) C3 C2. */
    byte[] sm2Decrypt(BigInteger d, byte[] c1c3c2) {
        return sm2(false, new ECPrivateKeyParameters(d, DOMAIN), Arrays.concatenate(new byte[] {4}, c1c3c2));
    }

    /** SM2 encryption (to 04 C1 C3 C2) or decryption (of it). */
    byte[] sm2(boolean encrypt, CipherParameters key, byte[] in) {
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(encrypt, encrypt ? new ParametersWithRandom(key, random) : key);
        try {
            return e.processBlock(in, 0, in.length);
        } catch (InvalidCipherTextException x) {
            throw new IllegalArgumentException(x);
        }
    }

    /** SM2 verification of r||s over the digest as given. */
    static boolean verify(ECPoint q, byte[] rs, byte[] digest) {
        BigInteger n = DOMAIN.getN(), r = new BigInteger(1, Arrays.copyOf(rs, 32)), s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) return false;
        ECPoint p = DOMAIN.getG().multiply(s).add(q.multiply(t)).normalize();
        return new BigInteger(1, digest).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /** The cipher for a key type: 03 SM4; the card has no other. */
    static BlockCipher blockCipher(int keyType, boolean encrypt, byte[] key) {
        if (keyType != 3) throw new Sw(0x6A81);
        SM4Engine e = new SM4Engine();
        e.init(encrypt, new KeyParameter(key));
        return e;
    }

    static byte[] blocks(BlockCipher c, byte[] in) {
        if (in.length % 16 != 0) throw new Sw(0x6700);
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i += 16) c.processBlock(in, i, out, i);
        return out;
    }

    static byte[] iccidFile() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ICCID.length(); i += 2) s.append(ICCID.charAt(i + 1)).append(ICCID.charAt(i));
        return Hex.decode(s.toString());
    }

    /** The point X||Y at off. */
    static ECPoint point(byte[] d, int off) {
        return SM2.getCurve().decodePoint(Arrays.concatenate(new byte[] {4}, Arrays.copyOfRange(d, off, off + 64)));
    }

    static byte[] xy(ECPoint q) {
        return Arrays.copyOfRange(q.getEncoded(false), 1, 65);
    }

    static byte[] xor(byte[] d, int off, byte[] mask) {
        byte[] out = Arrays.copyOfRange(d, off, off + mask.length);
        for (int i = 0; i < out.length; i++) out[i] ^= mask[i];
        return out;
    }

    static String text(byte[] d, int off, int len) {
        int end = off;
        while (end < off + len && d[end] != 0) end++;
        return new String(d, off, end - off, StandardCharsets.US_ASCII);
    }

    static int u16(byte[] d, int off) {
        return (d[off] & 0xFF) << 8 | d[off + 1] & 0xFF;
    }

    static long u32(byte[] d, int off) {
        return (long) u16(d, off) << 16 | u16(d, off + 2);
    }

    static byte[] be16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    /** Command data of a short or extended APDU (none for a header with or without Le). */
    static byte[] body(byte[] apdu) {
        if (apdu.length <= 5) return new byte[0];
        if (apdu[4] != 0) return Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        return Arrays.copyOfRange(apdu, 7, 7 + u16(apdu, 5));
    }
}
