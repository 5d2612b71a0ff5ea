/*
 * Declares the card operations as one package-private contract, grouped by the objects they act
 * on: a DEVICE found by EnumDev and ConnectDev, APPLICATIONs opened on that device, CONTAINERs
 * inside an application, and KEY, HASH and MAC objects built from those. Each call takes the
 * object returned by an earlier step, so callers connect, open an application, open a container
 * and only then work with keys. Closing takes the string IDs (applicationID, containerID, handle)
 * rather than the objects. Only WaitForDevEvent declares a checked exception.
 */
package com.valvivo.cardSDKLib;

import android.content.Context;

/**
 * IC卡接口
 */
interface BaseCardInterface {
    //    *************Application
    //创建应用
    APPLICATION CreateApplication(DEVICE device, String appName, String adminPin, byte uiAdminPinRetryCount, String userPin, byte uiUserPinRetryCount, long CreateFileRights);

    //删除应用
    COMMONDATA DeleteApplication(DEVICE device, String appName);

    //枚举应用
    COMMONDATA EnumApplication(DEVICE device);

    //打开应用
    APPLICATION OpenApplication(DEVICE device, String appName);

    //关闭应用
    COMMONDATA CloseApplication(String applicationID);
//**************************************************************************************************************

    //    *************Container
    //创建容器
    CONTAINER CreateContainer(APPLICATION application, String containerName);

    //删除容器
    COMMONDATA DeleteContainer(APPLICATION application, String containerName);

    //枚举容器
    COMMONDATA EnumContainer(APPLICATION application);

    //打开容器
    CONTAINER OpenContainer(APPLICATION application, String containerName);

    //关闭容器
    COMMONDATA CloseContainer(String containerID);

    //关闭句柄
    COMMONDATA CloseHandle(String handle);
//**************************************************************************************************************

    //    *************device
    //扫描设备
    boolean EnumDev(Context context);

    //等待设备插入或拔出
    COMMONDATA WaitForDevEvent() throws InterruptedException;

    //取消等待设备
    COMMONDATA CancelWaitForDevEvent();

    //连接设备
    DEVICE ConnectDev(String devName);//devName是扫描到的设备名称

    //断开设备
    COMMONDATA DisconnectDev(DEVICE device);

    //获取设备状态,
    COMMONDATA GetDevState(String devName);

    //设备认证
    COMMONDATA DevAuth(DEVICE device, String authKey);

    //修改设备认证密钥
    COMMONDATA ChangeDevAuthKey(DEVICE device, byte[] newAuthKey);

    //发送APDU
    COMMONDATA Transmit(DEVICE device, String command);

    //设置设备标签
    COMMONDATA SetLabel(DEVICE device, String labelName);

    //取随机数
    COMMONDATA GenRandom(DEVICE device, long RandomLen);

    //导入会话密钥
    KEY ImportSessionKey(CONTAINER container, long algID, CIPHERBLOB cipherBlob);

    /**
     * Variant of ImportSessionKey that takes the wrapped key as raw bytes plus an existing KEY in
     * place of a CIPHERBLOB; it still needs an open CONTAINER.
     */
    KEY ImportSessionKey2(CONTAINER container, long algID, byte[] data, KEY keyHandle);

    //设置对称密钥
    KEY SetSymmKey(DEVICE device, byte[] keyData, long AlgId);

    /**
     * Takes a name and a string value for one device; GetDynamicInfo below takes the same device
     * and name, so the name is what links the two calls.
     */
    COMMONDATA SaveDynamicInfo(DEVICE device, String name, String value);

    /**
     * Answers with a COMMONDATA rather than a plain String for the name given to SaveDynamicInfo.
     */
    COMMONDATA GetDynamicInfo(DEVICE device, String name);

    //获取设备信息
    DEVINFO GetDevInfo(DEVICE devBase);

    //**************************************************************************************************************

    //    *************pin
    //获取PIN码信息
    PININFO GetPINInfo(APPLICATION application, long PinType);

    //校验PIN
    COMMONDATA VerifyPIN(APPLICATION application, long PinType, String pin);

    //修改PIN
    COMMONDATA ChangePIN(APPLICATION application, long PinType, String oldPin, String newPin);

    //解锁用户PIN
    COMMONDATA UnblockPIN(APPLICATION application, String adminPin, String newUserPin);

    //清除安全状态
    COMMONDATA ClearSecureState(APPLICATION application);

    //**************************************************************************************************************

    //    *************file
    //创建文件
    COMMONDATA CreateFile(APPLICATION application, String fileName, long NameLen, long ReadRights, long WriteRights);

    //删除文件
    COMMONDATA DeleteFile(APPLICATION application, String fileName);

    //枚举文件
    COMMONDATA EnumFiles(APPLICATION application);

    //获取文件信息
    FILEATTRIBUTE GetFileInfo(APPLICATION application, String fileName);

    //读文件
    COMMONDATA ReadFile(APPLICATION application, String fileName, long Offset, long Read_len);

    //写文件
    COMMONDATA WriteFile(APPLICATION application, String fileName, long Offset, byte[] writeData);
//**************************************************************************************************************

