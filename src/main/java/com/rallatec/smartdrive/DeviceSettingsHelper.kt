/*
 * Keeps SmartDrive settings in the app's default SharedPreferences as strings, with each setting
 * stored under two keys: the base resource key for the user's chosen value, and the same key plus
 * ".device" for the value last known to be on the device. The private get/set helpers convert
 * between stored strings and enums, booleans or percent integers. Public Context extension
 * properties wrap those helpers so callers never handle keys. doesDeviceNeedSettingsUpdate
 * compares every base/device pair to decide whether the device is out of date. It also maps
 * PushTracker packet enums onto the app's own control and unit enums.
 */
package com.rallatec.smartdrive

import android.content.Context
import android.preference.PreferenceManager

import com.rallatec.smartdrive.hardware.PushTrackerPacketControlMode
import com.rallatec.smartdrive.hardware.PushTrackerPacketUnits

import rx.subjects.PublishSubject

/**
 * A single shared subject for preference-change notifications; as a PublishSubject it delivers
 * only items emitted after a subscriber joins, so late subscribers miss earlier ones.
 */
val kPrefsChanged : PublishSubject<String> = PublishSubject.create<String>()

/**
 * Any packet value other than the three listed falls back to MX1, the same result as BEGINNER.
 */
fun PushTrackerPacketControlMode.getSmartDriveControlMode() : SmartDriveControlMode =
        when (this) {
            PushTrackerPacketControlMode.BEGINNER -> SmartDriveControlMode.MX1
            PushTrackerPacketControlMode.INTERMEDIATE -> SmartDriveControlMode.MX2
            PushTrackerPacketControlMode.ADVANCED -> SmartDriveControlMode.MX2PLUS
            else -> SmartDriveControlMode.MX1
        }

    /**
     * This when has no else branch, so adding a constant to PushTrackerPacketUnits stops
     * compilation here until a matching branch is added.
     */
    fun PushTrackerPacketUnits.getSmartDriveUnitMode() : SmartDriveUnitMode =
    when (this) {

        PushTrackerPacketUnits.ENGLISH -> SmartDriveUnitMode.MILES
        PushTrackerPacketUnits.METRIC -> SmartDriveUnitMode.KILOMETERS
    }

/**
 * An empty suffix reads the user's setting and ".device" reads the device copy. A missing key
 * yields the resource default string, and any unrecognised string reads as MX1.
 */
private fun Context.getControlModeForKey(suffix: String = "") : SmartDriveControlMode {
    val key = this.resources.getString(R.string.control_mode_pref_key) + suffix
    val prefString = PreferenceManager.getDefaultSharedPreferences(this).getString(
            key, this.resources.getString(R.string.control_mode_pref_default))

    return when (prefString) {
        this.resources.getString(R.string.control_mode_pref_mx1) -> SmartDriveControlMode.MX1
        this.resources.getString(R.string.control_mode_pref_mx2) -> SmartDriveControlMode.MX2
        this.resources.getString(R.string.control_mode_pref_mx2plus) -> SmartDriveControlMode.MX2PLUS
        else -> SmartDriveControlMode.MX1
    }
}

/**
 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
 * following getControlModeForKey with the same suffix already sees the new value.
 */
private fun Context.setControlModeForKey(value: SmartDriveControlMode, suffix: String = "") {
    val key = this.resources.getString(R.string.control_mode_pref_key) + suffix
    val prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit()
    val prefString = when (value) {
        SmartDriveControlMode.MX1 -> this.resources.getString(R.string.control_mode_pref_mx1)
        SmartDriveControlMode.MX2 -> this.resources.getString(R.string.control_mode_pref_mx2)
        SmartDriveControlMode.MX2PLUS -> this.resources.getString(R.string.control_mode_pref_mx2plus)
    }
    prefEditor.putString(key, prefString)
    prefEditor.apply()
}

/**
 * Turning the stored string into a unit mode, including what happens for an unknown string, is
 * left entirely to SmartDriveUnitMode.unitForString.
 */
private fun Context.getUnitPrefForKey(suffix: String = "") : SmartDriveUnitMode {
    val key = this.resources.getString(R.string.units_pref_key) + suffix
    val unitPrefString = PreferenceManager.getDefaultSharedPreferences(this).getString(
            key, this.resources.getString(R.string.units_pref_default))
    return SmartDriveUnitMode.unitForString(this, unitPrefString)
}

private fun Context.setUnitPrefForKey(value: SmartDriveUnitMode, suffix: String = "") {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    val key = this.resources.getString(R.string.units_pref_key) + suffix
    val editor = prefs.edit()
    val prefString = when (value) {
        SmartDriveUnitMode.MILES -> this.resources.getString(R.string.units_pref_miles)
        SmartDriveUnitMode.KILOMETERS -> this.resources.getString(R.string.units_pref_kilometers)
    }
    editor.putString(key, prefString)
    editor.apply()
}

