// Stands in for the wristband, a Bluetooth LE device (not part of this project). Through
// Robolectric's GATT server shadow it connects to the GATT server the app advertises, writes
// packets' bytes to WB_DATA, receives what the app notifies on APP_DATA and OTA_DATA, answers the
// settings it is sent with its own, answers the start of a firmware update with ready, and keeps
// the firmware image it received.
package com.rallatec.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothStatusCodes
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.rallatec.smartdrive.hardware.OtaReadyPacket
import com.rallatec.smartdrive.hardware.PushTrackerPacket
import com.rallatec.smartdrive.hardware.PushTrackerPacketCommandType
import com.rallatec.smartdrive.hardware.PushTrackerPacketControlMode
import com.rallatec.smartdrive.hardware.PushTrackerPacketDataType
import com.rallatec.smartdrive.hardware.PushTrackerPacketOtaType
import com.rallatec.smartdrive.hardware.PushTrackerPacketType
import com.rallatec.smartdrive.hardware.PushTrackerPacketUnits
import com.rallatec.smartdrive.hardware.PushTrackerServiceID
import com.rallatec.smartdrive.hardware.SetSettingsPacket
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGattServer
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Robolectric's GATT server shadow, which drops notifications; this one hands them to the
 * connected wristband and then reports them sent, as the Bluetooth stack does. Tests that use the
 * wristband name it in @Config(shadows = ...).
 */
@Implements(BluetoothGattServer::class)
class WristbandGattServerShadow : ShadowBluetoothGattServer() {
    @field:RealObject
    lateinit var realServer: BluetoothGattServer

    override fun setGattServerCallback(callback: BluetoothGattServerCallback) {
        super.setGattServerCallback(callback)
        opened = realServer
    }

    @Implementation(minSdk = 33)
    protected fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic,
                                              confirm: Boolean, value: ByteArray): Int {
        val wristband = Wristband.connected.firstOrNull { it.device == device }
                ?: return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
        wristband.received(characteristic.uuid, value.copyOf())
        Handler(Looper.getMainLooper()).post { gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS) }
        return BluetoothStatusCodes.SUCCESS
    }

    companion object {
        /** The GATT server the app opened last. */
        var opened: BluetoothGattServer? = null
    }
}

class Wristband(address: String = "00:11:22:33:44:55") {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    /** The commands the app sent, in order. */
    val commands = ArrayList<PushTrackerPacketCommandType>()
    /** The wristband's own settings: its factory defaults until the app sends others. */
    var settings = SetSettingsPacket(PushTrackerPacketControlMode.ADVANCED, PushTrackerPacketUnits.ENGLISH, false, 1f, 0.3f, 0.7f)
    /** The firmware image of the last update, and whether that update was closed with stop. */
    val firmware = ByteArrayOutputStream()
    var firmwareComplete = false

    private var requestId = 0
    private val server: BluetoothGattServer
        get() = WristbandGattServerShadow.opened ?: error("the app has opened no GATT server")

    /** Connects, as a wristband does on seeing the wristband service advertised. */
    fun connect() {
        val advertised = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser).lastAdvertisingData
        check(advertised?.serviceUuids?.contains(ParcelUuid(PushTrackerServiceID.DATA_SERVICE.UUID())) == true) {
            "the phone does not advertise the wristband service"
        }
        connected.add(this)
        shadowOf(server).notifyConnection(device)
    }

    fun disconnect() {
        connected.remove(this)
        shadowOf(server).notifyDisconnection(device)
    }

    fun write(bytes: ByteArray) {
        val characteristic = server.getService(PushTrackerServiceID.DATA_SERVICE.UUID())
                .getCharacteristic(PushTrackerServiceID.WB_DATA.UUID())
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, ++requestId, characteristic, false, true, 0, bytes)
    }

    fun send(packet: PushTrackerPacket) = write(packet.toByteArray())

    /** A day's totals: 2-byte year, month, day, four 2-byte counts, four 1-byte values. */
    fun sendDailyInfo(year: Int, month: Int, day: Int, pushesWith: Int, pushesWithout: Int, coastWith: Int,
                      coastWithout: Int, distance: Int, speed: Int, ptBattery: Int, sdBattery: Int) {
        val bytes = dataHeader(PushTrackerPacketDataType.DAILY_INFO, 16).putShort(year.toShort())
                .put(month.toByte()).put(day.toByte())
        listOf(pushesWith, pushesWithout, coastWith, coastWithout).forEach { bytes.putShort(it.toShort()) }
        listOf(distance, speed, ptBattery, sdBattery).forEach { bytes.put(it.toByte()) }
        write(bytes.array())
    }

    /** Error counts: 2-byte year, then month, day, hour, minute, second, type and six counts. */
    fun sendErrorInfo(year: Int, vararg oneByteFields: Int) {
        val bytes = dataHeader(PushTrackerPacketDataType.ERROR_INFO, 2 + oneByteFields.size).putShort(year.toShort())
        oneByteFields.forEach { bytes.put(it.toByte()) }
        write(bytes.array())
    }

    private fun dataHeader(subtype: PushTrackerPacketDataType, size: Int): ByteBuffer =
            ByteBuffer.allocate(2 + size).order(ByteOrder.LITTLE_ENDIAN)
                    .put(PushTrackerPacketType.DATA.ordinal.toByte()).put(subtype.ordinal.toByte())

    internal fun received(characteristic: UUID, value: ByteArray) {
        if (characteristic == PushTrackerServiceID.OTA_DATA.UUID()) {
            // a firmware chunk follows the OTA type byte
            if (value[0].toInt() == PushTrackerPacketType.OTA.ordinal) firmware.write(value, 1, value.size - 1)
            return
        }
        if (characteristic != PushTrackerServiceID.APP_DATA.UUID() || value[0].toInt() != PushTrackerPacketType.COMMAND.ordinal) return
        val command = PushTrackerPacketCommandType.values()[value[1].toInt()]
        commands.add(command)
        when (command) {
            PushTrackerPacketCommandType.SET_SETTINGS -> {
                settings = PushTrackerPacket.packetFromByteArray(value) as SetSettingsPacket
                later { send(settings) }
            }
            PushTrackerPacketCommandType.START_OTA -> {
                firmware.reset()
                firmwareComplete = false
                later { send(OtaReadyPacket(PushTrackerPacketOtaType.values()[value[2].toInt()])) }
            }
            PushTrackerPacketCommandType.STOP_OTA -> firmwareComplete = true
            else -> {}
        }
    }

    /** A device answers after the phone's write has gone out, not inside it. */
    private fun later(answer: () -> Unit) {
        Handler(Looper.getMainLooper()).post { if (this in connected) answer() }
    }

    companion object {
        val connected = ArrayList<Wristband>()
    }
}
