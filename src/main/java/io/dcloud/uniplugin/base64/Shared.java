/*
 * Holds the 64-character standard Base64 alphabet and its '=' padding character.
 */
package io.dcloud.uniplugin.base64;

public class Shared {
	
	/** CONSTANTS
	----------------------------*/
	static String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	static char pad = '=';
	
}