/**
 * Stores ez mode as the yes/no resource strings rather than as a boolean preference; any other
 * stored string, including an unrecognised default, reads as false.
 */
private fun Context.getEzModePrefForKey(suffix: String = "") : Boolean {
    val key = this.resources.getString(R.string.ez_mode_pref_key) + suffix
    val prefString = PreferenceManager.getDefaultSharedPreferences(this).getString(
            key, this.resources.getString(R.string.ez_mode_pref_default))
    return when (prefString) {
        this.resources.getString(R.string.yes) -> true
        this.resources.getString(R.string.no) -> false
        else -> false
    }
}

private fun Context.setEzModePrefForKey(value: Boolean, suffix: String = "") {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    val key = this.resources.getString(R.string.ez_mode_pref_key) + suffix
    val editor = prefs.edit()
    editor.putString(key, if (value)
        this.resources.getString(R.string.yes) else
        this.resources.getString(R.string.no))
    editor.apply()
}

/**
 * Maps 10..100 in steps of ten to index (percent / 10) - 1 of percents_by_tens_value, so 70 picks
 * index 6 and 100 picks index 9. Any other value, such as 0 or 75, returns defaultValue, and the
 * array must hold at least ten entries.
 */
private fun Context.stringForPercentInt(percent: Int, defaultValue: String) : String {
    return when(percent) {
        10, 20, 30, 40, 50, 60, 70, 80, 90, 100 ->
            this.resources.getStringArray(R.array.percents_by_tens_value)[((percent / 10) - 1)]
        else -> defaultValue
    }
}

/**
 * resId is the resource id of the default string, which is what gets stored when value is not one
 * of the accepted multiples of ten.
 */
private fun Context.setPercentagePrefForSuffix(resourceKey: Int, value: Int, resId: Int, suffix: String = "") {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    val key = this.resources.getString(resourceKey) + suffix
    val defaultValue = this.resources.getString(resId)
    val editor = prefs.edit()
    editor.putString(key, stringForPercentInt(value, defaultValue))
    editor.apply()
}

// Only multiples of ten from 10 to 100 are accepted; anything else falls back to the default.
private fun Context.getPercentagePrefForSuffix(resourceKey: Int, resId: Int, suffix: String = "") : Int {
    // Uses the same key-plus-suffix scheme as the setter, so a value written with ".device" is
    // read back only with ".device".
    val key = this.resources.getString(resourceKey) + suffix
    val default = this.resources.getString(resId)
    val prefString = PreferenceManager.getDefaultSharedPreferences(this).getString(
            key, default)

    // A null string returns the default. The when matches exact digit strings, so values written
    // from percents_by_tens_value round-trip only if that array holds those plain digits.
    // default.toInt() throws NumberFormatException if the default resource is not numeric.
    prefString?.let {
        return when (prefString) {
            "10" -> prefString.toInt()
            "20" -> prefString.toInt()
            "30" -> prefString.toInt()
            "40" -> prefString.toInt()
            "50" -> prefString.toInt()
            "60" -> prefString.toInt()
            "70" -> prefString.toInt()
            "80" -> prefString.toInt()
            "90" -> prefString.toInt()
            "100" -> prefString.toInt()
            else -> default.toInt()
        }
    } ?: return default.toInt()
}

/**
 * Each setting has a plain property for the user's choice and a lastKnownDevice twin stored under
 * the ".device" suffix. Setters write immediately through apply().
 */
var Context.smartDrive_controlMode :SmartDriveControlMode
    get() = getControlModeForKey()
    set(value) = setControlModeForKey(value)

/**
 * Reads and writes the ".device" copy of the control mode, which doesDeviceNeedSettingsUpdate
 * compares against smartDrive_controlMode.
 */
var Context.smartDrive_lastKnownDevice_controlMode :SmartDriveControlMode
    get() = getControlModeForKey(".device")
    set(value) = setControlModeForKey(value, ".device")


var Context.smartDrive_unitMode : SmartDriveUnitMode
    get() = getUnitPrefForKey()
    set(value) = setUnitPrefForKey(value)

var Context.smartDrive_lastKnownDevice_unitMode : SmartDriveUnitMode
    get() = getUnitPrefForKey(".device")
    set(value) = setUnitPrefForKey(value, ".device")

/**
 * Acceleration is kept as a percent. Assigning 55 stores the acceleration default string instead,
 * and reading then returns that default as an Int.
 */
var Context.smartDrive_accelerationMode : Int
    get() = getPercentagePrefForSuffix(R.string.acceleration_pref_key, R.string.acceleration_pref_default)
    set(value) = setPercentagePrefForSuffix(R.string.acceleration_pref_key, value, R.string.acceleration_pref_default)

