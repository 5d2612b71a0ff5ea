package com.valvivo.cardSDKLib;

/**
 * Android 9 以下使用的卡服务，与 CommandPieService 行为相同
 */
public class CommandApduService extends CommandPieService {
}