    //    *************ECC
    //生成ECC签名密钥对
    ECCPUBLICKEYBLOB GenECCKeyPair(CONTAINER container, long algId);

    //导入ECC密钥对
    COMMONDATA ImportECCKeyPair(CONTAINER container, ENVELOPEDKEYBLOB envelopedkeyBlob);

    //导出公钥
    ECCPUBLICKEYBLOB ExportPublicKey(CONTAINER container, boolean signFlag);

    //外部ECC公钥加密
    CIPHERBLOB ExtECCEncrypt(DEVICE device, ECCPUBLICKEYBLOB pubKeyBlob, byte[] plainText);

    //ECC私钥签名
    COMMONDATA ECCSignData(CONTAINER container, byte[] pbDataForSign);

    //ECC公钥验签
    COMMONDATA ECCVerify(DEVICE device, ECCPUBLICKEYBLOB pubKey, byte[] pbData, ECCSIGNATUREBLOB sign);
//**************************************************************************************************************

    //**************************************************************************************************************

    //    *************Cert
    //导入证书
    COMMONDATA ImportCertificate(CONTAINER container, boolean signFlag, byte[] certData);

    //导出证书
    COMMONDATA ExportCertificate(CONTAINER container, boolean signFlag);
//**************************************************************************************************************

    //    *************Crypt
    //使用ECC密钥协商生成协商数据并计算会话密钥
    AGREEMENT_KEY GenerateAgreementDataAndKeyWithECC(CONTAINER container,
                                                     long algoid,
                                                     ECCPUBLICKEYBLOB sponsorPubBlob,
                                                     ECCPUBLICKEYBLOB sponsorTempPubBlob,
                                                     byte[] responseTempPubID,
                                                     byte[] responseTempPubBlob);

    //使用ECC密钥协商生成协商参数
    AGREEMENT GenerateAgreementDataWithECC(CONTAINER container,
                                           long algoid,
                                           byte[] responseTempPubID);

    //使用ECC密钥协商生成会话密钥
    KEY GenerateKeyWithECC(AGREEMENT agreement,
                           ECCPUBLICKEYBLOB responseBlob,
                           ECCPUBLICKEYBLOB responseTempPubBlob,
                           byte[] selfTempPubID);

    //导出会话密钥
    CIPHER_KEY ECCExportSessionKey(CONTAINER container, long algo, ECCPUBLICKEYBLOB pubKeyBlob);

    //清空会话密钥
    COMMONDATA clearSessionKey();


    //**************************************************************************************************************
    //消息摘要初始化
    HASH DigestInit(DEVICE device, long algID, ECCPUBLICKEYBLOB pubKey, byte[] id);

    //多包消息摘要
    COMMONDATA DigestUpdate(HASH hash, byte[] Data);

    //结束多包消息摘要
    COMMONDATA DigestFinal(HASH hash);

    //单包消息摘要计算
    COMMONDATA Digest(HASH hash, byte[] data);

    //消息鉴别码计算初始化
    MAC MacInit(KEY key, BLOCKCIPHERPARAM GMParam);

    //分组密码运算初始化
    COMMONDATA EncryptInit(KEY key, BLOCKCIPHERPARAM GMParam);

    /**
     * Decryption counterpart of EncryptInit with the same KEY and BLOCKCIPHERPARAM arguments;
     * Decrypt, DecryptUpdate and DecryptFinal below take that same KEY, so the KEY object ties the
     * whole sequence together.
     */
    COMMONDATA DecryptInit(KEY key, BLOCKCIPHERPARAM GMParam);

    //多包加密
    COMMONDATA EncryptUpdate(KEY key, byte[] Data);

    //多包解密
    COMMONDATA DecryptUpdate(KEY key, byte[] Data);

    //单包加密
    COMMONDATA Encrypt(KEY key, byte[] Data);

    //单包解密
    COMMONDATA Decrypt(KEY key, byte[] Data);

    //结束多包加密
    COMMONDATA EncryptFinal(KEY key);

    //结束多包解密
    COMMONDATA DecryptFinal(KEY key);

    //单包消息鉴别码
    COMMONDATA Mac(MAC mac, byte[] Data);

    //多包消息鉴别码
    COMMONDATA MacUpdate(MAC mac, byte[] Data);

    //多包消息鉴别码结束
    COMMONDATA MacFinal(MAC mac);

    /**
     * Reports the type of an opened container in a COMMONDATA; CONTAINER separately keeps its own
     * conType byte.
     */
    COMMONDATA GetContainerType(CONTAINER container);

    /**
     * Works on the DEVICE with a raw byte array, unlike VerifyPIN and ChangePIN, which take an
     * APPLICATION, a PIN type and String PINs.
     */
    COMMONDATA SetPIN(DEVICE device, byte[] array);

    /**
     * Takes only the DEVICE, with no PIN type or application, the same scope as SetPIN.
     */
    COMMONDATA GetPIN(DEVICE device);

    /**
     * Plain boolean status checks with no result object, unlike most calls in this interface.
     */
    boolean getServiceStatus();

    boolean getConnectStatus();

    /**
     * Lifecycle hooks with no return value, so nothing reports whether they succeeded.
     */
    void onDisconnect();

    void closeService();

}
