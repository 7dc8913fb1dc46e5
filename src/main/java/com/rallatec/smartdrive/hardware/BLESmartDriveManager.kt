package com.rallatec.smartdrive.hardware

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import timber.log.Timber
import java.util.UUID

/**
 * Updates the firmware of the SmartDrive (SMARTDRIVE) and of its Bluetooth chip
 * (SMARTDRIVE_BLUETOOTH). The phone is the GATT client: it scans for the SmartDrive's data
 * service, connects, waits for the version of the device being updated, then writes START_OTA,
 * the image in chunks once the SmartDrive is ready, and STOP_OTA. The Bluetooth callbacks are
 * handled on the main thread.
 */
object BLESmartDriveManager : OtaCapableService {
    private const val TIMEOUT_MS = 10000L
    // An ATT write carries 20 bytes at the default MTU.
    private const val CHUNK_SIZE = 20
    private val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val handler = Handler(Looper.getMainLooper())

    var state = BLESmartDriveServiceState.NOT_STARTED
        private set

    override val otaInProgress: Boolean
        get() = state != BLESmartDriveServiceState.NOT_STARTED

    override var forceUpdate = false

    private var device = PushTrackerPacketOtaType.SMARTDRIVE
    private var firmware = ByteArray(0)
    private var offset = 0
    private var context: Context? = null
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null
    private var progress: (Float) -> Unit = {}
    private var completion: (String?) -> Unit = {}
    private var timeoutMessage = ""
    private val timeout = Runnable { finish(timeoutMessage) }

