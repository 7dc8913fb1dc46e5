/*
 * Three outcomes naming what interaction, if any, the user must be shown.
 */
package com.rallatec.android.rx.model

enum class UserInteractionRequired {
    WARN_USER_WE_ARE_ABOUT_TO_ASK,
    EXPLAIN_THAT_THEY_SHOULD_HAVE_SAID_YES,
    NO_INTERACTION_REQUIRED
}
