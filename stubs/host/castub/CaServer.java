// Stand-in for the CA server TestModule.signCertRequest posts to ({serverIp}/getSign): a JDK HttpServer on
// 127.0.0.1 that takes {"p10": Base64 DER PKCS#10}, keeps its own SM2 CA key and self-signed certificate,
// issues signCert for the request's subject and SM2 key and EncCert for an SM2 key pair it makes (X.509,
// SM3withSM2, Base64), and returns that pair's private key enveloped to the request's key as EncCertPrivKey:
// a 12-byte header (bytes 8..11: 388, little-endian) and the 388-byte enveloped key blob, all little-endian:
// version 1, SM4-ECB (0x401), 256 bits; the private key SM4-ECB-encrypted under a fresh 16-byte key,
// right-aligned in 64 bytes at 12; the public key blob at 76 (bit length, X, Y right-aligned in 64 bytes);
// the fresh key SM2-encrypted (C1C3C2) to the request's key: C1 X and Y right-aligned in 64 bytes at 208 and
// 272, C3 at 336, C2's length at 368, C2 at 372. A body that is not a request gets HTTP 400. The request's
// signature is not checked.
// Start: main [port] prints the base URL; tests call start(0).
package castub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

public class CaServer {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyPair caKey;
    private final X500Name caName = new X500Name("CN=Test SM2 CA, C=CN");
    private final String caCert; // self-signed, Base64

    private CaServer() throws Exception {
        caKey = sm2KeyPair();
        SubjectPublicKeyInfo caInfo = SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded());
        caCert = issue(caName, caInfo, KeyUsage.keyCertSign);
    }

    /** Starts the server on 127.0.0.1:port (0: any free port) and returns its base URL. */
    public static String start(int port) throws Exception {
        CaServer ca = new CaServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/getSign", ca::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        byte[] reply;
        try {
            JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = sign(Base64.getMimeDecoder().decode(body.getString("p10"))).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = ("not a certificate request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String sign(byte[] p10) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(p10);
        SubjectPublicKeyInfo requestKey = request.getSubjectPublicKeyInfo();
        if (!GMObjectIdentifiers.sm2p256v1.equals(requestKey.getAlgorithm().getParameters())) {
            throw new IllegalArgumentException("not an SM2 key");
        }
        ECDomainParameters domain = new ECDomainParameters(SM2);
        ECPublicKeyParameters userKey = new ECPublicKeyParameters(
                SM2.getCurve().decodePoint(requestKey.getPublicKeyData().getBytes()), domain);

        KeyPair enc = sm2KeyPair();
        JSONObject reply = new JSONObject();
        reply.put("signCert", issue(request.getSubject(), requestKey, KeyUsage.digitalSignature));
        reply.put("EncCert", issue(request.getSubject(),
                SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()), KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));

        byte[] sm4Key = new byte[16];
        RANDOM.nextBytes(sm4Key);
        byte[] priv = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) enc.getPrivate()).getD());
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(sm4Key));
        sm4.processBlock(priv, 0, priv, 0);
        sm4.processBlock(priv, 16, priv, 16);
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(true, new ParametersWithRandom(userKey, RANDOM));
        byte[] c = sm2.processBlock(sm4Key, 0, sm4Key.length); // 04 || X || Y || C3 || C2
        byte[] encPub = ((ECPublicKey) enc.getPublic()).getQ().getEncoded(false);

        ByteBuffer out = ByteBuffer.allocate(12 + 388).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(8, 388);
        ByteBuffer blob = out.position(12).slice().order(ByteOrder.LITTLE_ENDIAN);
        blob.putInt(0, 1).putInt(4, 0x401).putInt(8, 256);
        blob.put(12 + 32, priv);
        blob.putInt(76, 256).put(80 + 32, encPub, 1, 32).put(144 + 32, encPub, 33, 32);
        blob.put(208 + 32, c, 1, 32).put(272 + 32, c, 33, 32).put(336, c, 65, 32);
        blob.putInt(368, c.length - 97).put(372, c, 97, c.length - 97);
        reply.put("EncCertPrivKey", Base64.getEncoder().encodeToString(out.array()));
        return reply.toJSONString();
    }

    private String issue(X500Name subject, SubjectPublicKeyInfo key, int usage) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName, new BigInteger(63, RANDOM).add(BigInteger.ONE),
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), subject, key);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(caKey.getPrivate());
        return Base64.getEncoder().encodeToString(builder.build(signer).getEncoded());
    }

    private static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
        return generator.generateKeyPair();
    }
}
