// Stands in for the SmartDrive drive unit, a Bluetooth LE device (not part of this project).
// Through Robolectric's ShadowBluetoothLeScanner it is found advertising its data service; through
// ShadowBluetoothDevice and ShadowBluetoothGatt it accepts the app's GATT connection, offers its
// service, sends its versions once the app subscribes to XGATT_DATA, keeps every write it
// receives and answers START_OTA with OTA ready.
package com.rallatec.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.rallatec.smartdrive.hardware.DeviceInfoPacket
import com.rallatec.smartdrive.hardware.OtaReadyPacket
import com.rallatec.smartdrive.hardware.PushTrackerPacketDeviceType
import com.rallatec.smartdrive.hardware.PushTrackerPacketOtaType
import com.rallatec.smartdrive.hardware.SmartDriveServiceID
import com.rallatec.smartdrive.hardware.packVersionByte
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * versions: the motor controller's and the Bluetooth chip's firmware version, as major to minor.
 */
class SmartDrive(var versions: Map<PushTrackerPacketDeviceType, Pair<Int, Int>>, address: String = "5D:00:00:00:00:01") {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    /** Every write the app made, in order: the characteristic and its bytes. */
    val writes = ArrayList<Pair<SmartDriveServiceID?, ByteArray>>()
    /** The firmware image: the bytes written to OTA_DATA_FROM_DG. */
    val firmware = ByteArrayOutputStream()
    var gatt: BluetoothGatt? = null

    private val service = BluetoothGattService(SmartDriveServiceID.DATA_SERVICE.UUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        for (id in SmartDriveServiceID.values.drop(1)) {
            addCharacteristic(BluetoothGattCharacteristic(id.UUID(), BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                addDescriptor(BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
    }
    private val data = service.getCharacteristic(SmartDriveServiceID.XGATT_DATA.UUID())

    /** Turns on: it advertises its data service and takes the connections made to it. */
    fun turnOn() {
        // advertising data: one AD structure, the complete list of 128-bit service UUIDs (LSB first)
        val uuid = SmartDriveServiceID.DATA_SERVICE.UUID()
        val advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put(17).put(7)
                .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
                .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0))
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun accept(gatt: BluetoothGatt) {
        this.gatt = gatt
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        // sees each operation of the app as it reaches the device, then lets the app's callback run
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                    app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                app.onDescriptorWrite(gatt, descriptor, status)
                if (descriptor.characteristic == data) later {
                    for ((type, version) in versions) {
                        notify(app, DeviceInfoPacket(type).toByteArray() + byteArrayOf(type.ordinal.toByte(),
                                packVersionByte(version.first, version.second)))
                    }
                }
            }

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val id = SmartDriveServiceID.fromUUID(characteristic.uuid.toString())
                val bytes = characteristic.value.copyOf()
                writes.add(id to bytes)
                if (id == SmartDriveServiceID.OTA_DATA_FROM_DG) firmware.write(bytes)
                app.onCharacteristicWrite(gatt, characteristic, status)
                // START_OTA on the control characteristic
                if (id == SmartDriveServiceID.DATA_CONTROL && bytes.contentEquals(byteArrayOf(6))) {
                    firmware.reset()
                    later { notify(app, OtaReadyPacket(PushTrackerPacketOtaType.SMARTDRIVE).toByteArray()) }
                }
            }
        }
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(data)
        shadow.notifyConnection(device.address)
    }

    @Suppress("DEPRECATION")
    private fun notify(app: BluetoothGattCallback, bytes: ByteArray) {
        data.value = bytes
        app.onCharacteristicChanged(gatt!!, data, bytes)
    }

    /** A device answers after the phone's operation has gone out, not inside it. */
    private fun later(answer: () -> Unit) {
        Handler(Looper.getMainLooper()).post(answer)
    }

    companion object {
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
