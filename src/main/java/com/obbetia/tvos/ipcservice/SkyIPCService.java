/*
 * Bound service that acts as the hub for commands passed between processes. Clients get a
 * transport ID and register an ICmdReceiver under it with a module name. They look up other
 * modules' IDs by name and send header and body bytes to a target ID, one-way or waiting for a
 * reply. Two maps hold the shared state: ID to receiver, and module name to ID. A
 * RemoteCallbackList clears both when a client process dies. On creation the service also parses
 * the boot queue off the main thread, then starts the checker and boot services on the main
 * looper.
 */
package com.obbetia.tvos.ipcservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.obbetia.framework.skysdk.ipc.ICmdReceiver;
import com.obbetia.framework.skysdk.ipc.IIPCConnector;
import com.obbetia.framework.skysdk.ipc.SkyContext;
import com.obbetia.framework.skysdk.schema.ParcelableUtil;
import com.obbetia.framework.skysdk.schema.SkyCmdHeader;
import com.obbetia.tvos.checker.CheckerManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SkyIPCService extends Service {

    private BootQueueHandler bqhandler; 
    private SkyRemoteCallBackList skyRemoteCallBackList = new SkyRemoteCallBackList();
    /**
     * Transport ID to the receiver handling commands for it; concurrent because binder calls
     * arrive on several threads.
     */
    private ConcurrentHashMap<Integer, ICmdReceiver> cmdReceiverMap = new ConcurrentHashMap<Integer, ICmdReceiver>();
    /**
     * Module name to transport ID, used to resolve targets by name.
     */
    private ConcurrentHashMap<String, Integer> tansportIdMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Static, so IDs keep rising for the life of the process; the first ID is 1, leaving 0 free to
     * mean not found.
     */
    private static AtomicInteger currenttransportId = new AtomicInteger(1);
    
	@Override
	public void onCreate() {
		// Set first, so ServiceDispatch, SkyAppService and the checker have a context when the
		// boot thread runs.
		SkyContext.context = this;
		
		bqhandler = new BootQueueHandler(getMainLooper());
		new Thread(new Runnable(){

			@Override
			public void run() {
				ServiceDispatch.getInstance().parseBootQueue();
				// Message 0 moves the rest of boot onto the main looper only after parsing ends,
				// so startServices sees the full queue.
				bqhandler.sendEmptyMessage(0);
			}}).start();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mIPCStub;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

    public class BootQueueHandler extends Handler{

		public BootQueueHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				CheckerManager.getChecker().start();
				ServiceDispatch.getInstance().startServices();				
			}
		}
    	
    }
    
    
    private final IIPCConnector.Stub mIPCStub = new IIPCConnector.Stub() {
		
		@Override
		public int getTransportID() throws RemoteException {
			// Example: the first three calls return 1, 2 and 3; IDs are never reused after
			// removal.
			return currenttransportId.getAndIncrement();
		}
		
		@Override
		public void send(int targetTransportID, byte[] header, byte[] body)
				throws RemoteException {
			// Sends to an unknown ID are dropped silently.
			ICmdReceiver receiver = cmdReceiverMap.get(targetTransportID);
			if (receiver != null) {
				SkyCmdHeader cmdheader = ParcelableUtil.unmarshall(header,
						SkyCmdHeader.CREATOR);
				// The source ID is parsed from the header's source ID text, so it must be numeric;
				// a NumberFormatException here is not caught.
				int sourceId = Integer.valueOf(cmdheader.getSourceId()
						.toString());
				try {
					receiver.onReceive(sourceId, header, body);
				} catch (Exception e) {

					e.printStackTrace();
				}

			}
		}
		
		@Override
		public byte[] sendWithAck(int targetTransportID, byte[] header, byte[] body)
				throws RemoteException {
			ICmdReceiver receiver = cmdReceiverMap.get(targetTransportID);
			byte[] data;
			if (receiver != null) {
				SkyCmdHeader cmdheader = ParcelableUtil.unmarshall(header,
						SkyCmdHeader.CREATOR);
				int sourceId = Integer.valueOf(cmdheader.getSourceId()
						.toString());
				try {
					data = receiver.onReceiveSync(sourceId, header, body);
					// Callers always get a non-null array: empty for a null reply, a receiver
					// failure or an unknown target.
					if (data == null) {
						data = new byte[0];
					}
				} catch (Exception e) {

					e.printStackTrace();
					data = new byte[0];
				}

			} else {
				data = new byte[0];
			}
			return data;
		}
		
		@Override
		public void addReceiver(int targetTransportID, String moduleName,
				ICmdReceiver receiver) throws RemoteException {
			// Registering again under the same ID or name replaces the earlier entry; the callback
			// list tells the service when this receiver's process dies.
			tansportIdMap.put(moduleName, targetTransportID);
			skyRemoteCallBackList.register(receiver);
			cmdReceiverMap.put(targetTransportID, receiver);

		}
		
		@Override
		public int getTargetTransportID(String targetServerName)
				throws RemoteException {
			if (tansportIdMap.containsKey(targetServerName)) {
				return tansportIdMap.get(targetServerName);
			}
			// 0 means no module is registered under that name.
			return 0;
		}
		
		@Override
		public void removeReceiver(int targetTransportID) throws RemoteException {
			ICmdReceiver receiver = cmdReceiverMap.remove(targetTransportID);
			if (receiver != null) {
				skyRemoteCallBackList.unregister(receiver);
			}
			// Only the first name mapped to this ID is removed.
			Set<String> keys = tansportIdMap.keySet();
			for (String key : keys) {
				if (targetTransportID == tansportIdMap.get(key)) {
					tansportIdMap.remove(key);
					break;
				}
			}
		}
	};
	
	/**
	 * Hooks client death so a dead receiver is dropped from both maps, not only from the callback
	 * list.
	 */
	public class SkyRemoteCallBackList extends RemoteCallbackList<ICmdReceiver> {
		@Override
		public void onCallbackDied(ICmdReceiver callback) {
			Log.d("IPCService", "onCallBackDied!");
			removeDiedCallBack(callback);
			super.onCallbackDied(callback);
		}
	}
    private void removeDiedCallBack(ICmdReceiver callback) {

		// Finds the first ID whose receiver equals the dead callback and removes it. It then
		// removes the first name mapped to that ID. If no ID matches, the name map is left
		// untouched.
		Set<Integer> set = cmdReceiverMap.keySet();
		Integer tempKey = null;
		for (Integer key : set) {
			if (cmdReceiverMap.get(key).equals(callback)) {
				cmdReceiverMap.remove(key);
				tempKey = key;
				break;
			}
		}

		Set<String> nameSet = tansportIdMap.keySet();
		for (String key : nameSet) {
			// compare by value, boxed ids above 127 are distinct objects
			if (tempKey != null && tempKey.equals(tansportIdMap.get(key))) {
				tansportIdMap.remove(key);
				break;
			}
		}
	}
}
