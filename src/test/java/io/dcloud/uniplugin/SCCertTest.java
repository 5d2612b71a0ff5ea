/*
 * Checks that SCCert parses a Base64 DER certificate into strings for version, serial, validity
 * start, subject, issuer, signature and key algorithms, plus a raw public key. Certificates are
 * built with Bouncy Castle, one with an SM2 key signed with SM3withSM2 and one with RSA, and the
 * getters are compared with what went in. A string that decodes to no certificate leaves the
 * fields null instead of throwing.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SCCertTest {

    /**
     * Signed with kp's own private key although the issuer and subject names differ; the serial is
     * 0x1F2E and the validity runs 365 days from from.
     */
    static String certificate(KeyPair kp, String sigAlg, Date from) throws Exception {
        return Base64.getEncoder().encodeToString(new JcaX509v3CertificateBuilder(new X500Name("CN=Issuer CA"),
                BigInteger.valueOf(0x1F2E), from, new Date(from.getTime() + 86400000L * 365),
                new X500Name("CN=holder"), kp.getPublic())
                .build(new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(kp.getPrivate())).getEncoded());
    }

    @Test
    public void readsSm2Certificate() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "BC");
        gen.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair kp = gen.generateKeyPair();
        // A fixed instant keeps notBefore independent of when the test runs.
        Date from = new Date(1700000000000L);
        String b64 = certificate(kp, "SM3withSM2", from);
        SCCert cert = new SCCert(b64);
        assertEquals("3", cert.getVersion());
        // The serial comes back as lower-case hex without a prefix: 0x1F2E gives 1f2e.
        assertEquals("1f2e", cert.getSerialNumber());
        // getNotBefore is formatted as yyyy/MM/dd; the expected value uses the same pattern and
        // the default time zone.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(from), cert.getNotBefore());
        assertEquals("CN=holder", cert.getSubject());
        assertEquals("CN=Issuer CA", cert.getIssuer());
        // 名称或 OID，视平台的提供者而定
        assertTrue(java.util.Set.of("SM3WITHSM2", "1.2.156.10197.1.501").contains(cert.getSignAlg()));
        assertEquals("EC", cert.getPublicKeyAlg());
        assertEquals(b64, cert.getBase64());
        byte[] point = ((ECPublicKey) kp.getPublic()).getQ().getEncoded(false);
        // getPublicKey is the 64-byte X and Y, that is, the uncompressed point minus its leading
        // 0x04.
        assertArrayEquals(java.util.Arrays.copyOfRange(point, 1, 65), cert.getPublicKey());
    }

    @Test
    public void readsRsaCertificateAndLeavesFieldsNullForNonCertificate() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        SCCert rsa = new SCCert(certificate(gen.generateKeyPair(), "SHA256withRSA", new Date()));
        assertEquals("RSA", rsa.getPublicKeyAlg());
        // Upper-cased because the provider may spell the algorithm name in either case.
        assertEquals("SHA256WITHRSA", rsa.getSignAlg().toUpperCase());
        assertEquals("CN=holder", rsa.getSubject());

        // Not a certificate: parsing fails and the getters answer null.
        SCCert none = new SCCert("AAECAwQF");
        assertNull(none.getVersion());
        assertNull(none.getSubject());
        assertNull(none.getPublicKeyAlg());
    }
}
