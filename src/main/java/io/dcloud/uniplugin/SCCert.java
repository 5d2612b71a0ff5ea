/*
 * Parses a Base64-encoded DER X.509 certificate once, in the constructor, and caches its version,
 * hex serial number, validity dates, distinguished names, signature algorithm and public key in
 * fields that the getters return. If parsing throws CertificateException, every field except the
 * stored Base64 text stays null. getPublicKey and the static publicKey strip the
 * SubjectPublicKeyInfo wrapper to give a raw 64-byte point, which fits a 256-bit elliptic-curve
 * key.
 */
package io.dcloud.uniplugin;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class SCCert {

    private PublicKey mPublickey;
    private String CertStr;// Base64的x509证书
    private String mVersion;// 证书版本
    private String mSerialNumber;// 证书序列号
    private String mSignAlg;// 证书签名算法
    private String mIssuerDN;// 证书颁发者
    private String mSubjectDN;// 证书拥有者
    private String mBeforeDate;// 证书起始日期
    private String mAfterDate;// 证书到期日期
    private String mPublicKeyAlg;

    public SCCert(String cert) {
        CertStr = cert;
        // Android's Base64 decoder throws IllegalArgumentException on malformed input, and the
        // catch below does not cover that.
        byte[] buffer = Base64.decode(CertStr, Base64.DEFAULT);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                buffer);
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(
                            byteArrayInputStream);
            try {
                byteArrayInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy/MM/dd");
            mVersion = String.valueOf(certificate.getVersion());
            // The serial is written as lowercase hex without leading zeros, so a serial of 255
            // becomes "ff".
            mSerialNumber = certificate.getSerialNumber().toString(16);
            // Dates are formatted in the device's default time zone, so an instant near midnight
            // can show a different day elsewhere.
            mBeforeDate = simpleDateFormat.format(certificate.getNotBefore());
            mAfterDate = simpleDateFormat.format(certificate.getNotAfter());
            mSubjectDN = certificate.getSubjectDN().getName();
            mIssuerDN = certificate.getIssuerDN().getName();
            mSignAlg = certificate.getSigAlgName();
            mPublickey = certificate.getPublicKey();

            mPublicKeyAlg = mPublickey.getAlgorithm();

        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    public String getBase64() {
        return CertStr;
    }

    public String getCrlUrl() {
        return null;
    }

    public String getIssuer() {
        return mIssuerDN;
    }

    public String getNotAfter() {
        return mAfterDate;
    }

    public String getNotBefore() {
        return mBeforeDate;
    }

    public String getPublicKeyAlg() {
        return mPublicKeyAlg;
    }

    public byte[] getPublicKey() throws IOException {
        byte[] publicKeyBytes;
        // If the constructor failed to parse the certificate, mPublickey is null and this call
        // throws NullPointerException.
        SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(mPublickey.getEncoded());
        byte[] data = subjectPublicKeyInfo.getPublicKeyData().getEncoded();
        // skip the BIT STRING header and the uncompressed point prefix, keeping X || Y
        byte[] key = new byte[64];
        // The copy expects a 68-byte encoded BIT STRING: tag, length 66, unused-bits byte, 0x04,
        // then 32-byte X and 32-byte Y. A shorter key makes arraycopy throw, and a longer one is
        // cut to its first 64 bytes after the offset.
        System.arraycopy(data, 4, key, 0, 64);
        publicKeyBytes = key;
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        System.arraycopy(publicKeyBytes, 0, x, 0, 32);
        System.arraycopy(publicKeyBytes, 32, y, 0, 32);
        return publicKeyBytes;
    }

    /**
     * Static form of getPublicKey that takes DER SubjectPublicKeyInfo bytes, such as
     * PublicKey.getEncoded(), and returns the same 64-byte X || Y layout.
     */
    public static byte[] publicKey(byte[] encoded) throws Exception{
        SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(encoded);
        byte[] data = subjectPublicKeyInfo.getPublicKeyData().getEncoded();
        // skip the BIT STRING header and the uncompressed point prefix, keeping X || Y
        byte[] publicKeyBytes = new byte[64];
        System.arraycopy(data, 4, publicKeyBytes, 0, 64);

        byte[] x = new byte[32];
        byte[] y = new byte[32];
        System.arraycopy(publicKeyBytes, 0, x, 0, 32);
        System.arraycopy(publicKeyBytes, 32, y, 0, 32);
        return publicKeyBytes;
    }

    public int getPublicKeySize() {
        return 0;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getSignAlg() {
        return mSignAlg;
    }

    public String getSubject() {
        return mSubjectDN;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * Returns the parsed key object itself, for callers that need the full encoding rather than
     * the raw point.
     */
    public PublicKey getmPublickey() {
        return mPublickey;
    }
}
