/*
 * Process-wide static fields for card state and the server address, with no locking around them.
 * getServerIp returns the system property when it is set, and otherwise the value last passed to
 * setServerIp.
 */
package io.dcloud.uniplugin.comutil;

/**
 * 卡片检测结果与服务器地址等全局状态
 */
public class ConstantUtil {
    /** 系统属性：给出时 getServerIp() 指向此地址（如本机的 CA 服务） */
    public static final String SERVER_IP_PROPERTY = "uniplugin.serverIp";

    public static boolean isHave = false;
    public static String iccid = "";
    public static boolean isFirst = false;
    public static String Pcert = "";
    // 卡所在卡槽："1" 为 SIM1，"0" 为 SIM2
    public static String sim_sit = "";

    private static String serverIp = "";

    public static void setServerIp(String ip) {
        serverIp = ip;
    }

    public static String getServerIp() {
        return System.getProperty(SERVER_IP_PROPERTY, serverIp);
    }
}
