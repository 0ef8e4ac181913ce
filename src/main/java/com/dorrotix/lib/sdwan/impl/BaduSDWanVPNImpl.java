/*
 * Java entry points to a native library. An instance is configured with a client and encryption,
 * started with a buffer size and listener, then given UDP paths by id. Key/value access, pause and
 * resume, queue flushing and stat resets also run natively.
 */
package com.dorrotix.lib.sdwan.impl;

import com.dorrotix.lib.sdwan.SDWanVPNListener;

import java.util.ArrayList;

public class BaduSDWanVPNImpl
{
	public static int KEY_LENGTH = 4;

	static {
		System.loadLibrary("sdwan-vpn-lib");
		// Runs once when the class loads, after loadLibrary so that this native method can be
		// resolved.
		nativeInit(SDWanVPNListener.class);
	}

	// Native methods
	public static native void nativeInit (Class cls);
	public native int set (String key, ArrayList<String> value);
	public native ArrayList<String> get (String key);
	public native ArrayList<ArrayList<String>> getAll ();

    public native void createClient (int type, boolean tlsServer, String tlsAuthPath, String tlsKeyPath, String tlsCaPath);;
    public native void setEncryption (int method, int cipher1, String cipher2, int cipher3, String cipher4, int cipherType);

	public native int start(int mxBufSize, SDWanVPNListener listener);
	public native void stop ();

	public native void udpConnect (int pathId, String srcNic, String srcIp, String destNic, String destIp, int destPort);
	public native void udpDisconnect (int pathId);

	public native void pause ();
	public native void resume (int mxBufSize);

	public native void flushQueue ();
	public native void resetStats (int pathId);
	public native void resetRateStats (int pathId);
}
