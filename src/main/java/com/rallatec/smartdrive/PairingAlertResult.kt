/*
 * Lists the outcomes a pairing alert reports: success, failure, or pairing needed.
 */
package com.rallatec.smartdrive

enum class PairingAlertResult {
    SUCCESS,
    FAILURE,
    NEEDS_PAIRING
}
