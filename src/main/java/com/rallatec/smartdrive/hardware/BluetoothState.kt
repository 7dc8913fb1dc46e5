/*
 * Three states: radio off, radio on, or advertising not supported.
 */
package com.rallatec.smartdrive.hardware

enum class BluetoothState {
    OFF,
    ON,
    ADVERTISEMENT_NOT_SUPPORTED
}
