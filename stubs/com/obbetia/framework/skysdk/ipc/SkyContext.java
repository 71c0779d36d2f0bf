/* Stand-in for the TV platform SDK's SkyContext: the process-wide Context that SkyIPCService sets. */
package com.obbetia.framework.skysdk.ipc;

import android.content.Context;

public class SkyContext {
	public static Context context = null;
}
