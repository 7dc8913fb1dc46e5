package com.rallatec.smartdrive.hardware

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID
import rx.subjects.PublishSubject
import timber.log.Timber

/**
 * The phone is the GATT server the wristband connects to. The wristband writes its packets to
 * WB_DATA; packets for it go out as notifications on APP_DATA, firmware chunks on OTA_DATA.
 */
object BLEPushTrackerManager : OtaCapableService {
    private const val SETTINGS_REPLY_TIMEOUT_MS = 5000L
    private const val OTA_READY_TIMEOUT_MS = 10000L
    // firmware bytes per OtaPacket: with its type byte it fits the default 20-byte notification
    private const val OTA_CHUNK_SIZE = 16
    private val CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    var dataChangedCallback: (BLEEvent) -> Unit = {}

    /**
     * Setting the callback calls it at once with the current connection state, so a later
     * subscriber still gets a value.
     */
    var connectionStatusCallback: (Boolean) -> Unit = {}
        set(value) {
            field = value
            value(device != null)
        }

    var hasPairedToWristband = false
        private set

    val settingsUpdated: PublishSubject<UpdateSettingsState> = PublishSubject.create()

    override val otaInProgress: Boolean
        get() = otaCompletion != null

    override var forceUpdate = false

    private var state = PushTrackerServiceState.NOT_STARTED
    private var gattServer: BluetoothGattServer? = null
    private var device: BluetoothDevice? = null
    private val handler = Handler(Looper.getMainLooper())

    private var otaDevice = PushTrackerPacketOtaType.PUSH_TRACKER
    private var otaImage = ByteArray(0)
    private var otaOffset = 0
    private var otaProgress: (Float) -> Unit = {}
    private var otaCompletion: ((String?) -> Unit)? = null

    private val settingsTimeout = Runnable { finishSettingsUpdate(UpdateSettingsState.FAILURE) }
    private val otaReadyTimeout = Runnable { finishOta("The wristband did not get ready for the update.") }

