package com.rallatec.smartdrive.view_model

import org.joda.time.DateTime

/**
 * No zone is given, so this is midnight in the default time zone and the instant depends on the
 * device's zone.
 */
val referenceDate: DateTime = DateTime(2001, 1, 1, 0, 0, 0, 0)
