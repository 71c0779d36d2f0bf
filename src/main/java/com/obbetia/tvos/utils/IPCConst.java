/*
 * Declares one public string constant, TAG, for other classes to read.
 */
package com.obbetia.tvos.utils;

public class IPCConst {
	public static final String TAG = "SkyIPCService";
}