var Context.smartDrive_lastKnownDevice_accelerationMode : Int
    get() = getPercentagePrefForSuffix(R.string.acceleration_pref_key, R.string.acceleration_pref_default, ".device")
    set (value) = setPercentagePrefForSuffix(R.string.acceleration_pref_key, value, R.string.acceleration_pref_default, ".device")

var Context.smartDrive_ezMode : Boolean
    get() = getEzModePrefForKey()
    set(value) = setEzModePrefForKey(value)

var Context.smartDrive_lastKnownDevice_ezMode : Boolean
    get() = getEzModePrefForKey(".device")
    set(value) = setEzModePrefForKey(value, ".device")

var Context.smartDrive_maxSpeedMode : Int
    get() = getPercentagePrefForSuffix(R.string.max_speed_pref_key, R.string.max_speed_pref_default)
    set(value) = setPercentagePrefForSuffix(R.string.max_speed_pref_key, value, R.string.max_speed_pref_default)

var Context.smartDrive_lastKnownDevice_maxSpeedMode : Int
    get() = getPercentagePrefForSuffix(R.string.max_speed_pref_key, R.string.max_speed_pref_default, ".device")
    set (value) = setPercentagePrefForSuffix(R.string.max_speed_pref_key, value, R.string.max_speed_pref_default, ".device")

var Context.smartDrive_tapSensitivityMode : Int
    get() = getPercentagePrefForSuffix(R.string.tap_sensitivity_pref_key, R.string.tap_sensitivity_pref_default)
    set(value) = setPercentagePrefForSuffix(R.string.tap_sensitivity_pref_key, value, R.string.tap_sensitivity_pref_default)

var Context.smartDrive_lastKnownDevice_tapSensitivityMode : Int
    get() = getPercentagePrefForSuffix(R.string.tap_sensitivity_pref_key, R.string.tap_sensitivity_pref_default, ".device")
    set (value) = setPercentagePrefForSuffix(R.string.tap_sensitivity_pref_key, value, R.string.tap_sensitivity_pref_default, ".device")

/**
 * All six comparisons run before the result is combined, so every preference pair is read even
 * when the first one already differs. For example, max speed 80 against a device copy of 70
 * returns true. The result is false only when each lastKnownDevice property equals its plain
 * counterpart.
 */
fun doesDeviceNeedSettingsUpdate(mainActivity: MainActivity) : Boolean {
    val controlModeChanged = hasControlModeChanged(mainActivity)
    val unitModeChanged = hasUnitModeChanged(mainActivity)
    val hasEzModeChanged = hasEzModeChanged(mainActivity)
    val hasAccelerationModeChanged = hasAccelerationModeChanged(mainActivity)
    val hasMaxSpeedModeChanged = hasMaxSpeedModeChanged(mainActivity)
    val hasTapSensitivityModeChanged = hasTapSensitivityModeChanged(mainActivity)

    return controlModeChanged || unitModeChanged || hasEzModeChanged ||
            hasAccelerationModeChanged || hasMaxSpeedModeChanged || hasTapSensitivityModeChanged
}

/**
 * Both sides go through the same normalising getter. If the base key holds "55" and the device key
 * holds the default, both read as the default and no change is reported.
 */
private fun hasTapSensitivityModeChanged(context: Context): Boolean {
    val currentTapMode = context.smartDrive_tapSensitivityMode
    val oldTapMode = context.smartDrive_lastKnownDevice_tapSensitivityMode
    return currentTapMode != oldTapMode
}

private fun hasMaxSpeedModeChanged(context: Context): Boolean {
    val currentMaxSpeed = context.smartDrive_maxSpeedMode
    val oldMaxSpeed = context.smartDrive_lastKnownDevice_maxSpeedMode
    return currentMaxSpeed != oldMaxSpeed
}

private fun hasAccelerationModeChanged(context: Context): Boolean {
    val currentAcceleration = context.smartDrive_accelerationMode
    val oldAcceleration = context.smartDrive_lastKnownDevice_accelerationMode
    return currentAcceleration != oldAcceleration
}

/**
 * Compares enum values, so differing stored strings that unitForString maps to the same unit count
 * as unchanged.
 */
private fun hasUnitModeChanged(context: Context): Boolean {
    val currentUnitMode = context.smartDrive_unitMode
    val lastUnitMode = context.smartDrive_lastKnownDevice_unitMode
    return currentUnitMode != lastUnitMode
}

private fun hasEzModeChanged(context: Context): Boolean {
    val currentEzMode = context.smartDrive_ezMode
    val lastEzMode = context.smartDrive_lastKnownDevice_ezMode
    return currentEzMode != lastEzMode
}

private fun hasControlModeChanged(context: Context): Boolean {
    val currentControlMode = context.smartDrive_controlMode
    val lastControlMode = context.smartDrive_lastKnownDevice_controlMode
    return currentControlMode != lastControlMode
}
