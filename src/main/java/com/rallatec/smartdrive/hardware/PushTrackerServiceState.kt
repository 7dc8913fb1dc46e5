/*
 * Lists service phases: not started, started, sending OTA, and several waiting states, each named
 * for the step it waits on.
 */
package com.rallatec.smartdrive.hardware

enum class PushTrackerServiceState {
    NOT_STARTED,
    STARTED,
    WAITING_FOR_SET_TIME,
    WAITING_FOR_WAKE,
    SENDING_OTA,
    WAITING_FOR_STOP_OTA,
    WAITING_FOR_UPDATE_SETTINGS,
    WAITING_FOR_START_JOURNEY,
    WAITING_FOR_STOP_JOURNEY,
    WAITING_FOR_PAUSE_JOURNEY,
}
