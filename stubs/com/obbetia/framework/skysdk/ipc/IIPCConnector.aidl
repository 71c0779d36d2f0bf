// Stand-in for the TV platform SDK's IPC broker interface: the methods that SkyIPCService implements.
package com.obbetia.framework.skysdk.ipc;

import com.obbetia.framework.skysdk.ipc.ICmdReceiver;

interface IIPCConnector {
    int getTransportID();
    void send(int targetTransportID, in byte[] header, in byte[] body);
    byte[] sendWithAck(int targetTransportID, in byte[] header, in byte[] body);
    void addReceiver(int targetTransportID, String moduleName, ICmdReceiver receiver);
    int getTargetTransportID(String targetServerName);
    void removeReceiver(int targetTransportID);
}
