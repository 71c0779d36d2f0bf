/*
 * Launcher screen that shows its layout and starts SkyIPCService by class, so the IPC hub and its
 * boot sequence come up when the activity opens.
 */
package com.obbetia.tvos.ipcservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tianci.ipc.R;

public class IPCServiceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ipcservice);
		Intent intent = new Intent();
		intent.setClass(this, SkyIPCService.class);
		startService(intent);
	}
	
}
