/*
 * Robolectric tests of how the main screen's Map My Journey button and the pairing screen react to
 * the wristband's state. A Wristband object is connected and disconnected between clicks. After
 * each step, AndroidHost.idle lets the resulting work run before the started screens or the
 * pairing dialog are checked. The second test walks the pairing tutorial by toggling Bluetooth
 * support and enablement and by clicking Back and Next. At each step it records the first words of
 * the guidance and the visible buttons.
 */
package com.rallatec.smartdrive

import android.app.AlertDialog
import android.app.DialogFragment
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.rallatec.devices.Wristband
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the wristband is only created when a test first uses it.
     */
    private val wristband by lazy { Wristband() }

    /** The screens opened since the last look (an earlier test's main screen may open them too). */
    private fun opened() = startedActivities().map { it.component!!.className.substringAfterLast('.') }.toSet()

    /**
     * Finds the button by its label, clicks it, idles, and returns the short class names of the
     * screens it opened. The set is empty when a dialog appears instead.
     */
    private fun mapMyJourney(main: MainActivity): Set<String> {
        main.window.decorView.withText("Map My Journey")!!.performClick()
        AndroidHost.idle()
        return opened()
    }

    /**
     * The pairing dialog found by its fragment tag, or null when there is no such fragment or it
     * has no dialog.
     */
    private fun pairingDialog(main: MainActivity) =
            (main.fragmentManager.findFragmentByTag("PairingAlertDialog") as DialogFragment?)?.dialog as AlertDialog?

    @Test
    fun mapMyJourneyEnsuresTheWristbandIsPaired() {
        val main = AndroidHost.launch().get()
        assertEquals(setOf("PairingActivity"), mapMyJourney(main))  // never paired
        wristband.connect()
        AndroidHost.idle()
        assertEquals(setOf("MapsActivity"), mapMyJourney(main))  // connected: at once
        assertNull(pairingDialog(main))

        // paired before but not connected: the dialog waits for the wristband or the user
        wristband.disconnect()
        AndroidHost.idle()
        // While the dialog waits, no screen opens.
        assertEquals(emptySet<String>(), mapMyJourney(main))
        pairingDialog(main)!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()  // Continue
        AndroidHost.idle()
        assertEquals(setOf("MapsActivity"), opened())
        mapMyJourney(main)
        pairingDialog(main)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()  // Pair
        AndroidHost.idle()
        assertEquals(setOf("PairingActivity"), opened())
        mapMyJourney(main)
        // The dialog is kept so it can be checked after the wristband connects.
        val dialog = pairingDialog(main)!!
        // Connecting while the dialog is up opens the map without any click and closes the dialog.
        wristband.connect()
        AndroidHost.idle()
        assertEquals(setOf("MapsActivity"), opened())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun pairingStepsFollowBluetoothAndTheWristband() {
        // Starting from the main screen gives the pairing screen the intent that Map My Journey
        // sent. The main screen is paused, as it would be behind it.
        val main = AndroidHost.launch()
        main.get().window.decorView.withText("Map My Journey")!!.performClick()
        AndroidHost.idle()
        main.pause()
        // Bluetooth is first reported unsupported, so the first step shows neither button.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val pairing = Robolectric.buildActivity(PairingActivity::class.java, startedActivities().last()).setup()
        val text = pairing.get().findViewById<TextView>(R.id.tutorialText)
        val back = pairing.get().findViewById<Button>(R.id.pairing_back)
        val next = pairing.get().findViewById<Button>(R.id.pairing_next)
        val steps = ArrayList<String>()
        // Records the first two words of the guidance plus the visible buttons' labels in order,
        // for example "On the [Back/Next]". Empty brackets mean neither button is visible.
        fun step() = steps.add(text.text.split(' ').take(2).joinToString(" ") +
                listOf(back, next).filter { it.visibility == View.VISIBLE }.joinToString("/", " [", "]") { it.text })

        step()
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // The screen is paused and resumed after each Bluetooth change so that it reads the new
        // state.
        pairing.pause().resume()
        step()
        // Next on the "Turn On Bluetooth" step asks the system to enable Bluetooth. That request
        // must be the only activity started.
        next.performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, startedActivities().single().action)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        pairing.pause().resume()
        AndroidHost.idle()
        step()
        // Next, Next, Back, Next, Next moves forward two tutorial pages, back one, and on to the
        // last page. That page offers only Back until the wristband connects.
        for (button in listOf(next, next, back, next, next)) {
            button.performClick()
            step()
        }
        // Connecting finishes the pairing. The last step then shows Done, and clicking it finishes
        // the screen.
        wristband.connect()
        AndroidHost.idle()
        step()
        assertEquals(listOf("This phone []", "Bluetooth is [Turn On Bluetooth]", "The phone [Next]", "On the [Back/Next]",
                "Scroll down [Back/Next]", "On the [Back/Next]", "Scroll down [Back/Next]", "Select Pairing. [Back]",
                "The wristband [Done]"), steps)
        next.performClick()
        assertTrue(pairing.get().isFinishing)
    }
}
