/*
 * Bundles Int label and header ids, editable String values, a mutable Double average and a
 * green-status flag for one stats display.
 */
package com.rallatec.smartdrive.view_model

data class DailyStats(val topLabel: Int, var topValue: String, var average: Double, val topValueUnitResourceId: Int, val leftColumnHeader: Int, var leftColumnValue: String, val rightColumnHeader: Int, var rightColumnValue: String, val statusIconIsGreen: Boolean)
