package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jeremyliao.liveeventbus.utils.AppUtils;
import com.valvivo.cardSDKLib.CIPHERBLOB;
import com.valvivo.cardSDKLib.ECCPUBLICKEYBLOB;
import com.valvivo.cardSDKLib.ENVELOPEDKEYBLOB;
import com.valvivo.cardSDKLib.GPUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.comutil.ConstantUtil;
import io.dcloud.uniplugin.comutil.HttpClientUtil;
import io.dcloud.uniplugin.comutil.SharedPreferenceUtil;
import io.dcloud.uniplugin.comutil.loadDialogUtils;
import io.dcloud.uniplugin.signCertBeans.requestBeans.p10Beans;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.Call;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONException;

public class AndHKTest  {
    SuperSIM ssim;
    public static int REQUEST_CODE = 1000;
    String newCert;
    UniJSCallback newcallback;
    Context context;
    private Dialog mDialog;
    String str;
    String TAG = "TestModule";


    String certCode;
    boolean haveBinded = false;
    public class MyThread implements Runnable {
        @Override
        public void run() {
            try {
               Log.v("2", Thread.currentThread().getName());
                Thread.sleep(1500);
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    private Handler mHandlerL = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadDialogUtils.closeDialog(mDialog);
                    //界面刷新代码块
                    break;

                case 2:
                    loadDialogUtils.closeDialog(mDialog);
                    break;
            }

        }
    };

    private Handler mHandlerLL = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    str=null;
                    //界面刷新代码块
                    ssim.detectSimDev();
                    if (ssim.useSimSocket == SuperSIM.SIM_TF) {
                        str="TF";
                        isHaveCard = true;
                        ConstantUtil.isHave = true;
                    } else if (ssim.useSimSocket == SuperSIM.SIM_NANO) {
                        str="NANO";
                        isHaveCard = true;
                        ConstantUtil.isHave = true;
                        ConstantUtil.iccid = ssim.nano.ReadICCID().substring(0, 19);
                        Log.e("ConstantUtil.iccid+++++++++", ConstantUtil.iccid);
                    }