    fun startService(context: Context): Boolean {
        if (state != PushTrackerServiceState.NOT_STARTED) return true

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val adapter = bluetoothManager?.adapter ?: return notStarted(BluetoothState.ADVERTISEMENT_NOT_SUPPORTED)
        if (!adapter.isEnabled) return notStarted(BluetoothState.OFF)
        val advertiser = adapter.bluetoothLeAdvertiser ?: return notStarted(BluetoothState.ADVERTISEMENT_NOT_SUPPORTED)
        val server = bluetoothManager.openGattServer(context, gattCallback) ?: return notStarted(BluetoothState.OFF)

        val service = BluetoothGattService(PushTrackerServiceID.DATA_SERVICE.UUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (id in listOf(PushTrackerServiceID.APP_DATA, PushTrackerServiceID.WB_DATA, PushTrackerServiceID.DATA_CONTROL,
                PushTrackerServiceID.OTA_DATA, PushTrackerServiceID.DU_DATA)) {
            val characteristic = BluetoothGattCharacteristic(id.UUID(),
                    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            // lets the wristband subscribe to the notifications
            characteristic.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIGURATION_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(characteristic)
        }
        server.addService(service)

        advertiser.startAdvertising(AdvertiseSettings.Builder().setConnectable(true).build(),
                AdvertiseData.Builder().addServiceUuid(ParcelUuid(PushTrackerServiceID.DATA_SERVICE.UUID())).build(),
                advertiseCallback)

        gattServer = server
        state = PushTrackerServiceState.STARTED
        dataChangedCallback(BLEEvent(BluetoothState.ON))
        return true
    }

    fun unpair() {
        device?.let { gattServer?.cancelConnection(it) }
        device = null
        hasPairedToWristband = false
        connectionStatusCallback(false)
    }

    fun startJourney() {
        sendCommand(PushTrackerPacketCommandType.START_JOURNEY, PushTrackerServiceState.WAITING_FOR_START_JOURNEY)
    }

    fun stopJourney() {
        sendCommand(PushTrackerPacketCommandType.STOP_JOURNEY, PushTrackerServiceState.WAITING_FOR_STOP_JOURNEY)
    }

    fun pauseJourney() {
        sendCommand(PushTrackerPacketCommandType.PAUSE_JOURNEY, PushTrackerServiceState.WAITING_FOR_PAUSE_JOURNEY)
    }

    /**
     * Succeeds when the wristband answers with its own SetSettingsPacket.
     */
    fun updateSettings(controlMode: PushTrackerPacketControlMode, units: PushTrackerPacketUnits, ezMode: Boolean,
                       tapSensitivity: Float, acceleration: Float, maxSpeed: Float) {
        if (device == null) return settingsUpdated.onNext(UpdateSettingsState.FAILURE)
        state = PushTrackerServiceState.WAITING_FOR_UPDATE_SETTINGS
        handler.postDelayed(settingsTimeout, SETTINGS_REPLY_TIMEOUT_MS)
        if (!send(SetSettingsPacket(controlMode, units, ezMode, tapSensitivity, acceleration, maxSpeed))) {
            finishSettingsUpdate(UpdateSettingsState.FAILURE)
        }
    }

    /**
     * Sends StartOtaPacket, waits for the wristband's OtaReadyPacket, sends the image in OtaPacket
     * chunks (each after the previous one went out), then StopOtaPacket.
     */
    override fun startOta(context: Context, device: PushTrackerPacketOtaType, progress: (Float) -> Unit, completion: (String?) -> Unit) {
        val image = PushTrackerFirmware.loadFirmwareForDevice(context, device)
                ?: return completion("The firmware for the ${FirmwareUpdateController.getDeviceName(device)} could not be loaded.")
        if (this.device == null) return completion("The wristband is not connected.")

        otaDevice = device
        otaImage = image
        otaOffset = 0
        otaProgress = progress
        otaCompletion = completion
        state = PushTrackerServiceState.WAITING_FOR_WAKE
        handler.postDelayed(otaReadyTimeout, OTA_READY_TIMEOUT_MS)
        if (!send(StartOtaPacket(device))) finishOta("The firmware update could not be started.")
    }

    override fun cancelOtaUpdate(error: String?) {
        // a connected wristband leaves its update too
        if (otaInProgress) send(CommandPacket(PushTrackerPacketCommandType.CANCEL_OTA))
        finishOta(error ?: "The firmware update was cancelled.")
    }

    private fun notStarted(bluetoothState: BluetoothState): Boolean {
        dataChangedCallback(BLEEvent(bluetoothState))
        return false
    }

    private fun send(packet: PushTrackerPacket, to: PushTrackerServiceID = PushTrackerServiceID.APP_DATA): Boolean {
        val server = gattServer ?: return false
        val device = device ?: return false
        val characteristic = server.getService(PushTrackerServiceID.DATA_SERVICE.UUID())?.getCharacteristic(to.UUID()) ?: return false
        characteristic.setValue(packet.toByteArray())
        return server.notifyCharacteristicChanged(device, characteristic, false)
    }

    private fun sendCommand(command: PushTrackerPacketCommandType, waitingState: PushTrackerServiceState) {
        if (state == PushTrackerServiceState.STARTED) state = waitingState
        if (!send(CommandPacket(command)) && state == waitingState) state = PushTrackerServiceState.STARTED
    }

    private fun finishSettingsUpdate(result: UpdateSettingsState) {
        handler.removeCallbacks(settingsTimeout)
        state = PushTrackerServiceState.STARTED
        settingsUpdated.onNext(result)
    }

    private fun sendNextOtaChunk() {
        if (otaOffset < otaImage.size) {
            val start = otaOffset
            otaOffset = minOf(start + OTA_CHUNK_SIZE, otaImage.size)
            if (!send(OtaPacket(otaImage.copyOfRange(start, otaOffset)), PushTrackerServiceID.OTA_DATA)) {
                finishOta("Sending the firmware failed.")
            }
        } else {
            state = PushTrackerServiceState.WAITING_FOR_STOP_OTA
            if (!send(StopOtaPacket(otaDevice))) finishOta("The firmware update could not be finished.")
        }
    }

    private fun finishOta(error: String?) {
        handler.removeCallbacks(otaReadyTimeout)
        val completion = otaCompletion ?: return
        otaCompletion = null
        state = PushTrackerServiceState.STARTED
        completion(error)
    }

    private fun handlePacket(packet: PushTrackerPacket) {
        if (packet is SetSettingsPacket && state == PushTrackerServiceState.WAITING_FOR_UPDATE_SETTINGS) {
            finishSettingsUpdate(UpdateSettingsState.SUCCESS)
        }
        if (packet is OtaReadyPacket && packet.otaType == otaDevice && state == PushTrackerServiceState.WAITING_FOR_WAKE) {
            handler.removeCallbacks(otaReadyTimeout)
            state = PushTrackerServiceState.SENDING_OTA
            sendNextOtaChunk()
        }
        dataChangedCallback(BLEEvent(BluetoothState.ON, packet))
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Timber.e("Advertising the wristband service failed: $errorCode")
        }
    }

    private val gattCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                this@BLEPushTrackerManager.device = device
                hasPairedToWristband = true
                connectionStatusCallback(true)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && device == this@BLEPushTrackerManager.device) {
                this@BLEPushTrackerManager.device = null
                connectionStatusCallback(false)
                if (otaInProgress) cancelOtaUpdate("The wristband disconnected.")
            }
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
                                                  preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            if (characteristic.uuid == PushTrackerServiceID.WB_DATA.UUID()) {
                // bytes too short for their packet type, and invalid records, are dropped like unknown types
                val packet = try { PushTrackerPacket.packetFromByteArray(value) } catch (e: IndexOutOfBoundsException) { null }
                packet?.takeIf { it.isValid() }?.let { handlePacket(it) } ?: Timber.w("Dropped undecodable or invalid wristband data")
            }
        }

        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
                                              preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            when (state) {
                PushTrackerServiceState.SENDING_OTA -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) return finishOta("Sending the firmware failed.")
                    otaProgress(otaOffset.toFloat() / otaImage.size)
                    sendNextOtaChunk()
                }
                PushTrackerServiceState.WAITING_FOR_STOP_OTA -> finishOta(null)
                PushTrackerServiceState.WAITING_FOR_START_JOURNEY,
                PushTrackerServiceState.WAITING_FOR_STOP_JOURNEY,
                PushTrackerServiceState.WAITING_FOR_PAUSE_JOURNEY -> state = PushTrackerServiceState.STARTED
                else -> {}
            }
        }
    }
}
