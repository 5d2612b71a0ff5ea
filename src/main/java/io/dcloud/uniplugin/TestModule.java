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
import android.telephony.TelephonyManager;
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
import io.dcloud.feature.uniapp.common.UniModule;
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
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONException;

public class TestModule extends UniModule {
    String TAG = "TestModule";
    boolean haveBinded = false;
    private Handler mHandlerL = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadDialogUtils.closeDialog(mDialog);
                    break;
                case 2:
                    loadDialogUtils.closeDialog(mDialog);
                default:
                    break;
            }
        }
    };
    private Handler mHandlerLL = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            }
        }
    };

    private Dialog mDialog;
    public class MyThread implements Runnable {
        @Override
        public void run() {
            try {
                Log.v("2", Thread.currentThread().getName());
                Thread.sleep(1500);
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
        }
    }
    String str;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:

                    str = null;
                    ssim.detectSimDev();
                    if (ssim.useSimSocket == SuperSIM.SIM_TF) {
                        str = "TF";
                        isHaveCard = true;
                        ConstantUtil.isHave = true;
                        SharedPreferenceUtil.setHaveCard(mUniSDKInstance.getContext(), true);
                    } else if (ssim.useSimSocket == SuperSIM.SIM_NANO) {
                        str = "NANO";
                        isHaveCard = true;
                        ConstantUtil.isHave = true;
                        SharedPreferenceUtil.setHaveCard(mUniSDKInstance.getContext(), true);
                        String iccid = ssim.nano.ReadICCID();
                        iccid = iccid.substring(0, 19);
                        ConstantUtil.iccid = iccid;
                        Log.e("ConstantUtil.iccid+++++++++", iccid);
                        SharedPreferenceUtil.setICCID(mUniSDKInstance.getContext(), iccid);
                    }

                    //判断密码是否重置了
                    if (isHaveCard) {

                        //若本地未保存PIN，则重置为 11112222
                        String userPIN = SharedPreferenceUtil.getPIN(mUniSDKInstance.getContext());

                        if (userPIN.equals("")) {
                            int ret = ssim.resetUserPin("11112222");
                            if (ret == 0) {
                                Log.e(TAG, "重置成功+++++++++");

                            } else {

                                Log.e(TAG, "重置失败---------");

                            }
                        }

                        try {
                            exportCert = ssim.getCert(false);
                        } catch (Exception e) {
                        }
                        //  比对是否已经获取证书

                        //若空，则申请证书
                        if (exportCert == null || exportCert.equals("")) {

                            if (SharedPreferenceUtil.isFirstUseCard(mUniSDKInstance.getContext())) {              //表示初次检测出有卡
                                ConstantUtil.isFirst = true;
                            } else {
                                ConstantUtil.isFirst = true;
                            }
                            try {
                                getCert();
                            } catch (Exception e) {
                            }
                        } else {
                            if (SharedPreferenceUtil.isFirstUseCard(mUniSDKInstance.getContext())) {              //表示初次检测出有卡
                                ConstantUtil.isFirst = true;
                            } else {
                                ConstantUtil.isFirst = false;
                            }

                            SCCert cert = new SCCert(exportCert);
                            try {
                                ConstantUtil.Pcert = ByteArrayToHexString(cert.getPublicKey());
                                System.out.println(ConstantUtil.Pcert);
                                System.out.println("=======公钥1=======");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        readIccidFromCard();
                    } else {
                        SharedPreferenceUtil.setHaveCard(mUniSDKInstance.getContext(), false);
                    }
                    Log.v("1", Thread.currentThread().getName());
                    Log.e(TAG, "checkHongKa--111111111" + ConstantUtil.isHave);
                    break;
            }
        }
    };
    UniJSCallback newcallback;
    public static int REQUEST_CODE = 1000;
    public native long setPackageName(String appPath);
    SuperSIM ssim;



    @UniJSMethod(uiThread = true)
    public void jumpToCheck(JSONObject options, UniJSCallback callback) throws InterruptedException {
        ssim = new SuperSIM(AppUtils.getApplicationContext());
        ConstantUtil.setServerIp("http://203.0.113.10:8888");
        new Thread(new MyThread()).start();

        JSONObject data = new JSONObject();
        if (SharedPreferenceUtil.isHaveCard(mUniSDKInstance.getContext())){    // 有卡
            //  判断
            if (SharedPreferenceUtil.isFirstUseCard(mUniSDKInstance.getContext())) {              //表示初次检测出有卡
                haveBinded = false;
            }else if(!SharedPreferenceUtil.isFirstUseCard(mUniSDKInstance.getContext())){
                haveBinded = true;
            }

            TelephonyManager manger = (TelephonyManager) mUniSDKInstance.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // 取手机号
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String mobile = manger.getLine1Number();
            }
        }else if (!SharedPreferenceUtil.isHaveCard(mUniSDKInstance.getContext())){   // 无卡
              if(SharedPreferenceUtil.isFirstUseCard(mUniSDKInstance.getContext())){              //表示初次用卡
                  haveBinded = false;
              }else if(!SharedPreferenceUtil.isFirstUseCard(mUniSDKInstance.getContext())){
                  haveBinded = false;
              }

          }

        data.put("haveBinded",haveBinded);
                 Log.e("ConstantUtil.iccid=========",ConstantUtil.iccid);
                 Log.e("ConstantUtil.iccid222=========",SharedPreferenceUtil.getICCID(mUniSDKInstance.getContext()));
        data.put("iccid", SharedPreferenceUtil.getICCID(mUniSDKInstance.getContext()));
        callback.invoke(data);


        Log.e(TAG,"callback--"+ ConstantUtil.isHave);

        }
        @UniJSMethod(uiThread = true)
    public void checkHongKa(JSONObject options, UniJSCallback callback) throws InterruptedException {

        Log.e(TAG,"checkHongKa--"+ options);
        Log.e(TAG,"checkHongKa--"+ ConstantUtil.isHave);
       if (callback != null){
           Log.v("3",Thread.currentThread().getName());
           JSONObject data = new JSONObject();
           data.put("isHaveCard",ConstantUtil.isHave);
           data.put("iccid",ConstantUtil.iccid);
           //是否是第一次检测到有卡
           data.put("isFirst",SharedPreferenceUtil.isFirstUseCard(mUniSDKInstance.getContext()));
           Log.e(TAG,"checkHongKa--"+ ConstantUtil.isHave);
           Log.e(TAG,"checkHongKa--"+ ConstantUtil.iccid);
           callback.invoke(data);
       }
    }
    @UniJSMethod(uiThread = true)
    public void OpenEnvelopHK(JSONObject options, UniJSCallback callback) {
        Log.e(TAG,"checkHongKa1234--"+ options);
        String sk = options.getString("sk");
        String da = options.getString("da");
        String result = ssim.nano.OpenEnvelop(sk,da);
        String code;
        if(result == null||result.equals("")){
            code = "100";
            result = "";
        }else{
            code = "200";
        }
        System.out.println("+++++++code++++++++++");
        System.out.println(GPUtils.hexStringToAscii(result));
        String plain = GPUtils.hexStringToAscii(result);
        plain = plain.replaceAll("[\\u0000]","");

        if (callback != null){
            Log.v("3",Thread.currentThread().getName());
            JSONObject data = new JSONObject();
            data.put("reslt",plain);
            data.put("code",code);
            callback.invoke(data);
        }
    }




  @UniJSMethod(uiThread = true)
    public void getHongKaMessage(JSONObject options, UniJSCallback callback) throws InterruptedException {

      Log.e(TAG,"getHongKaMessage--"+ options);

       if (callback != null){
           JSONObject data = new JSONObject();
          //比较输入密码是否和原密码一致
          String PIN = options.getString("pinPasswd");
           String code;
          if(PIN.equals(SharedPreferenceUtil.getPIN(mUniSDKInstance.getContext()))){

              data.put("publicKey",ConstantUtil.Pcert);
              code = "200";
              Log.e("=======公钥2=======",ConstantUtil.Pcert);
          }else {
              data.put("publicKey","");
              code = "100";
          }
           data.put("isFirst", false);
          if(ConstantUtil.isFirst && ConstantUtil.Pcert != null){
              //初次用卡，但已有缓存公钥
              if(!ConstantUtil.Pcert.equals("")){

              }
          }
          System.out.println("=======公钥3=======");
          System.out.println(ConstantUtil.Pcert);
          System.out.println("=======公钥4=======");

          data.put("code",code);
           callback.invoke(data);
       }
    }


    @UniJSMethod(uiThread = true)
    public void setIsFirst(JSONObject options, UniJSCallback callback) throws InterruptedException {
        // 根据注册结果更新是否为初次用卡
        String registerCode = options.getString("registerCode");
        if(registerCode.equals("100")){
            SharedPreferenceUtil.setFirstUseCard(mUniSDKInstance.getContext(),false);

        }else
        if(registerCode.equals("200")){
            SharedPreferenceUtil.setFirstUseCard(mUniSDKInstance.getContext(),true);

        }
        if(callback != null){
            JSONObject data = new JSONObject();
        data.put("isHaveCard",ConstantUtil.isHave);
        data.put("iccid",ConstantUtil.iccid);
        callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setPIN(JSONObject options, UniJSCallback callback) {
        String setFlag = options.getString("setFlag");
        String PINcode;
        // 0修改密码1设置密码
        if(setFlag.equals("1")){
            //用新密码重置密码
            String newPIN= options.getString("newPIN");
            int ret = ssim.resetUserPin( newPIN);
            if(ret != 0){
                PINcode = "100";

            }else {
                PINcode = "200";
                ConstantUtil.isFirst = false;             // 如果设置成功--将它设置成非第一次调用

            }
        }else if(setFlag.equals("0")){
            String oldPIN= options.getString("oldPIN");
            String newPIN= options.getString("newPIN");
            int ret = ssim.changeUserPin(oldPIN,  newPIN);
            if(ret != 0){
                if(oldPIN.equals(SharedPreferenceUtil.getPIN(mUniSDKInstance.getContext()))){  //如果原口令正确，新口令不符合要求
                    PINcode = "100";
                }else {
                    PINcode = "300";
                }
            }else {
                PINcode = "200";
            }

        }else {
            PINcode = "200";
        }


        if (SharedPreferenceUtil.isFirstUseCard(mUniSDKInstance.getContext())) {              //表示初次检测出有卡
            ConstantUtil.isFirst = true;
        } else {
            ConstantUtil.isFirst = false;
        }
        if (callback != null){
            JSONObject data = new JSONObject();
            data.put("PINcode",PINcode);
            data.put("publicKey",ConstantUtil.Pcert);
            System.out.println("=======公钥5=======");
            System.out.println(ConstantUtil.Pcert);
            System.out.println("=======公钥6=======");
            Log.e("=======公钥7=======",""+ConstantUtil.Pcert);
            System.out.println(PINcode);
            data.put("isFirst",ConstantUtil.isFirst);
            callback.invoke(data);
        }
    }

    private void deleteContainer() {
        int iRet = ssim.deleteContainer();
        if (iRet == 0)
        {
            int ret2= ssim.genSM2KeyPair();
            if(ret2==0){
                Toast.makeText(mUniSDKInstance.getContext(), "容器删除成功",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(mUniSDKInstance.getContext(), "重新生成密钥对失败",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(mUniSDKInstance.getContext(), "容器删除失败",Toast.LENGTH_SHORT).show();
        }
    }
    String certCode;
    private void callTongfang(){
        File appsDir = mUniSDKInstance.getContext().getExternalFilesDir(null);
        if (appsDir != null) {
            Log.i(TAG, "=============appsDir: " + appsDir.toString());
        }
        String appPath = mUniSDKInstance.getContext().getPackageName();
        setPackageName("cn.cucsi.global.hljdj");
        Log.i(TAG, "appPath: " + appPath);
    }

    String p10CSR = "";

    private void getCert() {
        try {
            p10CSR = generateP10CsrFromSuperSIM("CN=党员, OU=示例单位, O=示例单位, L=黑龙江, ST=黑龙江省, C=CN");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (p10CSR != null){
            //    调用接口申请证书
            signCertRequest(p10CSR);   //P10即为生成的整个内容
        }
    }
    boolean isHaveCard = false;
    public String generateP10CsrFromSuperSIM(String dnName) throws Exception {

        /* 创建 DN 名字对象 */
        X500Name name = new X500Name(dnName);

        /* 创建 P10 属性向量 */
        List p10Attrs = new ArrayList();

        /* 创建 SM2 签名算法 OID 对象 */
        AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));

        /* 创建 SM2 密钥算法 ASN.1 对象 */
        AlgorithmIdentifier keyAlgId = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier("1.2.840.10045.2.1"),
                new ASN1ObjectIdentifier("1.2.156.10197.1.301"));

        /* 从 SuperSIM 读取出公钥 */
        byte[] pk = ssim.getPublicKey();
        if (pk == null) {
            return null;
        }

        System.out.println("-------- Public Key ---------\n");
        printHexString(pk);

        /* 创建 SM2 公钥 ASN.1 对象 */
        SubjectPublicKeyInfo subjectPublicKeyInfo
                = new SubjectPublicKeyInfo(keyAlgId, pk);

        /* 创建 CertificationRequestInfo 对象 */
        CertificationRequestInfo info = null;

        if (p10Attrs.isEmpty()) {
            info = new CertificationRequestInfo(name, subjectPublicKeyInfo,
                    new DERSet()); //No Attributes
        } else {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (Object obj : p10Attrs) {
                v.add(Attribute.getInstance(obj));
            }
            info = new CertificationRequestInfo(name, subjectPublicKeyInfo,
                    new DERSet(v));
        }

        /* 由 SuperSIM 对 info 对象签名 */
        byte[] sig = ssim.getSignData(info.getEncoded(), 32);
        if (sig == null) {
            return null;
        }

        System.out.println("\n-------- Signature ---------\n");
        printHexString(sig);

        /* 构建最终的 P10 CSR */
        CertificationRequest request = new CertificationRequest(
                info, sigAlgId, new DERBitString(sig));

        /* P10 DER 编码 */
        PemObject pm = new PemObject("CERTIFICATE REQUEST",
                request.getEncoded());

        StringWriter sw = new StringWriter();
        JcaPEMWriter pw = new JcaPEMWriter(sw);
        pw.writeObject(pm);
        pw.close();
        sw.close();
        String ss = sw.toString();
        //去掉 PEM 头尾及换行
        ss = ss.substring(35,ss.length() - 34);
        String ss2 = ss.replaceAll("\n","");
        return ss2;
    }
    static String pubkeyinfo = "";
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

    /**
     * 提交P10申请证书
     * @param str p10内容
     */
    private void signCertRequest(String str){
        p10Beans request = new p10Beans();
        request.setP10(str);
        String beans = JSON.toJSONString(request);
        Activity activity = (Activity) mUniSDKInstance.getContext();
        HttpClientUtil.post(ConstantUtil.getServerIp()+"/getSign", beans, activity, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }
            @Override
            public void onResponse(String responses, int id) {
                String signCert = "";
                String EncCert = "";
                String EncCertPrivKey = "";
                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(responses);
                    EncCert = jsonObject.optString("EncCert");
                    signCert = jsonObject.optString("signCert");
                    EncCertPrivKey = jsonObject.optString("EncCertPrivKey");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    SCCert scCert = new SCCert(EncCert);
                    byte zbuf[] = Base64.getMimeDecoder().decode(EncCertPrivKey);
                    byte EncCertPrivKey_size_c[] = new byte[4];
                    System.arraycopy(zbuf, 8, EncCertPrivKey_size_c, 0, 4);
                    int EncCertPrivKey_size = 388;
                    System.out.println("sm2 key leng===" + EncCertPrivKey_size);
                    byte EncCertPrivKey_temp[] = new byte[EncCertPrivKey_size];
                    System.arraycopy(zbuf, 12, EncCertPrivKey_temp, 0, EncCertPrivKey_temp.length);
                    System.out.println(ByteArrayToHexString(zbuf));
                    System.out.println("======加密密钥密钥对保护结构=====");
                    System.out.println(ByteArrayToHexString(EncCertPrivKey_temp));
                    System.out.println("=====================");
                    // 对称加密密钥密文
                    byte CbEncryptedPriKey[] = new byte[32];
                    //电子讯息封装
                    byte now_verison_c[] = new byte[4];
                    byte ulSymmAlgID_c[] = new byte[4];
                    byte ulBits_c[] = new byte[4];
                    System.arraycopy(EncCertPrivKey_temp, 0, now_verison_c, 0, 4);
                    System.arraycopy(EncCertPrivKey_temp, 4, ulSymmAlgID_c, 0, 4);
                    System.arraycopy(EncCertPrivKey_temp, 8, ulBits_c, 0, 4);
                    // 电子讯息封装
                    ENVELOPEDKEYBLOB envelopedKeyBlob = new ENVELOPEDKEYBLOB();
                    envelopedKeyBlob.setVersion(byteToInt(now_verison_c));
                    envelopedKeyBlob.setUlSymmAlgID(byteToInt(ulSymmAlgID_c));
                    envelopedKeyBlob.setUlBits(byteToInt(ulBits_c));
                    System.out.println(ByteArrayToHexString(now_verison_c));
                    System.out.println(ByteArrayToHexString(ulSymmAlgID_c));
                    System.out.println(ByteArrayToHexString(ulBits_c));
                    System.out.println(byteToInt(now_verison_c));
                    System.out.println(byteToInt(ulSymmAlgID_c));
                    System.out.println(byteToInt(ulBits_c));
                    System.arraycopy(EncCertPrivKey_temp, 44, CbEncryptedPriKey, 0, 32);
                    System.out.println("======加密私钥密文======");
                    System.out.println(ByteArrayToHexString(CbEncryptedPriKey));
                    System.out.println("====================");
                    System.out.println("======加密公钥======");

                    byte EncCertPublicKey[] = new byte[132];
                    System.arraycopy(EncCertPrivKey_temp, 76, EncCertPublicKey, 0, 132);
                    System.out.println(ByteArrayToHexString(EncCertPublicKey));
                    System.out.println("====================");

                    // 签名公钥加密的对称秘钥密文
                    byte XCoordinate_c[] = new byte[32];
                    byte YCoordinate_c[] = new byte[32];
                    byte HASH_c[] = new byte[32];
                    byte Cipher_len_c[] = new byte[4];

                    System.arraycopy(EncCertPrivKey_temp, 240, XCoordinate_c, 0, 32);
                    System.arraycopy(EncCertPrivKey_temp, 304, YCoordinate_c, 0, 32);
                    System.arraycopy(EncCertPrivKey_temp, 336, HASH_c, 0, 32);
                    System.arraycopy(EncCertPrivKey_temp, 368, Cipher_len_c, 0, 4);

                    byte Cipher_c[] = new byte[byteToInt(Cipher_len_c)];

                    System.arraycopy(EncCertPrivKey_temp, 372, Cipher_c, 0, byteToInt(Cipher_len_c));

                    // 签名公钥加密的密钥密文
                    CIPHERBLOB cipherblob = new CIPHERBLOB();
                    cipherblob.setXCoordinate(XCoordinate_c);
                    cipherblob.setYCoordinate(YCoordinate_c);
                    cipherblob.setHASH(HASH_c);
                    cipherblob.setCipherLen(byteToInt(Cipher_len_c));
                    cipherblob.setCipher(Cipher_c);
                    envelopedKeyBlob.setECCCipherBlob(cipherblob);
                    System.out.println("======签名公钥加密的对称密钥密文======");
                    System.out.println("XCoordinate = ");
                    System.out.println(ByteArrayToHexString(XCoordinate_c));
                    System.out.println("YCoordinate = ");
                    System.out.println(ByteArrayToHexString(YCoordinate_c));
                    System.out.println("HASH = ");
                    System.out.println(ByteArrayToHexString(HASH_c));
                    System.out.println("Cipher = ");
                    System.out.println(ByteArrayToHexString(Cipher_c));
                    System.out.println("CipherLen = ");
                    System.out.println(byteToInt(Cipher_len_c));
                    System.out.println("====================");
                    System.out.println("======签名公钥加密的对称密钥密文======");
                    // 对称加密密钥密文
                    envelopedKeyBlob.setCbEncryptedPriKey(CbEncryptedPriKey);
                    System.out.println(ByteArrayToHexString(CbEncryptedPriKey));
                    // 公钥pubkey
                    ECCPUBLICKEYBLOB pubkey2 = new ECCPUBLICKEYBLOB();

                    byte EncCertPublicKey2[] = scCert.getPublicKey();
                    pubkey2.SetPublicKey(EncCertPublicKey2);
                    System.out.println("======加密公钥======");
                    System.out.println(ByteArrayToHexString(EncCertPublicKey2));
                    // 加密公钥pubkey
                    envelopedKeyBlob.setPubKey(pubkey2);
                    envelopedKeyBlob.setUlBits(65536L);
                    envelopedKeyBlob.setUlSymmAlgID(1025L);

                    int ret = ssim.nano.importEncKeyPair(envelopedKeyBlob);

                    if (ret == 0) {
                        //保存证书
                        ssim.installCert(signCert, true);
                        ssim.installCert(EncCert, false);
                        String cert = ssim.getCert(false);

                        SCCert scCert2 = new SCCert(cert);
                        byte[] publicKey2;
                        publicKey2 = scCert2.getPublicKey();
                        System.out.println(ByteArrayToHexString(publicKey2));
                        System.out.println("########公钥########");
                        ConstantUtil.Pcert = ByteArrayToHexString(publicKey2);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                if (signCert != null && !signCert.equals("")){
                    Log.e("##########","证书申请成功");
                }else {
                    Log.e("##########","证书申请失败");
                }

            }

        });
    }

    //解析证书信息
    private void showCertInfo(String encodingCrt) {
        byte[] pubkey1 = ssim.getPublicKey();
        printHexString(pubkey1);
        publicKey = pubkeyinfo;
        byte[] der = android.util.Base64.decode(encodingCrt,android.util.Base64.DEFAULT);
        //将证书转换为字节流
        ByteArrayInputStream bais = new ByteArrayInputStream(der);
        X509Certificate mCert = null;
        try {
            //初始化证书工厂
            CertificateFactory cf = CertificateFactory
                    .getInstance("X.509");
            //生成证书
            mCert = (X509Certificate) cf.generateCertificate(bais);
            try {
                bais.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            String version = String.valueOf(mCert.getVersion());
            String serialNumber = mCert.getSerialNumber().toString(16);
            String notBefore = df.format(mCert.getNotBefore());
            String notAfter = df.format(mCert.getNotAfter());
            String subject = mCert.getSubjectDN().getName();
            String issuer = mCert.getIssuerDN().getName();
            String sigAlgName = mCert.getSigAlgName();
        } catch (CertificateException exception) {
            exception.printStackTrace();
        }
    }
    String publicKey = "";
    String exportCert;
    public static String ByteArrayToHexString(byte[] b)
    {
        char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] arr = new char[b.length * 2];
        for(int i = 0;i < b.length; i++) {
            int high = (b[i]&0xFF)>>>4;
            int low = b[i]&0x0F;
            arr[i*2] = hexDigits[high];
            arr[i*2+1] = hexDigits[low];
        }
        return new String(arr);
    }
    static public byte[] HexStringToByteArray(String str) throws IllegalArgumentException
    {
        int len = str.length();
        if(len%2==1){throw new IllegalArgumentException("Hex string must have even number of characters");}
        byte[] byteArr = new byte[len/2];
        for(int i = 0; i < len; i+=2)
        {
            byteArr[i/2] = (byte)((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return byteArr;
    }
    // 小端序
    public static int byteToInt(byte[] s){
        if (s.length != 4) return -1 ;
        int b0 = s[3] & 0xFF;
        int b1 = s[2] & 0xFF;
        int b2 = s[1] & 0xFF;
        int b3 = s[0] & 0xFF;
        int longValue = b3 | b2 << 8 | b1 << 16 | b0 << 24 ;
        return longValue;
    }
    String newCert;

    public String getIMSI() {
        String iccId = "";
        String iccId1 = "";
        SubscriptionManager subscriptionManager = SubscriptionManager.from(mUniSDKInstance.getContext());
        // 获取SIM卡的数目
        List<SubscriptionInfo> thisList;

        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
         readIccidFromCard();
         ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE);
         return iccId1;
       }

        thisList = subscriptionManager.getActiveSubscriptionInfoList();
        if(thisList.size() >= 1){
            if(ConstantUtil.sim_sit.equals("1")) {
                SubscriptionInfo subscriptionInfo = thisList.get(0);
                iccId = subscriptionInfo.getIccId();
                 System.out.println("TAGiccId1:"+iccId);
                iccId1 = iccId;
            }else if(ConstantUtil.sim_sit.equals("0")) {
                SubscriptionInfo subscriptionInfo1 = thisList.get(0);
                iccId1 = subscriptionInfo1.getIccId();
                 System.out.println("TAGiccId2" + iccId1);
            }
        }
        if(thisList.size() >= 2){
            if(ConstantUtil.sim_sit.equals("1")) {
                SubscriptionInfo subscriptionInfo = thisList.get(0);
                iccId1 = subscriptionInfo.getIccId();
                 System.out.println("TAGiccId1:"+iccId1);
            }else if(ConstantUtil.sim_sit.equals("0")) {
                SubscriptionInfo subscriptionInfo1 = thisList.get(1);
                iccId1 = subscriptionInfo1.getIccId();
                 System.out.println("TAGiccId2" + iccId1);
            }
        }

        int a = subscriptionManager.getActiveSubscriptionInfoCount();
        int b = subscriptionManager.getActiveSubscriptionInfoCountMax();

        return iccId1;
    }
    private void readIccidFromCard() {
                String iccid = ssim.nano.ReadICCID();
                iccid = iccid.substring(0, 19);
                ConstantUtil.iccid = iccid;
                Log.e("++++++++++++++++++++++",  ConstantUtil.iccid);
    }
}
