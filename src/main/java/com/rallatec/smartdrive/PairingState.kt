/*
 * Lists the pairing flow's stages plus Bluetooth-off and unsupported states.
 */
package com.rallatec.smartdrive

enum class PairingState {
    WAITING_FOR_CONNECTION,
    BLUETOOTH_DISABLED,
    OPEN_SETTINGS,
    SCROLL_TO_PAIRING,
    SELECT_PAIRING,
    PAIRING_COMPLETE,
    UNSUPPORTED
}
