/*
 * Declares JNI entry points for PIN, key, signing and certificate operations, implemented in
 * native-lib, which the static block loads when the class initializes; initial does nothing.
 */
package io.dcloud.uniplugin;

public class SkfTFCard {
    public void initial(){

    }
    public native int setAdminPin(String str);
    public native int setUserPin(String str);
    public native int changeUserPIN(String old, String newP);
    public native int resetUserPIN(String str);
    public native int genSM2KeyPair();
    public native byte[] getPublicKey();
    public native byte[] getSignData(byte[] data,int alg);
    public native int installCert(String cer);
    public native String getCert();
    public native int getDevice();
    static {
        System.loadLibrary("native-lib");
    }
}
