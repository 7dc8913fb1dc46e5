package com.rallatec.smartdrive.hardware

import android.content.Context

/**
 * A device manager that can upload firmware to one of the devices.
 */
interface OtaCapableService {
    val otaInProgress: Boolean
    var forceUpdate: Boolean

    /**
     * Uploads the firmware for device. completion gets null when the upload finished, else the
     * error message.
     */
    fun startOta(context: Context, device: PushTrackerPacketOtaType, progress: (Float) -> Unit, completion: (String?) -> Unit)

    fun cancelOtaUpdate(error: String?)
}
