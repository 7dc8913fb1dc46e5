/*
 * Lists the outcomes a settings update can report: success, failure or retrying.
 */
package com.rallatec.smartdrive.hardware

enum class UpdateSettingsState() {
    SUCCESS,
    FAILURE,
    RETRYING,
}