                    if (isHaveCard) {
                        try {
                            exportCert = ssim.getCert(false);
                        } catch (Exception e) {

                        }
                        if (exportCert == null || exportCert.equals("")) {
                            try {
                                getCert();
                            } catch (Exception e) {
                            }
                        } else {
                            SCCert sccert = new SCCert(exportCert);
                            try {
                                ConstantUtil.Pcert = ByteArrayToHexString(sccert.getPublicKey());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        readIccidFromCard();
                    }
                    Log.v("1", Thread.currentThread().getName());
                    Log.e(TAG, "checkHongKa--111111111" + ConstantUtil.isHave);
                    break;
            }
        }
    };
    String exportCert;
    boolean isHaveCard = false;



    public String jumpToCheck(Context context1) throws InterruptedException {
        context = context1;
        callTongfang(context1);

        ssim = new SuperSIM(AppUtils.getApplicationContext());
        ConstantUtil.setServerIp("http://203.0.113.10:8888");

         new Thread(new MyThread()).start();
        Log.e("ConstantUtil.iccid=========", ConstantUtil.iccid);
        Log.e(TAG, "callback--" + ConstantUtil.isHave);
        return ConstantUtil.iccid;
    }

    public  void checkHongKa(Context context1,   UniJSCallback callback) throws InterruptedException {


                Log.e(TAG, "checkHongKa--" + ConstantUtil.isHave);
                if (callback != null) {
                    Log.v("3", Thread.currentThread().getName());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("isHaveCard", ConstantUtil.isHave);
                    jsonObject.put("iccid", ConstantUtil.iccid);
                    jsonObject.put("isFirst", SharedPreferenceUtil.isFirstUseCard(context1));
                    Log.e(TAG, "checkHongKa--" + ConstantUtil.isHave);
                    Log.e(TAG, "checkHongKa--" + ConstantUtil.iccid);

                   callback.invoke(jsonObject);
                }

    }
    @UniJSMethod(uiThread = true)
    public void OpenEnvelopHK(JSONObject options, UniJSCallback callback) {


        Log.e(TAG, "checkHongKa--" + options);
        String sk = options.getString("sk");
        String da = options.getString("da");
        String result = ssim.nano.OpenEnvelop(sk, da);
        String code = "";
        if (result == null || result.equals("")) {
            code = "100";
            result = "";
        } else {
            code = "200";
        }

        System.out.println(GPUtils.hexStringToAscii(result));
        String plain = GPUtils.hexStringToAscii(result).replaceAll("[\u0000]", "");


        if (callback != null) {
            Log.v("3", Thread.currentThread().getName());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reslt", plain);
            jsonObject.put("code", code);

            callback.invoke(jsonObject);
        }

    }
    @UniJSMethod(uiThread = true)
    public void getHongKaMessage(Context context1,String PIN) throws InterruptedException {


        JSONObject jsonObject = new JSONObject();
        if (!PIN.equals(SharedPreferenceUtil.getPIN(context1))) {
            Toast.makeText(context1, "密码错误", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context1, "密码正确", Toast.LENGTH_SHORT).show();
        }


    }
    public String setPIN(Context context1, String PIN) {

                String code="";

                if ((ssim.resetUserPin(PIN) == 0)) {
                    code="200";
                    Toast.makeText(context1, "重置密码成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context1, "重置密码失败", Toast.LENGTH_SHORT).show();
                    code = "100";
                }
                if (SharedPreferenceUtil.isFirstUseCard(context1)) {
                    ConstantUtil.isFirst = true;
                } else {
                    ConstantUtil.isFirst = false;
                }



       return code;
    }
    public void deleteContainer(Context context) {

        if (ssim.deleteContainer() == 0) {
            if (ssim.genSM2KeyPair() == 0) {
                Toast.makeText(context, "容器删除成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "重新生成密钥对失败", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "容器删除失败", Toast.LENGTH_SHORT).show();
        }

    }


    static String pubkeyinfo = "";

    private void callTongfang(Context context) {
        File file = context.getExternalFilesDir(null);
        if (file != null) {
            Log.i(TAG, "=============appsDir: " + file.toString());
        }
        String packageName = context.getPackageName();
        setPackageName(packageName);
        Log.i(TAG, "appPath: " + packageName);
    }

    private void getCert() {
        try {
            String param = "CN=党员, OU=示例单位, O=示例单位, L=黑龙江, ST=黑龙江省, C=CN";
            this.p10CSR = generateP10CsrFromSuperSIM(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.p10CSR != null) {
            signCertRequest(this.p10CSR);
        }
    }

    public String generateP10CsrFromSuperSIM(String subjectString) throws Exception {
        X500Name subject = new X500Name(subjectString);
        List<?> attributes = new ArrayList<>();
        AlgorithmIdentifier algId = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier("1.2.840.10045.2.1"),
                new ASN1ObjectIdentifier("1.2.156.10197.1.301"));
        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3withSM2");

        byte[] publicKeyBytes = ssim.getPublicKey();
        if (publicKeyBytes == null) {
            return null;
        }
        System.out.println("-------- Public Key ---------\n");
        printHexString(publicKeyBytes);

        SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(algId, publicKeyBytes);

        CertificationRequestInfo certRequestInfo;
        if (attributes.isEmpty()) {
            certRequestInfo = new CertificationRequestInfo(subject, subjectPublicKeyInfo,
                    new DERSet());
        } else {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (Object o : attributes) {
                v.add(Attribute.getInstance(o));
            }

            certRequestInfo = new CertificationRequestInfo(subject, subjectPublicKeyInfo,
                    new DERSet(v));
        }

        byte[] encoded = certRequestInfo.getEncoded();

        byte[] signature = ssim.getSignData(encoded, 32);

        if (signature == null) {
            return null;
        }

        System.out.println("\n-------- Signature ---------\n");
        printHexString(signature);
        CertificationRequest certificationRequest = new CertificationRequest(certRequestInfo, sigAlgId,
                new DERBitString(signature));

        //****************处理证书请求**************
        String stringReq = null;
        PemObject pemReq = new PemObject("CERTIFICATE REQUEST", certificationRequest.getEncoded());

        StringWriter str = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(str);

        pemWriter.writeObject(pemReq);

        pemWriter.close();
        str.close();

        stringReq = str.toString();

        // 去掉 PEM 头尾及换行，只保留 Base64 内容
        stringReq = stringReq.substring(35, stringReq.length() - 34);
        stringReq = stringReq.replaceAll("\n", "");
        return stringReq;
    }

    public static void printHexString(byte[] b) {
        pubkeyinfo = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            pubkeyinfo += hex.toUpperCase();
            System.out.print(hex.toUpperCase());
        }
    }

    String p10CSR = "";
    private void signCertRequest(String p10) {
        p10Beans p10object = new p10Beans();
        p10object.setP10(p10);

        String json = JSON.toJSONString(p10object);
        String url = ConstantUtil.getServerIp() + "/getSign";
//请求地址
        HttpClientUtil.post(url, json, (Activity) context, new StringCallback() {
            //请求失败
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            //请求成功
            @Override

            public void onResponse(String response, int id) {
                String EncCert = "";
                String signCert = "";
                String EncCertPrivKey = "";
                org.json.JSONObject object = null;
                try {
                    object = new org.json.JSONObject(response);
                    EncCert = object.optString("EncCert");
                    signCert = object.optString("signCert");
                    EncCertPrivKey = object.optString("EncCertPrivKey");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                //----------------------导入加密密钥对加密证书公钥--------------------------
                SCCert sccert = null;
                try {
                    sccert = new SCCert(EncCert);
                    byte[] CertPrivKeyBytes = Base64.getMimeDecoder().decode(EncCertPrivKey);
                    byte[] KeyLenBytes = new byte[4];
                    System.arraycopy(CertPrivKeyBytes, 8, KeyLenBytes, 0, 4);
                    //---------------密钥长度--------------
                    int KeyLen = 388;
                    System.out.println("sm2 key leng===" + KeyLen);
                    //---------------密钥本身--------------
                    byte[] KeyBytes = new byte[KeyLen];
                    System.arraycopy(CertPrivKeyBytes, 12, KeyBytes, 0, KeyLen);
                    System.out.println(ByteArrayToHexString(CertPrivKeyBytes));
                    System.out.println("======加密密钥密钥对保护结构=====");
                    System.out.println(ByteArrayToHexString(KeyBytes));
                    System.out.println("=====================");
                    // 保护结构依次为：Version、ulSymmAlgID、ulBits、加密私钥密文、公钥、对称密钥密文
                    //Version
                    byte[] VersionBytes = new byte[4];
                    System.arraycopy(KeyBytes, 0, VersionBytes, 0, 4);
                    //ulSymmAlgID;
                    byte[] ulSymmAlgIDBytes = new byte[4];
                    System.arraycopy(KeyBytes, 4, ulSymmAlgIDBytes, 0, 4);
                    //ulBits;
                    byte[] ulBitsBytes = new byte[4];
                    System.arraycopy(KeyBytes, 8, ulBitsBytes, 0, 4);
                    ENVELOPEDKEYBLOB enbEnvelopedKeyBlob = new ENVELOPEDKEYBLOB();
                    enbEnvelopedKeyBlob.setVersion(byteToInt(VersionBytes));
                    enbEnvelopedKeyBlob.setUlSymmAlgID(byteToInt(ulSymmAlgIDBytes));
                    enbEnvelopedKeyBlob.setUlBits(byteToInt(ulBitsBytes));
                    System.out.println(ByteArrayToHexString(VersionBytes));
                    System.out.println(ByteArrayToHexString(ulSymmAlgIDBytes));
                    System.out.println(ByteArrayToHexString(ulBitsBytes));
                    System.out.println(byteToInt(VersionBytes));
                    System.out.println(byteToInt(ulSymmAlgIDBytes));
                    System.out.println(byteToInt(ulBitsBytes));

                    //cbEncryptedPriKey
                    byte[] cbEncryptedPriKey = new byte[32];
                    System.arraycopy(KeyBytes, 44, cbEncryptedPriKey, 0, 32);
                    System.out.println("======加密私钥密文======");
                    System.out.println(ByteArrayToHexString(cbEncryptedPriKey));
                    System.out.println("====================");
                    //ECCPUBLICKEYBLOB PubKey;
                    System.out.println("======加密公钥======");
                    byte[] PubKey = new byte[132];
                    System.arraycopy(KeyBytes, 76, PubKey, 0, 132);
                    System.out.println(ByteArrayToHexString(PubKey));
                    System.out.println("====================");
                    //ECCCIPHERBLOB ECCCipherBlob;  //用加密密钥对公钥加密的对称密钥密文
                    byte[] xCoordinate_bytes = new byte[32];
                    byte[] yCoordinate_bytes = new byte[32];
                    byte[] HASH_bytes = new byte[32];
                    byte[] cipherLen_bytes = new byte[4];
                    System.arraycopy(KeyBytes, 240, xCoordinate_bytes, 0, 32);
                    System.arraycopy(KeyBytes, 304, yCoordinate_bytes, 0, 32);
                    System.arraycopy(KeyBytes, 336, HASH_bytes, 0, 32);
                    System.arraycopy(KeyBytes, 368, cipherLen_bytes, 0, 4);
                    int cipherLen = byteToInt(cipherLen_bytes);
                    byte[] Cipher = new byte[cipherLen];
                    System.arraycopy(KeyBytes, 372, Cipher, 0, cipherLen);

                    CIPHERBLOB ECCCipherBlob = new CIPHERBLOB();
                    ECCCipherBlob.setXCoordinate(xCoordinate_bytes);
                    ECCCipherBlob.setYCoordinate(yCoordinate_bytes);
                    ECCCipherBlob.setHASH(HASH_bytes);
                    ECCCipherBlob.setCipherLen(cipherLen);
                    ECCCipherBlob.setCipher(Cipher);
                    enbEnvelopedKeyBlob.setECCCipherBlob(ECCCipherBlob);

                    System.out.println("======签名公钥加密的对称密钥密文======");
                    System.out.println("XCoordinate = ");
                    System.out.println(ByteArrayToHexString(xCoordinate_bytes));
                    System.out.println("YCoordinate = ");
                    System.out.println(ByteArrayToHexString(yCoordinate_bytes));
                    System.out.println("HASH = ");
                    System.out.println(ByteArrayToHexString(HASH_bytes));
                    System.out.println("Cipher = ");
                    System.out.println(ByteArrayToHexString(Cipher));
                    System.out.println("CipherLen = ");
                    System.out.println(byteToInt(cipherLen_bytes));
                    System.out.println("====================");
                    System.out.println("======签名公钥加密的对称密钥密文======");
                    enbEnvelopedKeyBlob.setCbEncryptedPriKey(cbEncryptedPriKey);
                    System.out.println(ByteArrayToHexString(cbEncryptedPriKey));

                    ECCPUBLICKEYBLOB pubKey = new ECCPUBLICKEYBLOB();
                    byte[] pubk = sccert.getPublicKey();
                    pubKey.SetPublicKey(pubk);
                    System.out.println("======加密公钥======");
                    System.out.println(ByteArrayToHexString(pubk));
                    enbEnvelopedKeyBlob.setPubKey(pubKey);
                    enbEnvelopedKeyBlob.setUlBits(0x10000);
                    enbEnvelopedKeyBlob.setUlSymmAlgID(0x401);
                    int r = ssim.nano.importEncKeyPair(enbEnvelopedKeyBlob);
                    if (r == 0) {
                        ssim.installCert(signCert, true);
                        ssim.installCert(EncCert, false);
                        String cert = ssim.getCert(false);
                        SCCert scCert2 = new SCCert(cert);
                        byte[] pub = scCert2.getPublicKey();
                        System.out.println(ByteArrayToHexString(pub));
                        ConstantUtil.Pcert = ByteArrayToHexString(pub);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    private void showCertInfo(String encodingCrt) {
        final byte[] inpubkey = ssim.getPublicKey();
        printHexString(inpubkey);
        publicKey = pubkeyinfo;

        byte[] c = android.util.Base64.decode(encodingCrt, android.util.Base64.DEFAULT);
        ByteArrayInputStream in = new ByteArrayInputStream(c);
        X509Certificate cert = null;
        try {


            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(in);
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

            String version = cert.getVersion() + "";
            String sn = cert.getSerialNumber().toString(16);
            String notBefore = sdf.format(cert.getNotBefore());
            String notAfter = sdf.format(cert.getNotAfter());
            String username = cert.getSubjectDN().getName();
            String issuer = cert.getIssuerDN().getName();
            String signAlg = cert.getSigAlgName();


        } catch (CertificateException e) {
            e.printStackTrace();
        }


    }

    String publicKey = "";

    public static String ByteArrayToHexString(byte[] inarray) {
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String out = "";

        for (j = 0; j < inarray.length; ++j) {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    public static byte[] HexStringToByteArray(String s) throws IllegalArgumentException {
        int len = s.length();
        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }
        byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));

        }
        return data;
    }

    /**
     * 以小端模式将byte[]转成int
     */
    public static int byteToInt(byte[] b) {
        if (b.length != 4)
            return -1;
        return (b[3] & 0xff) << 24 | (b[2] & 0xff) << 16
                | (b[1] & 0xff) << 8 | (b[0] & 0xff);
    }

    public String getIMSI() {
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        String iccId = "";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            readIccidFromCard();
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE);
            return iccId;
        }
        List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptionInfoList.size() >= 1) {
            if(ConstantUtil.sim_sit.equals("1")){
                iccId = subscriptionInfoList.get(0).getIccId();
                System.out.println("TAGiccId1:" + iccId);
            }else {
                if(ConstantUtil.sim_sit.equals("0")){
                    iccId = subscriptionInfoList.get(0).getIccId();
                    System.out.println("TAGiccId2" + iccId);
                }
            }


        }
        if (subscriptionInfoList.size() >= 2) {
            if(ConstantUtil.sim_sit.equals("1")){
                iccId = subscriptionInfoList.get(0).getIccId();
                System.out.println("TAGiccId1:" + iccId);
            }else {
                if(ConstantUtil.sim_sit.equals("0")){
                    iccId = subscriptionInfoList.get(1).getIccId();
                    System.out.println("TAGiccId2" + iccId);
                }
            }


        }
        int j = subscriptionManager.getActiveSubscriptionInfoCount();
        int k = subscriptionManager.getActiveSubscriptionInfoCountMax();
        return iccId; //返回手机卡iccid信息
    }

    // 从卡中读取 ICCID 并保存
    private void readIccidFromCard() {
        Log.e("++++++++++++++++++++++", ConstantUtil.iccid = ssim.nano.ReadICCID().substring(0, 19));
    }

    public native long setPackageName(String packageName);
    static {
        System.loadLibrary("native-lib");
    }

}
