/*
 * The calls a client's listener receives from the service: a device's state, two version numbers,
 * and start and stop. I360raSystemListenerProxy sends them with transaction codes in this order.
 */
package app.audio.upmix;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface. Every call can throw RemoteException when the other process is gone.
 */
public interface I360raSystemListener extends IInterface {
	void setCallback(boolean check, ParcelableDevice deviceInfo) throws RemoteException;
	void setDeviceListVersion(int version) throws RemoteException;
	void setDppackVersion(int version) throws RemoteException;
	void start() throws RemoteException;
	void stop() throws RemoteException;
}
