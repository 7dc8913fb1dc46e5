package com.rallatec.smartdrive

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager

import com.rallatec.smartdrive.hardware.SetSettingsPacket
import com.rallatec.smartdrive.model.DeviceState
import com.rallatec.smartdrive.model.ErrorInfo

fun ErrorInfo.getJsonBundle(prefsContext: Context): Bundle {
    val result = Bundle()
    // Dividing milliseconds by 1000 gives whole epoch seconds. For example, 1500000000123 becomes
    // 1500000000.
    result.putLong("most_recent_error_timestamp", this.date.time / 1000)
    result.putInt("most_recent_error_type", this.mostRecentErrorType)
    result.putInt("num_battery_voltage_errors", this.numBatteryVoltageErrors)
    result.putInt("num_over_current_errors", this.numOverCurrentErrors)
    result.putInt("num_motor_phase_errors", this.numMotorPhaseErrors)
    result.putInt("num_gyro_range_errors", this.numGyroRangeErrors)
    result.putInt("num_over_temperature_errors", this.numOverTemperatureErrors)
    result.putInt("num_ble_disconnect_errors", this.numBLEDisconnectErrors)
    val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(prefsContext)
    val firmware_version = prefs.getString(prefsContext.getString(R.string.pushtracker_bluetooth_version_pref_key), null)
    // Version keys are added only when the preference is stored. A stored but unparseable string
    // still adds both keys, with the value 15 for each.
    firmware_version?.let {
        val parsed = it.getParsedMajorMinorVersion()
        result.putInt("pushtracker_firmware_major_version", parsed.first)
        result.putInt("pushtracker_firmware_minor_version", parsed.second)
    }

    val smartdrive_version = prefs.getString(prefsContext.getString(R.string.smartdrive_microprocessor_version_pref_key), null)
    smartdrive_version?.let {
        val parsed = it.getParsedMajorMinorVersion()
        result.putInt("smartdrive_firmware_major_version", parsed.first)
        result.putInt("smartdrive_firmware_minor_version", parsed.second)
    }

    val smartdrive_bluetooth_version = prefs.getString(prefsContext.getString(R.string.smartdrive_bluetooth_version_pref_key), null)
    smartdrive_bluetooth_version?.let {
        val parsed = it.getParsedMajorMinorVersion()
        result.putInt("smartdrive_bluetooth_firmware_major_version", parsed.first)
        result.putInt("smartdrive_bluetooth_firmware_minor_version", parsed.second)
    }

    return result
}
/**
 * Returns a JSON bundle of this status
 *
 * @return this status as a Bundle
 */
fun DeviceState.getJsonBundle(prefsContext: Context): Bundle {
    val settings = this.setSettingsPacket
    val result = Bundle()
    result.putString("control_mode", settings.getControlMode().stringValue())
    result.putString("units", settings.getUnits().stringValue())
    result.putBoolean("ez_mode", settings.getEzMode())
    result.putFloat("tap_sensitivity", settings.getTapSensitivity())
    result.putFloat("acceleration", settings.getAcceleration())
    result.putFloat("max_speed", settings.getMaxSpeed())

    return result
}

/**
 * This accepts exactly digits, a dot, then digits. For example, "1.5" gives (1, 5), while "1.5.2",
 * "v1.5" and "" all give the 15 to 15 fallback.
 */
fun String.getParsedMajorMinorVersion(): Pair<Int, Int> {
    val re = Regex("""([0-9]+)[.]([0-9]+)""")
    val match = re.matchEntire(this)
    match?.let {
        // groupValues[0] is the whole match, followed by the two captured groups
        val groupValues = it.groupValues
        if (3 != groupValues.size) return 15 to 15
        // toIntOrNull returns null when the digits overflow Int, such as "99999999999.1", which
        // then takes the fallback.
        val major = groupValues[1].toIntOrNull(10)
        val minor = groupValues[2].toIntOrNull(10)
        if (minor == null || major == null) return 15 to 15
        return (major to minor)
    }

    return 15 to 15
}
