/*
 * Reports a PIN's maximum and remaining retry counts and whether it is still the default PIN, on
 * top of the shared STRUCRESULT fields; the setters store values unchecked.
 */
package com.valvivo.cardSDKLib;

/**
 * PIN信息结构体
 */
public class PININFO extends STRUCRESULT{
	/**
	 * 最大重试次数
	 */
	int 		maxRetryCount;
	/**
	 * 当前剩余重试次数
	 */
	int 		remainRetryCount;
	/**
	 * 是否为默认口令
	 */
	boolean 	defaultPin;

	public int getMaxRetryCount(){
		return maxRetryCount;
	}
	public int getRemainRetryCount(){
		return remainRetryCount;
	}
	public boolean isDefaultPin(){
		return defaultPin;
	}
	public void setDefaultPin(boolean defaultPin) {
		this.defaultPin = defaultPin;
	}
	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}
	public void setRemainRetryCount(int remainRetryCount) {
		this.remainRetryCount = remainRetryCount;
	}
}
