// Stand-in for the TV platform SDK's command receiver: the callback that a module registers with the broker.
package com.obbetia.framework.skysdk.ipc;

interface ICmdReceiver {
    void onReceive(int sourceId, in byte[] header, in byte[] body);
    byte[] onReceiveSync(int sourceId, in byte[] header, in byte[] body);
}
