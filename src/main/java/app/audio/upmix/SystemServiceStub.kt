/*
 * Receives Binder transactions for a system-service interface and dispatches them by transaction
 * code. Each handler unmarshals its arguments, casts this object to
 * SystemMainService.ServiceBinder to do the work, and writes a reply. Every reply is a
 * no-exception header followed by an int of 1 or 0 for the result; getters then add a presence
 * marker and a parcelable filled in by the service. Listener binders arrive either as the local
 * object or wrapped in I360raSystemListenerProxy. Argument order and code numbers have to match
 * what the calling side writes.
 */
package app.audio.upmix

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException
import jp.co.draratro.threesixtyra.system.SystemMainService

/**
 * Attaching this object under DESCRIPTOR lets callers in the same process get it back through
 * queryLocalInterface instead of a proxy.
 */
abstract class SystemServiceStub : Binder(), IInterface {
    init {
        attachInterface(this, DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this

    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        // Only codes in the user range 1..0xFFFFFF must carry the DESCRIPTOR token, which the
        // caller writes first. System codes such as INTERFACE_TRANSACTION fall outside this range
        // and skip the check.
        if (code in 1..0x00FFFFFF) {
            data.enforceInterface(DESCRIPTOR)
        }
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR)
            return true
        }
        when (code) {
            TRANSACTION_registerListener -> {
                // A binder from this process resolves to the listener object itself, and any other
                // binder gets a proxy; a null binder gives a null listener, and the !! below then
                // throws.
                val binder = data.readStrongBinder()
                val listener = binder?.let {
                    val callback = it.queryLocalInterface(DESCRIPTOR_CALLBACK)
                    (callback as? I360raSystemListener) ?: I360raSystemListenerProxy(it)
                }
                // Every handler assumes the concrete subclass is SystemMainService.ServiceBinder;
                // any other subclass fails with ClassCastException.
                val success = (this as SystemMainService.ServiceBinder).registerListener(listener!!)
                reply.writeNoException()
                reply.writeInt(out(success))
                return true
            }
            TRANSACTION_unregisterListener -> {
                val binder = data.readStrongBinder()
                val listener = binder?.let {
                    val callback = it.queryLocalInterface(DESCRIPTOR_CALLBACK)
                    (callback as? I360raSystemListener) ?: I360raSystemListenerProxy(it)
                }
                val success = (this as SystemMainService.ServiceBinder).unregisterListener(listener!!)
                reply.writeNoException()
                reply.writeInt(out(success))
                return true
            }
            TRANSACTION_downloadHrtf -> {
                val url = data.readString()
                val success = (this as SystemMainService.ServiceBinder).downloadHrtf(url)
                reply.writeNoException()
                reply.writeInt(out(success))
                return true
            }
            TRANSACTION_cancelDownloadHrtf -> {
                val success = (this as SystemMainService.ServiceBinder).cancelDownloadHrtf()
                reply.writeNoException()
                reply.writeInt(out(success))
                return true
            }
            TRANSACTION_hasHrtf -> {
                // hasHrtf is a property read and takes no arguments from the parcel.
                val exists = (this as SystemMainService.ServiceBinder).hasHrtf
                reply.writeNoException()
                reply.writeInt(out(exists))
                return true
            }
            TRANSACTION_deleteHrtf -> {
                val success = (this as SystemMainService.ServiceBinder).deleteHrtf()
                reply.writeNoException()
                reply.writeInt(out(success))
                return true
            }
            TRANSACTION_getCurrentDevice -> {
                // Out-parameter style: the service fills a fresh object, and the presence marker
                // and object are written even when the result is false.
                val info = ParcelableDevice()
                val success = (this as SystemMainService.ServiceBinder).getCurrentDevice(info)
                reply.writeNoException()
                reply.writeInt(out(success))
                reply.writeInt(1) // non-null
                info.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                return true
            }
            TRANSACTION_getWiredDeviceInfo -> {
                val info = ParcelableDevice()
                val success = (this as SystemMainService.ServiceBinder).getWiredDeviceInfo(info)
                reply.writeNoException()
                reply.writeInt(out(success))
                reply.writeInt(1) // non-null
                info.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                return true
            }
            TRANSACTION_setWiredDeviceInfo -> {
                // The caller writes an int flag before a nullable parcelable: 0 means null, and
                // any other value means the object follows.
                val info = if (data.readInt() != 0) ParcelableDevice.CREATOR.createFromParcel(data) as ParcelableDevice else null
                val success = (this as SystemMainService.ServiceBinder).setWiredDeviceInfo(info!!)
                reply.writeNoException()
                reply.writeInt(out(success))
                return true
            }
            TRANSACTION_resetWiredDeviceInfo -> {
                val success = (this as SystemMainService.ServiceBinder).resetWiredDeviceInfo()
                reply.writeNoException()
                reply.writeInt(out(success))
                return true
            }
            TRANSACTION_getUpmixIndex -> {
                // The int type comes first, so its read must stay ahead of any other read from
                // data.
                val type = data.readInt()
                val info = UpmixState()
                val success = (this as SystemMainService.ServiceBinder).getUpmixIndex(type, info)
                reply.writeNoException()
                reply.writeInt(out(success))
                reply.writeInt(1) // non-null
                info.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                return true
            }
            TRANSACTION_setUpmixIndex -> {
                val type = data.readInt()
                // After the type comes the same flag-then-object layout as setWiredDeviceInfo.
                val config = if (data.readInt() != 0) UpmixState.CREATOR.createFromParcel(data) as UpmixState else null
                val success = (this as SystemMainService.ServiceBinder).setUpmixIndex(type, config!!)
                reply.writeNoException()
                reply.writeInt(out(success))
                return true
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
    }

    private companion object {
        const val DESCRIPTOR = "jp.co.draratro.threesixtyra.system.I360raSystem"
        const val DESCRIPTOR_CALLBACK = "jp.co.draratro.threesixtyra.system.I360raSystemListener"

        /**
         * Values, not declaration order, define the protocol: hasHrtf is +2 although it is
         * declared after +3 and +4, so renumbering any constant breaks existing callers.
         */
        const val TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 0
        const val TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 1
        const val TRANSACTION_downloadHrtf = IBinder.FIRST_CALL_TRANSACTION + 3
        const val TRANSACTION_cancelDownloadHrtf = IBinder.FIRST_CALL_TRANSACTION + 4
        const val TRANSACTION_hasHrtf = IBinder.FIRST_CALL_TRANSACTION + 2
        const val TRANSACTION_deleteHrtf = IBinder.FIRST_CALL_TRANSACTION + 5
        const val TRANSACTION_getCurrentDevice = IBinder.FIRST_CALL_TRANSACTION + 6
        const val TRANSACTION_getWiredDeviceInfo = IBinder.FIRST_CALL_TRANSACTION + 7
        const val TRANSACTION_setWiredDeviceInfo = IBinder.FIRST_CALL_TRANSACTION + 8
        const val TRANSACTION_resetWiredDeviceInfo = IBinder.FIRST_CALL_TRANSACTION + 9
        const val TRANSACTION_getUpmixIndex = IBinder.FIRST_CALL_TRANSACTION + 10
        const val TRANSACTION_setUpmixIndex = IBinder.FIRST_CALL_TRANSACTION + 11

        /**
         * Booleans go over the wire as ints, 1 for true and 0 for false.
         */
        fun out(value: Boolean): Int = if (value) 1 else 0
    }
}