    override fun startOta(context: Context, device: PushTrackerPacketOtaType, progress: (Float) -> Unit, completion: (String?) -> Unit) {
        val deviceName = FirmwareUpdateController.getDeviceName(device)
        val firmware = PushTrackerFirmware.loadFirmwareForDevice(context, device)
                ?: return completion("The firmware for the $deviceName could not be loaded.")
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val scanner = manager?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
                ?: return completion("Bluetooth is not available.")
        Timber.i("Starting OTA for $deviceName")
        this.device = device
        this.firmware = firmware
        this.offset = 0
        this.progress = progress
        this.completion = completion
        this.context = context.applicationContext
        this.scanner = scanner
        state = BLESmartDriveServiceState.WAITING_FOR_VERSION_INFO
        waitFor("No SmartDrive was found. Please make sure it is turned on and nearby.")
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SmartDriveServiceID.DATA_SERVICE.UUID())).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().build(), scanCallback)
    }

    override fun cancelOtaUpdate(error: String?) {
        if (otaInProgress) finish(error ?: "The firmware update was cancelled.")
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post { if (otaInProgress && gatt == null) connect(result.device) }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post { if (otaInProgress) finish("Scanning for the SmartDrive failed ($errorCode).") }
        }
    }

    private fun connect(smartDrive: BluetoothDevice) {
        scanner?.stopScan(scanCallback)
        waitFor("Could not connect to the SmartDrive.")
        gatt = smartDrive.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Runs action on the main thread if gatt is still the connection of the running update.
     */
    private fun onMain(gatt: BluetoothGatt, action: () -> Unit) {
        handler.post { if (gatt === this.gatt) action() }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onMain(gatt) {
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
            else finish("The connection to the SmartDrive was lost.")
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onMain(gatt) {
            // The SmartDrive sends its packets as notifications on XGATT_DATA.
            val data = characteristic(SmartDriveServiceID.XGATT_DATA)
            val config = data?.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
            if (config == null || !gatt.setCharacteristicNotification(data, true)) {
                finish("The SmartDrive does not offer its data service.")
            } else {
                config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                if (!gatt.writeDescriptor(config)) finish("Could not subscribe to the SmartDrive.")
                else waitFor("The SmartDrive did not send its version.")
            }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val bytes = characteristic.value
            onMain(gatt) { PushTrackerPacket.packetFromByteArray(bytes)?.let { received(it) } }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = onMain(gatt) {
            if (status != BluetoothGatt.GATT_SUCCESS) finish("Sending to the SmartDrive failed.")
            else written()
        }
    }

    private fun received(packet: PushTrackerPacket) {
        when (state) {
            BLESmartDriveServiceState.WAITING_FOR_VERSION_INFO -> {
                if (packet is PushTrackerPacketWithVersion && packet.deviceMatches(device)) {
                    Timber.i("${FirmwareUpdateController.getDeviceName(device)} has version ${packet.majorVersion}.${packet.minorVersion}")
                    if (!forceUpdate) {
                        state = BLESmartDriveServiceState.VERSION_CHECK
                        if (!PushTrackerFirmware.deviceNeedsUpdate(device, packet.majorVersion, packet.minorVersion)) {
                            return finish(null)
                        }
                    }
                    state = BLESmartDriveServiceState.STARTING
                    write(SmartDriveServiceID.DATA_CONTROL, SmartDriveBluetoothDataPacket(SmartDriveBluetoothPacketType.START_OTA))
                }
            }
            BLESmartDriveServiceState.WAITING_FOR_OTA_READY_FROM_SMARTDRIVE,
            BLESmartDriveServiceState.WAITING_FOR_OTA_READY_FROM_SD_BLUETOOTH -> {
                if (packet is OtaReadyPacket) {
                    state = BLESmartDriveServiceState.SENDING_DATA
                    sendNextChunk()
                }
            }
            else -> {}
        }
    }

    /**
     * The last write was acknowledged: go on from where the update stands.
     */
    private fun written() {
        when (state) {
            BLESmartDriveServiceState.STARTING -> {
                state = if (device == PushTrackerPacketOtaType.SMARTDRIVE) BLESmartDriveServiceState.WAITING_FOR_OTA_READY_FROM_SMARTDRIVE
                        else BLESmartDriveServiceState.WAITING_FOR_OTA_READY_FROM_SD_BLUETOOTH
                waitFor("The SmartDrive did not get ready for the update.")
            }
            BLESmartDriveServiceState.SENDING_DATA -> {
                progress(offset.toFloat() / firmware.size)
                if (offset < firmware.size) {
                    sendNextChunk()
                } else {
                    state = if (device == PushTrackerPacketOtaType.SMARTDRIVE) BLESmartDriveServiceState.STOPPING_SMARTDRIVE
                            else BLESmartDriveServiceState.STOPPING_SD_BLUETOOTH
                    write(SmartDriveServiceID.DATA_CONTROL, SmartDriveBluetoothDataPacket(SmartDriveBluetoothPacketType.STOP_OTA))
                }
            }
            BLESmartDriveServiceState.STOPPING_SMARTDRIVE, BLESmartDriveServiceState.STOPPING_SD_BLUETOOTH -> finish(null)
            else -> {}
        }
    }

    private fun sendNextChunk() {
        val end = minOf(offset + CHUNK_SIZE, firmware.size)
        val chunk = firmware.copyOfRange(offset, end)
        offset = end
        write(SmartDriveServiceID.OTA_DATA_FROM_DG, SmartDriveBluetoothDataPacket(SmartDriveBluetoothPacketType.OTA_DATA, chunk))
    }

    private fun characteristic(id: SmartDriveServiceID): BluetoothGattCharacteristic? =
            gatt?.getService(SmartDriveServiceID.DATA_SERVICE.UUID())?.getCharacteristic(id.UUID())

    private fun write(id: SmartDriveServiceID, packet: PushTrackerBinaryPacket) {
        val characteristic = characteristic(id)
        characteristic?.value = packet.toByteArray()
        if (characteristic == null || gatt?.writeCharacteristic(characteristic) != true) {
            finish("Sending to the SmartDrive failed.")
        } else {
            waitFor("The SmartDrive did not answer.")
        }
    }

    /**
     * Ends the update with message unless the next awaited event comes in time.
     */
    private fun waitFor(message: String) {
        handler.removeCallbacks(timeout)
        timeoutMessage = message
        handler.postDelayed(timeout, TIMEOUT_MS)
    }

    private fun finish(error: String?) {
        Timber.i("OTA for ${FirmwareUpdateController.getDeviceName(device)} finished: ${error ?: "done"}")
        handler.removeCallbacks(timeout)
        scanner?.stopScan(scanCallback)
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        scanner = null
        context = null
        state = BLESmartDriveServiceState.NOT_STARTED
        completion(error)
    }
}
