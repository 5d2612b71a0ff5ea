/*
 * Drives an SKF-style card interface on the phone's SIM slots. Enumeration reports back through an
 * asynchronous callback, and each reported slot is authenticated with an SM4-encrypted challenge.
 * That slot then serves per-call sessions for the user PIN, SM2 key pairs, signatures,
 * certificates, digital envelopes and SM4 encryption. Most card operations run the chain
 * GetDevice, GetApplication, GetContainer, do their work, then close the container, close the
 * application and release the device, reporting failure as -1 or null. State shared across calls
 * is the selected slot in simChoosed and the user PIN kept in preferences through
 * SharedPreferenceUtil, read back before every PIN check.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.util.Log;

import com.valvivo.cardSDKLib.APPLICATION;
import com.valvivo.cardSDKLib.BLOCKCIPHERPARAM;
import com.valvivo.cardSDKLib.BaseSmartCard;
import com.valvivo.cardSDKLib.CIPHERBLOB;
import com.valvivo.cardSDKLib.CIPHER_KEY;
import com.valvivo.cardSDKLib.COMMONDATA;
import com.valvivo.cardSDKLib.CONTAINER;
import com.valvivo.cardSDKLib.DEVICE;
import com.valvivo.cardSDKLib.ECCPUBLICKEYBLOB;
import com.valvivo.cardSDKLib.ENVELOPEDKEYBLOB;
import com.valvivo.cardSDKLib.GPUtils;
import com.valvivo.cardSDKLib.HASH;
import com.valvivo.cardSDKLib.KEY;
import com.valvivo.cardSDKLib.SkfSyncCallback;
import com.valvivo.cardSDKLib.SkfSyncInterface;

import io.dcloud.uniplugin.comutil.ConstantUtil;
import io.dcloud.uniplugin.comutil.SharedPreferenceUtil;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONException;
import org.json.JSONObject;

public class SkfNanoCard extends BaseSmartCard {
    /**
     * Thirty-two hex characters, i.e. a 16-byte SM4 key, which GetDevice uses to encrypt the
     * device-authentication challenge; sm4EcbEnc needs exactly this length.
     */
    String authKey = "31323334353637383132333435363738";
    /**
     * Passed when GetApplication has to create the application and by ResetUserPin to unblock the
     * user PIN; setAdminPin replaces it.
     */
    String adminPin = "12345673";
    /**
     * Fallback used when no PIN is stored in preferences; the fallback branches also write the
     * same literal into preferences, so later calls read it from there.
     */
    String userPin = "11112222";
    /**
     * appName and containerName name the single application and container every card operation
     * works in; GetApplication and GetContainer create them on first use.
     */
    String appName = "unicom";
    String containerName = "partyBuilding";
    String iccidFilename = "iccidFile";
    String iccidinfo = "ICCID";
    long iccidFileSize = 10;
    long iccidReadRight = 0xFF;
    long iccidWriteRight = 0xFF;
    /**
     * Built by onEnumDev, e.g. "SIM1:NANO SIM2:NANO" when both slots authenticate; stays null if
     * none does.
     */
    String skfDeviceList = null;
    /**
     * Slot name handed to GetDevice by every card operation; null until onEnumDev authenticates a
     * slot.
     */
    String simChoosed = null;
    CIPHER_KEY sessionKey = null;
    SkfSyncInterface ssInterface;
    static final byte SM2_PUBLICKEY_LENGTH = 64;
    static final byte SM2_SIGNATURE_LENGTH = 64;



    static final byte SIM1 = 0x0;    //SIM卡插槽
    static final byte SIM2 = 0x1;
    static final byte SM1_TYPE = 0x2;
    static final byte SM4_TYPE = 0x3;
    static final byte xor_TYPE = 0x9;

    /**
     * Field initializers, including SyncCallback further down, run before this body, so the
     * callback object already exists when it is registered. Enumeration results arrive later
     * through onEnumDev, and simChoosed stays null until then.
     */
    public SkfNanoCard(Context context) {
        if (ssInterface == null) {
            ssInterface = SkfSyncInterface.getSkfSyncInstance();
        }

        this.context = context;

        // 发现设备，开模块，执行onEnumDev里的回调
        ssInterface.SKF_EnumDev(context);
        SkfSyncInterface.getSkfSyncInstance().SKF_SetSyncCallback(SyncCallback);
    }

    /**
     * Changes the selection only when simChoosed is exactly "" and detection has finished: str is
     * kept if it occurs as a substring of skfDeviceList (e.g. "SIM2" in "SIM1:NANO SIM2:NANO"),
     * otherwise the selection stays "". In every other state the current selection is returned
     * unchanged.
     */
    public String Config(String str) {
        if ("".equals(simChoosed) && devDetectComplete) {
            if (skfDeviceList.indexOf(str) > -1) {
                simChoosed = str;
            } else {
                simChoosed = "";
            }
        }

        return simChoosed;
    }

    static final long SGD_SMS4_ECB = 0x00000401;  //SGD_SM4||SGD_ECB
    static final long SGD_SMS4_MAC = 0x00000410;


    Context context;

    /**
     * Reruns enumeration and returns 0 in every case; the outcome arrives in onEnumDev. Neither
     * skfDeviceList nor devDetectComplete is reset first, so values from an earlier run stay
     * visible until the callback overwrites them.
     */
    public int detectDevice(Context context) {
        if (ssInterface == null) {
            ssInterface = SkfSyncInterface.getSkfSyncInstance();
        }

        ssInterface.SKF_EnumDev(context);
        SkfSyncInterface.getSkfSyncInstance().SKF_SetSyncCallback(SyncCallback);
        return 0;
    }

    /**
     * Set true by onEnumDev once enumeration reports code 0, even if no slot passed
     * authentication; read by Config, getDevDetectFlag and getDevList.
     */
    boolean devDetectComplete = false;

    /**
     * Receives the enumeration result as JSON text with code, tips and data fields.
     */
    SkfSyncCallback SyncCallback = new SkfSyncCallback() {
        @Override
        public void onEnumDev(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String tips = jsonObject.optString("tips");
                String data = jsonObject.optString("data");

                Log.i("", "onEnumDev code = " + code);
                Log.i("", "onEnumDev tip = " + tips);
                Log.i("", "onEnumDev data = " + data);
                // Each slot named in data is probed with a full GetDevice authentication and
                // released right away; only slots that authenticate are listed and selected.
                if (code == 0) {
                    if (data.indexOf("SIM1") > -1) {
                        DEVICE device = GetDevice("SIM1");
                        if (device != null) {
                            if (device.getCode() == 0) {
                                skfDeviceList = "SIM1:NANO ";
                                simChoosed = "SIM1";
                                ConstantUtil.sim_sit = "1";
                            }
                            ReleaseDevice(device);
                        }
                    }
                    // SIM2 is checked after SIM1, so when both authenticate simChoosed ends as
                    // "SIM2" and ConstantUtil.sim_sit as "0". The SIM1 entry ends in a space that
                    // separates it from the appended SIM2 entry.
                    if (data.indexOf("SIM2") > -1) {
                        DEVICE device = GetDevice("SIM2");
                        if (device != null) {
                            if (device.getCode() == 0) {
                                // skfDeviceList is still null when SIM1 did not authenticate;
                                // substituting "" keeps the text "null" out of the list.
                                skfDeviceList = (skfDeviceList == null ? "" : skfDeviceList) + "SIM2:NANO";
                                simChoosed = "SIM2";
                                ConstantUtil.sim_sit = "0";
                            }
                            ReleaseDevice(device);
                        }
                    }

                    devDetectComplete = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Connects to the slot, reads device info, then authenticates. Eight random bytes from the
     * card become 16 hex characters, padded with 16 zeros to one 16-byte block. That block is
     * SM4-encrypted locally with authKey and sent to SKF_DevAuth. Any failed step returns null; a
     * returned device must later go to ReleaseDevice.
     */
    private DEVICE GetDevice(String strSim) {
        final DEVICE device;
        COMMONDATA commondata;
        COMMONDATA commondata_encrytData;

        device = ssInterface.SKF_ConnectDev(strSim);  //连接卡槽
        if (device.getCode() != 0) return null;

        if (ssInterface.SKF_GetDevInfo(device) == null) return null;  //获取设备信息

        commondata = ssInterface.SKF_GenRandom(device, 8);  //生成8字节随机数
        if (commondata.getCode() == 0) {
            // The padding is required because sm4EcbEnc encrypts exactly one 16-byte block, and 8
            // random bytes alone would be too short for processBlock.
            String strRandom = GPUtils.ByteArrayToHexString(commondata.getbData()) + "0000000000000000";//8字节随机数+8字节0x00

            String strEncrytData = sm4EcbEnc(authKey, strRandom);//加密数据
            commondata_encrytData = ssInterface.SKF_DevAuth(device, strEncrytData);
            if (commondata_encrytData.getCode() != 0) return null;
        }
        else return null;

        return device;
    }

    /**
     * Gives 0 on a successful disconnect and -1 otherwise; callers turn -1 into their own failure
     * result.
     */
    private int ReleaseDevice(DEVICE device) {
        if (ssInterface.SKF_DisconnectDev(device).getCode() != 0) return -1;
        return 0;
    }

    /**
     * Returns an opened application with the user PIN verified, creating the application if it is
     * not listed and making sure the container named containerName exists. The container handle
     * opened here is not returned; callers reopen it through GetContainer. Null when device is
     * null or any step fails.
     */
    private APPLICATION GetApplication(DEVICE device, String strAppName) {
        String strPin;

        if (device == null) return null;

        COMMONDATA commondata = ssInterface.SKF_EnumApplication(device);
        if (commondata.getCode() == 0) {
            // Membership below is a substring test on this text, so any listed name containing
            // strAppName counts as present.
            String strData = GetValueFromJsonString(commondata, "data");
            // A non-empty stored PIN wins; otherwise the fallback is used and stored, so from then
            // on every verify reads the stored value.
            if (SharedPreferenceUtil.getPIN(context) != null && !SharedPreferenceUtil.getPIN(context).equals(""))
                strPin = SharedPreferenceUtil.getPIN(context);
            else {
                strPin = userPin;
                SharedPreferenceUtil.setPIN(context, "11112222");
            }

            if(strData.indexOf(strAppName) < 0) {
                // Creation takes adminPin and the chosen user PIN, so the stored or fallback PIN
                // becomes the new application's user PIN. A failed creation shows up as a failed
                // SKF_OpenApplication below, which returns null.
                ssInterface.SKF_CreateApplication(device,
                        strAppName,
                        adminPin,
                        (byte) 0x85,
                        strPin,
                        (byte) 0x86,
                        0xFF);
                commondata = ssInterface.SKF_EnumApplication(device);
            }

            APPLICATION application = ssInterface.SKF_OpenApplication(device, strAppName);
            if (application.getCode() != 0) return null;

            // A wrong or blocked PIN stops here with null, so no container or key operation runs.
            COMMONDATA commondata1 = ssInterface.SKF_VerifyPIN(application, 1, strPin);//验证用户口令
            if (commondata1.getCode() != 0) return null;

            CONTAINER container = ssInterface.SKF_OpenContainer(application, containerName);
            if (container.getCode() != 0) {
                if (ssInterface.SKF_CreateContainer(application, containerName).getCode() != 0) return null;
                container = ssInterface.SKF_OpenContainer(application, containerName);
                if (container.getCode() != 0) return null;
            }

            return application;
        }

        return null;
    }

    /**
     * Verifies the user PIN again and opens the container, creating it once if opening fails.
     * Callers pass GetApplication's result straight in, so a failed GetApplication arrives here as
     * null and yields null.
     */
    private CONTAINER GetContainer(APPLICATION application, String strContainerName) {
        String strPin;

        if (application == null) return null;

        if (SharedPreferenceUtil.getPIN(context) != null && !SharedPreferenceUtil.getPIN(context).equals(""))
            strPin = SharedPreferenceUtil.getPIN(context);
        else {
            strPin = userPin;
            SharedPreferenceUtil.setPIN(context, "11112222");
        }

        COMMONDATA commondata1 = ssInterface.SKF_VerifyPIN(application, 1, strPin); //验PIN
        if (commondata1.getCode() != 0) return null;

        CONTAINER container = ssInterface.SKF_OpenContainer(application, strContainerName);
        if (container.getCode() != 0) {
            if (ssInterface.SKF_CreateContainer(application, strContainerName).getCode() != 0) return null;

            container = ssInterface.SKF_OpenContainer(application, strContainerName);
            if (container.getCode() != 0) return null;
        }

        return container;
    }

    /**
     * Deletes the shared container and recreates it under the same name right away, so later calls
     * find a freshly created container. Returns 0 only when every step, including close and
     * release, succeeds.
     */
    public int DeleteContainer(){
        String strPin;

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        if (device == null)
            return -1;

        APPLICATION application = GetApplication(device, appName);
        if (application == null)
            return -1;

        if (SharedPreferenceUtil.getPIN(context) != null && !SharedPreferenceUtil.getPIN(context).equals(""))
            strPin = SharedPreferenceUtil.getPIN(context);
        else {
            strPin = userPin;
            SharedPreferenceUtil.setPIN(context, "11112222");
        }

        COMMONDATA commondata = ssInterface.SKF_VerifyPIN(application, 1, strPin);//验证用户口令
        if (commondata.getCode() != 0)
            return -1;

        commondata = ssInterface.SKF_DeleteContainer(application, containerName);
        if(commondata.getCode() != 0)
            return  -1;

        if (ssInterface.SKF_CreateContainer(application, containerName).getCode() != 0)    //创建容器
            return -1;

        commondata = ssInterface.SKF_CloseApplication(application);
        if (commondata.getCode() != 0)
            return -1;
        if (ReleaseDevice(device) != 0)
            return -1;

        return 0;
    }

    /**
     * Opens the application directly instead of through GetApplication, so nothing is created and
     * no PIN is verified first; SKF_ChangePIN checks the old PIN itself. After success the new PIN
     * goes into preferences, the place every later verify reads from. Without that write,
     * GetApplication would verify with the old PIN.
     */
    public int ChangeUserPin(String strUserPin, String strUserNewPin) {
        COMMONDATA commondata_changePin;
        COMMONDATA commondata_closeApplication;

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        if (device == null) return -1;

        COMMONDATA commondata = ssInterface.SKF_EnumApplication(device);
        if (commondata.getCode() != 0) return -1;

        APPLICATION application = ssInterface.SKF_OpenApplication(device, appName);
        if (application.getCode() != 0) return -1;

        commondata_changePin = ssInterface.SKF_ChangePIN(application, 1, strUserPin, strUserNewPin);//修改PIN
        // On failure the application and device are closed before returning, so the slot is not
        // left connected.
        if (commondata_changePin.getCode() != 0) {
            ssInterface.SKF_CloseApplication(application);
            ReleaseDevice(device);
            return -1;
        }

        SharedPreferenceUtil.setPIN(context, strUserNewPin);

        commondata_closeApplication = ssInterface.SKF_CloseApplication(application);//关闭应用
        if (commondata_closeApplication.getCode() != 0) return -1;
        if(ReleaseDevice(device) != 0) return -1;

        return 0;
    }

    /**
     * Uses the admin PIN to set strNewUserPin as the user PIN through SKF_UnblockPIN, then stores
     * it in preferences, as ChangeUserPin does.
     */
    public int ResetUserPin(String strNewUserPin) {
        COMMONDATA commondata_unblockPin;
        COMMONDATA commondata_closeApplication;

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        if (device == null) return -1;

        COMMONDATA commondata = ssInterface.SKF_EnumApplication(device);
        if (commondata.getCode() != 0) return -1;

        APPLICATION application = ssInterface.SKF_OpenApplication(device, appName);
        if (application.getCode() != 0) return -1;

        commondata_unblockPin = ssInterface.SKF_UnblockPIN(application, adminPin, strNewUserPin);
        if (commondata_unblockPin.getCode() != 0) return -1;

        SharedPreferenceUtil.setPIN(context, strNewUserPin);

        commondata_closeApplication = ssInterface.SKF_CloseApplication(application);//关闭应用
        if (commondata_closeApplication.getCode() != 0) return -1;
        if(ReleaseDevice(device) != 0) return -1;

        return 0;
    }

    /**
     * Generates an SM2 key pair inside the shared container with algorithm id SGD_SM2_1;
     * GetPublicKey and GetSignData export its public half.
     */
    public int GenSM2KeyPair() {
        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        if (device == null) return -1;

        APPLICATION application = GetApplication(device, appName);
        if (application == null) return -1;

        CONTAINER container = GetContainer(application, containerName);
        if (container == null) return -1;

        ECCPUBLICKEYBLOB commondata_keyPair = ssInterface.SKF_GenECCKeyPair(container, SGD_SM2_1);//产生密钥对
        if (commondata_keyPair.getCode() != 0) return -1;

        if (ssInterface.SKF_CloseContainer(container).getCode() != 0) return -1;
        if (ssInterface.SKF_CloseApplication(application).getCode() != 0) return -1;
        if (ReleaseDevice(device) != 0) return -1;

        return 0;
    }

    /**
     * Exports the signing public key (true selects it, per the comment below) and builds a 65-byte
     * uncompressed point: 0x04, then 32 bytes of X, then 32 bytes of Y.
     */
    public byte[] GetPublicKey() {
        ECCPUBLICKEYBLOB eccpublickeyblob;
        byte publicKey[] = new byte[65];

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        if (device == null) return null;

        APPLICATION application = GetApplication(device, appName);
        if (application == null) return null;

        CONTAINER container = GetContainer(application, containerName);
        if (container == null) return null;

        eccpublickeyblob = ssInterface.SKF_ExportPublicKey(container, true);//获取签名公钥
        // If export fails, a key pair is generated and the whole method runs again in a new
        // session; a failed generation returns null, otherwise the retry's result is returned.
        if (eccpublickeyblob.getCode() != 0) {
            if (GenSM2KeyPair() != 0) return null;

            return GetPublicKey();
        }

        //将签名公钥转换成65字节数组（0x04 + X + Y）
        byte[] XCoordinate = eccpublickeyblob.getXCoordinate();
        byte[] YCoordinate = eccpublickeyblob.getYCoordinate();

        int cnt = 0;
        publicKey[cnt] = 0x04;
        cnt++;
        // Only indices 32..63 of each coordinate array are copied, so the arrays must hold at
        // least 64 bytes with the value in the upper half. Example: X[32..63] lands at
        // publicKey[1..32] and Y[32..63] at publicKey[33..64].
        for (int i = 0; i < 32; i++) {
            publicKey[cnt] = XCoordinate[32 + i];
            cnt++;
        }
        for (int i = 0; i < 32; i++) {
            publicKey[cnt] = YCoordinate[32 + i];
            cnt++;
        }

        if (ssInterface.SKF_CloseContainer(container).getCode() != 0) return null;
        if (ssInterface.SKF_CloseApplication(application).getCode() != 0) return null;
        if (ReleaseDevice(device) != 0) return null;

        return publicKey;
    }

    /**
     * Hashes plain with SM3 on the card and signs the digest with the container's SM2 signing key,
     * returning the signature bytes as the card delivers them.
     */
    public byte[] GetSignData(byte[] plain) {
        COMMONDATA commondata_hash;
        COMMONDATA commondata_getData;

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        if (device == null) return null;

        APPLICATION application = GetApplication(device, appName);
        if (application == null) return null;

        CONTAINER container = GetContainer(application, containerName);
        if (container == null) return null;

        ECCPUBLICKEYBLOB eccpublickeyblob = ssInterface.SKF_ExportPublicKey(container, true);
        if (eccpublickeyblob.getCode() != 0) return null;

        String strPin;
        if (SharedPreferenceUtil.getPIN(context) != null && !SharedPreferenceUtil.getPIN(context).equals(""))
            strPin = SharedPreferenceUtil.getPIN(context);
        else {
            strPin = userPin;
            SharedPreferenceUtil.setPIN(context, "11112222");
        }

        // Passing the public key and user ID makes the SM3 digest cover the SM2 signer identity
        // value along with plain; a verifier must use the same key and the same "1234567812345678"
        // ID.
        HASH hash = ssInterface.SKF_DigestInit(device, SGD_SM3, eccpublickeyblob, "1234567812345678".getBytes());//SM2默认用户ID
        if (hash.getCode() != 0) return null;

        commondata_hash = ssInterface.SKF_Digest(hash, plain);
        if (commondata_hash.getCode() != 0) return null;
        byte[] digest = commondata_hash.getbData();

        // The hash handle is closed before signing, since signing needs only the digest bytes.
        if (ssInterface.SKF_CloseHandle(hash).getCode() != 0) return null;

        commondata_getData = ssInterface.SKF_ECCSignData(container, digest);
        if (commondata_getData.getCode() != 0) return null;
        byte sign[] = commondata_getData.getbData();

        if (ssInterface.SKF_CloseContainer(container).getCode() != 0) return null;
        if (ssInterface.SKF_CloseApplication(application).getCode() != 0) return null;
        if (ReleaseDevice(device) != 0) return null;

        return sign;
    }

    /**
     * Imports the certificate text as raw bytes in the platform default charset; ifSignCert picks
     * the signing or the other certificate slot of the container.
     */
    public int InstallCert(String strCert, boolean ifSignCert) {
        byte[] certstr = strCert.getBytes();

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        if (device == null) return -1;

        APPLICATION application = GetApplication(device, appName);
        if (application == null) return -1;

        CONTAINER container = GetContainer(application, containerName);
        if (container == null) return -1;

        if (ssInterface.SKF_ImportCertificate(container, ifSignCert, certstr).getCode() != 0) return -1;
        if (ssInterface.SKF_CloseContainer(container).getCode() != 0) return -1;
        if (ssInterface.SKF_CloseApplication(application).getCode() != 0) return -1;
        if (ReleaseDevice(device) != 0) return -1;

        return 0;
    }

    /**
     * Exports the chosen certificate and decodes it as UTF-8 text. If export fails, cert stays
     * null but the session is still closed, so null covers both export and teardown failures.
     */
    public String GetCert(boolean ifSignCert) {
        COMMONDATA commondata_getCert;
        String cert = null;

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        if (device == null) return null;

        APPLICATION application = GetApplication(device, appName);
        if (application == null) return null;

        CONTAINER container = GetContainer(application, containerName);
        if (container == null) return null;

        commondata_getCert = ssInterface.SKF_ExportCertificate(container, ifSignCert);
        if (commondata_getCert.getCode() == 0) {
            byte[] cert64base = commondata_getCert.getbData();
            cert = new String(cert64base, StandardCharsets.UTF_8);
        }

        if (ssInterface.SKF_CloseContainer(container).getCode() != 0) return null;
        if (ssInterface.SKF_CloseApplication(application).getCode() != 0) return null;
        if (ReleaseDevice(device) != 0) return null;

        return cert;
    }

    /**
     * Round trip with a card session key. SKF_ECCExportSessionKey generates the key and wraps it
     * under the container's own signing public key. The key handle then encrypts 48 bytes, three
     * 16-byte blocks. The wrapped blob is imported back, and the ciphertext is decrypted with the
     * original handle.
     */
    public void testEncrypt() {
        ECCPUBLICKEYBLOB enccert = null;
        CONTAINER                   container;
        DEVICE                      device;
        APPLICATION application;

        device = GetDevice(simChoosed);      //连接选中的SIM卡
        application = GetApplication(device, appName);
        container = GetContainer(application, containerName);
        if (container == null) return;

        enccert =  ssInterface.SKF_ExportPublicKey(container,true);
        CIPHER_KEY cipher_key = ssInterface.SKF_ECCExportSessionKey(container, SGD_SMS4_ECB, enccert);
        KEY key = cipher_key.getKey();

        BLOCKCIPHERPARAM                      blockcipherparam;
        blockcipherparam = new BLOCKCIPHERPARAM();
        blockcipherparam.setIV("");
        blockcipherparam.setIVLen(0);
        blockcipherparam.setPaddingType(0);
        ssInterface.SKF_EncryptInit(key, blockcipherparam);
        COMMONDATA ret = ssInterface.SKF_Encrypt(key, GPUtils.convertHexStringToByteArray("112233445566778899001122334455661122334455667788990011223344556611223344556677889900112233445566"));
        byte[] enc = ret.getbData();
        ssInterface.SKF_ImportSessionKey(container, SGD_SMS4_ECB, cipher_key.getCipherblob());
        ssInterface.SKF_DecryptInit(key, blockcipherparam);
        ssInterface.SKF_Decrypt(key, enc);
    }

    /**
     * The same 48-byte ECB round trip, but with a 16-byte key given in clear through
     * SKF_SetSymmKey instead of a wrapped session key.
     */
    public void testEncrypt1() {
        CONTAINER                   container;
        DEVICE                      device;
        APPLICATION application;

        device = GetDevice(simChoosed);      //连接选中的SIM卡
        application = GetApplication(device, appName);
        container = GetContainer(application, containerName);
        if (container == null) return;
        KEY key = ssInterface.SKF_SetSymmKey(device, GPUtils.convertHexStringToByteArray("11223344556677889900112233445566"), SGD_SMS4_ECB);

        BLOCKCIPHERPARAM blockcipherparam = null;
        blockcipherparam = new BLOCKCIPHERPARAM();
        blockcipherparam.setIV("");
        blockcipherparam.setIVLen(0);
        blockcipherparam.setPaddingType(0);
        ssInterface.SKF_EncryptInit(key, blockcipherparam);
        COMMONDATA ret = ssInterface.SKF_Encrypt(key, GPUtils.convertHexStringToByteArray("112233445566778899001122334455661122334455667788990011223344556611223344556677889900112233445566"));
        byte[] enc = ret.getbData();

        ssInterface.SKF_DecryptInit(key, blockcipherparam);
        ssInterface.SKF_Decrypt(key, enc);
    }

    /**
     * Round trip through the public Encrypt and Decrypt with a fixed 16-byte hex key; each call
     * opens and closes its own session.
     */
    public void testEncrypt2() {
        String enc = Encrypt("112233445566778899001122334455661122334455667788990011223344556611223344556677889900112233445566","2EF082AF06214CD07E8ED4AA89250FCB");
        Decrypt(enc,"2EF082AF06214CD07E8ED4AA89250FCB");
    }

    /**
     * Imports an enveloped key pair into the container. When teardown succeeds, the card's own
     * import code is returned, so a nonzero code passes through; a teardown failure gives -1.
     */
    public int importEncKeyPair(ENVELOPEDKEYBLOB keyBlob) {
        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        APPLICATION application = GetApplication(device, appName);
        CONTAINER container = GetContainer(application, containerName);
        if (container == null) return -1;

        int ret = ssInterface.SKF_ImportECCKeyPair(container, keyBlob).getCode();

        if (ssInterface.SKF_CloseContainer(container).getCode() != 0) return -1;
        if (ssInterface.SKF_CloseApplication(application).getCode() != 0) return -1;
        if (ReleaseDevice(device) != 0) return -1;

        return ret;
    }

    /**
     * Rebuilds a CIPHERBLOB from a hex envelope and has the container unwrap it into an SM4 ECB
     * session key. That key then decrypts strCipher, and the plaintext comes back as hex.
     */
    public String OpenEnvelop(String strEnvelop, String strCipher) {
        String plain = null;
        CIPHERBLOB cipherBlob;

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        APPLICATION application = GetApplication(device, appName);
        CONTAINER container = GetContainer(application, containerName);
        if (container == null) return null;

        byte[] cipher_origin = GPUtils.convertHexStringToByteArray(strEnvelop);
        cipherBlob = new CIPHERBLOB();
        // 信封布局：1字节标识 + X(32) + Y(32) + HASH(32) + 密文(16)
        byte[] HASH = new byte[32];
        byte[] XCoordinate = new byte[32];
        byte[] YCoordinate = new byte[32];
        byte[] Cipher = new byte[16];

        // Offsets follow the layout above: byte 0 skipped, X at 1..32, Y at 33..64, HASH at
        // 65..96, cipher at 97..112. The envelope must decode to at least 113 bytes, or
        // System.arraycopy throws IndexOutOfBoundsException; bytes past 112 are ignored.
        System.arraycopy(cipher_origin, 1, XCoordinate, 0, 32);
        System.arraycopy(cipher_origin, 33, YCoordinate, 0, 32);
        System.arraycopy(cipher_origin, 65, HASH, 0, 32);
        System.arraycopy(cipher_origin, 97, Cipher, 0, 16);

        cipherBlob.setXCoordinate(XCoordinate);
        cipherBlob.setYCoordinate(YCoordinate);
        cipherBlob.setCipher(Cipher);
        cipherBlob.setCipherLen(16);
        cipherBlob.setHASH(HASH);

        KEY key = ssInterface.SKF_ImportSessionKey(container, SGD_SMS4_ECB, cipherBlob);

        BLOCKCIPHERPARAM                      blockcipherparam;
        blockcipherparam = new BLOCKCIPHERPARAM();
        blockcipherparam.setIV("");
        blockcipherparam.setIVLen(0);
        blockcipherparam.setPaddingType(0);

        ssInterface.SKF_DecryptInit(key, blockcipherparam);
        plain = GPUtils.ByteArrayToHexString(ssInterface.SKF_Decrypt(key, GPUtils.convertHexStringToByteArray(strCipher)).getbData());

        if (ssInterface.SKF_CloseContainer(container).getCode() != 0) return null;
        if (ssInterface.SKF_CloseApplication(application).getCode() != 0) return null;
        if (ReleaseDevice(device) != 0) return null;

        return plain;
    }

    /**
     * Loads strAESKey (hex) as an SM4 ECB key through SKF_SetSymmKey and encrypts the hex
     * plaintext on the card, returning uppercase hex. The empty IV and padding type 0 match every
     * other ECB call here, and the fixed test input is a multiple of the 16-byte block.
     */
    public String Encrypt(String strPlain, String strAESKey) {
        String enc = null;
        COMMONDATA ret;
        KEY key;
        BLOCKCIPHERPARAM  blockcipherparam;

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        APPLICATION application = GetApplication(device, appName);
        CONTAINER container = GetContainer(application,containerName);
        if (container == null) return null;

        blockcipherparam = new BLOCKCIPHERPARAM();
        blockcipherparam.setIV("");
        blockcipherparam.setIVLen(0);
        blockcipherparam.setPaddingType(0);
        key = ssInterface.SKF_SetSymmKey(device, GPUtils.convertHexStringToByteArray(strAESKey),SGD_SMS4_ECB);
        ssInterface.SKF_EncryptInit(key, blockcipherparam);

        ret = ssInterface.SKF_Encrypt(key, GPUtils.convertHexStringToByteArray(strPlain));
        // If encryption fails, enc stays null but teardown still runs; null therefore signals
        // either a card error or a teardown error.
        if (ret.getCode() == 0)
            enc = ByteArrayToHexString(ret.getbData());

        if (ssInterface.SKF_CloseContainer(container).getCode() != 0) return null;
        if (ssInterface.SKF_CloseApplication(application).getCode() != 0) return null;
        if (ReleaseDevice(device) != 0) return null;

        return enc;
    }

    /**
     * Inverse of Encrypt with the same key setup and block settings. The ciphertext hex goes
     * through HexStringToByteArray, so odd-length input throws IllegalArgumentException.
     */
    public String Decrypt(String strEnc, String strAESKey) {
        String dec = null;
        COMMONDATA ret;
        BLOCKCIPHERPARAM blockcipherparam;

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        APPLICATION application = GetApplication(device, appName);
        CONTAINER container = GetContainer(application, containerName);
        if (container == null) return null;

        KEY key = ssInterface.SKF_SetSymmKey(device, GPUtils.convertHexStringToByteArray(strAESKey), SGD_SMS4_ECB);

        blockcipherparam = new BLOCKCIPHERPARAM();
        blockcipherparam.setIV("");
        blockcipherparam.setIVLen(0);
        blockcipherparam.setPaddingType(0);
        byte[] cipherByte = HexStringToByteArray(strEnc);

        ssInterface.SKF_DecryptInit(key, blockcipherparam);
        ret = ssInterface.SKF_Decrypt(key, cipherByte);
        if (ret.getCode() == 0)
            dec = ByteArrayToHexString(ret.getbData());

        if (ssInterface.SKF_CloseContainer(container).getCode() != 0) return null;
        if (ssInterface.SKF_CloseApplication(application).getCode() != 0) return null;
        if (ReleaseDevice(device) != 0) return null;

        return dec;
    }

    /**
     * Sends one fixed command to the card, takes 20 hex digits (10 bytes) from the response text
     * and swaps each digit pair. Only the device is connected; no application or PIN is involved.
     */
    public String ReadICCID() {
        String strReadIccid = "";

        DEVICE device = GetDevice(simChoosed);      //连接选中的SIM卡
        if (device == null) return null;

        COMMONDATA commondata = ssInterface.SKF_Transmit(device, "0082001F054943434944");
        if (commondata.getCode() != 0) return null;

        String strIccid = commondata.getData();
        int tag = strIccid.indexOf("response");
        // The 20 characters start 11 characters after the beginning of "response": the 8 letters
        // of the key plus 3 more characters before the value.
        strIccid = strIccid.substring(tag + 11, tag + 11 + 20);

        // ICCID每字节高低半字节互换
        for (int i = 0; i < 10; i++) {
            // Example: "981032" becomes "890123", since reverse on a 2-character string swaps its
            // two characters.
            String ts = strIccid.substring(i * 2, i * 2 + 2);
            String ts1 = reverse(ts);
            strReadIccid +=ts1;
        }

        if (ReleaseDevice(device) != 0) return null;

        return strReadIccid;
    }

    /**
     * Returns the characters in reverse order, swapping from both ends towards the middle; "" and
     * single characters come back unchanged, and null throws IllegalArgumentException.
     */
    public static String reverse(String input) {
        if (input == null || input.length() < 0) {
            throw new IllegalArgumentException("Please provide an input!");
        }
        char[] charArray = input.toCharArray();
        for (int i = 0, j = charArray.length - 1; j > i; i++, j--) {
            char c = charArray[i];
            charArray[i] = charArray[j];
            charArray[j] = c;
        }
        return new String(charArray);
    }

    /**
     * Appends Integer.toHexString of each char with no zero padding: "A" gives "41", but a char
     * below 0x10 gives a single digit, so the output can't be split back into pairs.
     */
    private static String asciiToHex(String inputStr) {
        StringBuilder sb = new StringBuilder();
        char[] chars = inputStr.toCharArray();
        for (char aChar : chars) {
            String hex = Integer.toHexString(aChar);
            sb.append(hex);
        }
        String result = sb.toString();
        return result;
    }

    /**
     * Turns each two-digit pair into one char, e.g. "4142" gives "AB". Odd-length input throws
     * StringIndexOutOfBoundsException on the last pair; null is logged, then RuntimeException is
     * thrown.
     */
    public String hexStringToAscii(String hexStr) {

        if (hexStr == null) {
            Log.v("hexStringToAscii", "hexStr == null");
            throw new RuntimeException();
        }

        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < hexStr.length(); i += 2) {
            String hex = hexStr.substring(i, i + 2);
            int ascii = Integer.parseInt(hex, 16);
            sb.append((char) ascii);
        }
        String result = sb.toString();
        return result;
    }

    /**
     * Flattens a result JSON into "code tips data\n". optInt gives 0 for a missing code, while
     * unparseable JSON leaves code at -1, e.g. "-1  \n"; null input gives the text "null".
     */
    public String FormatJsonString(String jsonString) {
        String strResult = "";
        int code = -1;
        String tips = "";
        String data = "";

        if (jsonString == null) return "null";

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            code = jsonObject.optInt("code");
            tips = jsonObject.optString("tips");
            data = jsonObject.optString("data");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        strResult = "" + code + " " + tips + " " + data + "\n";
        return strResult;
    }

    /**
     * Same formatting, applied to the JSON text carried by a COMMONDATA.
     */
    public String FormatJsonString(COMMONDATA cmd) {
        String strResult = "";
        String jsonString = cmd.getJsonData();
        int code = -1;
        String tips = "";
        String data = "";

        if (jsonString == null) return "null";

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            code = jsonObject.optInt("code");
            tips = jsonObject.optString("tips");
            data = jsonObject.optString("data");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        strResult = "" + code + " " + tips + " " + data + "\n";
        return strResult;
    }

    /**
     * Returns code as decimal text, tips or data; any other keyName yields "", and null JSON
     * yields the four-letter text "null" rather than a Java null.
     */
    public String GetValueFromJsonString(String jsonString, String keyName) {
        String strResult = "";
        int code = -1;
        String tips = "";
        String data = "";

        if (jsonString == null) return "null";

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            code = jsonObject.optInt("code");
            tips = jsonObject.optString("tips");
            data = jsonObject.optString("data");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (keyName.equals("code"))
            strResult = "" + code;

        if (keyName.equals("tips"))
            strResult = tips;

        if (keyName.equals("data"))
            strResult = data;

        return strResult;
    }

    /**
     * Same lookup on a COMMONDATA's JSON; GetApplication uses it to read the application list from
     * "data".
     */
    public String GetValueFromJsonString(COMMONDATA cmd, String keyName) {
        String strResult = "";
        String jsonString = cmd.getJsonData();
        int code = -1;
        String tips = "";
        String data = "";

        if (jsonString == null) return "null";

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            code = jsonObject.optInt("code");
            tips = jsonObject.optString("tips");
            data = jsonObject.optString("data");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (keyName.equals("code"))
            strResult = "" + code;

        if (keyName.equals("tips"))
            strResult = tips;

        if (keyName.equals("data"))
            strResult = data;

        return strResult;
    }


    /**
     * Packs each pair of hex digits into one byte, high digit first; e.g. "1A" gives (1 << 4) + 10
     * = 26 = 0x1A. Odd length throws before any conversion.
     */
    public static byte[] HexStringToByteArray(String hexString) throws IllegalArgumentException {
        int len = hexString.length();
        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }
        byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters
        for (int i = 0; i < len; i += 2) {
            // Convert each character into a integer (base-16), then bit-shift into place
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }
    /**
     * Produces uppercase hex, two digits per byte, in input order.
     */
    public static String ByteArrayToHexString(byte[] bytes){
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2]; // Each byte has two hex characters (nibbles)
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // The mask is needed because byte -1 sign-extends to int -1, whose >>> 4 would be an
            // out-of-range index; masked, it is 255 and yields "FF".
            v = bytes[j] &0xFF; // Cast bytes[j] to int, treating as unsigned value
            hexChars[j * 2] = hexArray[v >>> 4]; // Select hex character from upper nibble
            hexChars[j * 2 + 1] = hexArray[v & 0x0F]; // Select hex character from lower nibble
        }

        return new String(hexChars);
    }
    /**
     * Encrypts exactly one 16-byte block with BouncyCastle's SM4 in software. strKey must be 32
     * hex characters and strData at least 32; data past the first block is ignored, and shorter
     * data makes processBlock throw.
     */
    public String sm4EcbEnc(String strKey, String strData) {
        byte[] key = HexStringToByteArray(strKey);
        byte[] cipher = HexStringToByteArray(strData);
        byte[] out = new byte[16];

        SM4Engine engine = new SM4Engine();
        KeyParameter kp = new KeyParameter(key);

        engine.init(true, kp);
        engine.processBlock(cipher, 0, out, 0);
        return ByteArrayToHexString(out);
    }

    /**
     * Lets callers poll until onEnumDev has handled a successful enumeration.
     */
    public boolean getDevDetectFlag() {
        return devDetectComplete;
    }

    /**
     * Null until detection completes, and still null afterwards if no slot authenticated.
     */
    public String getDevList() {
        return devDetectComplete ? skfDeviceList : null;
    }

    /**
     * Takes effect on later application creation in GetApplication and on unblocking in
     * ResetUserPin; nothing is sent to the card here.
     */
    public void setAdminPin(String pin){
        adminPin = pin;
    }
}
