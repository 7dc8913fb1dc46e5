/*
 * Pairs an optional Bluetooth state with an optional received packet; both may be null.
 */
package com.rallatec.smartdrive.hardware

data class BLEEvent(val bluetoothState: BluetoothState?, val packet: PushTrackerPacket? = null)
