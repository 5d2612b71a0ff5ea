/*
 * Pairs a KEY with a string cache for MAC work; both fields are package-private and set through
 * plain setters.
 */
package com.valvivo.cardSDKLib;

/**
 * SKF数据验证相关结构体
 */
public class MAC extends STRUCRESULT{
	KEY key;
	String cache;

    public String getCache() {
        return cache;
    }

    public KEY getKey() {
        return key;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public void setKey(KEY key) {
        this.key = key;
    }
}
