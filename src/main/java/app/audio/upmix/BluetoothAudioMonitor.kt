/*
 * Tracks one Bluetooth headphone for the DeviceEventDispatcher listeners. The receiver takes
 * connection broadcasts of the A2DP and LE Audio profiles, stores the device's address in
 * currentDevice and reports the connect. Disconnects in those broadcasts are ignored. The end
 * comes instead from the audio device callback: when an A2DP or BLE headset output is removed
 * while currentDevice is set, it clears currentDevice and reports a reset. Both are registered on
 * construction against the application context.
 */
package app.audio.upmix

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothLeAudio
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import jp.co.draratro.threesixtyra.system.MyApplication

/**
 * Follows Bluetooth headphones: the receiver reports a headphone whose A2DP or LE Audio profile
 * connects, and the audio device callback reports its audio output going away.
 */
class BluetoothAudioMonitor : DeviceEventDispatcher() {
    /** Address of the connected headphones, null while none is connected. */
    var currentDevice: String? = null

    val audioManager = MyApplication.appContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing state reads as -1, so such broadcasts are dropped as well.
            if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) != BluetoothProfile.STATE_CONNECTED) {
                return
            }
            // A broadcast without a device is dropped before currentDevice changes.
            val device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
            currentDevice = device.address
            // The action tells the profile apart: the LE Audio broadcast marks the device as LE
            // Audio, the A2DP one does not.
            val isLea = intent.action == BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED
            notifyDeviceConnected(device.name ?: "", device.address, isLea)
        }
    }

    val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            // Any removed A2DP or BLE headset output counts, whatever its address.
            val bluetoothRemoved = removedDevices.any {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            }
            // The null check makes a second removal, or one with no earlier connect, report
            // nothing.
            if (bluetoothRemoved && currentDevice != null) {
                currentDevice = null
                notifyReset(true)
            }
        }
    }

    /**
     * Runs after the property initializers above, so the receiver and the callback already exist
     * when they are registered.
     */
    init {
        MyApplication.appContext!!.registerReceiver(
            receiver,
            IntentFilter().apply {
                addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                addAction(BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED)
            },
        )
        // A null handler delivers the callback on the main looper.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)
    }

    fun registerCallback(listener: DeviceListener) {
        listeners.add(listener)
    }
}
