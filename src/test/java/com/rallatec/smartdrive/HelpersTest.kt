/*
 * Robolectric tests for the app's small helpers: the Timber tree that collects log lines and mails
 * them as a file, the error snackbar, resource lookups, hex and version parsing, model bundles and
 * parcels, drawable tinting, subscription holders, Rx-backed adapters, up navigation, bundle
 * reading and custom drawing. Most tests either launch the main screen through AndroidHost or
 * build an activity with Robolectric. They then idle the main looper so posted work runs before
 * anything is asserted. Two private helpers do shared work: one round-trips a Parcelable through a
 * Parcel, and one records the rectangles a view draws on an intercepting Canvas. Tests that plant
 * a Timber tree or replace the computation scheduler undo that in finally, so later tests start
 * from the usual state.
 */
package com.rallatec.smartdrive

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.getStringByValue
import android.database.DataSetObserver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.*
import android.net.Uri
import android.os.*
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rallatec.smartdrive.model.*
import com.rallatec.smartdrive.utils.EmailLogTree
import com.zenvevik.android.rx.*
import com.zenvevik.android.ui.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subscriptions.BooleanSubscription
import timber.log.Timber
import java.io.File
import java.util.Date

/**
 * A minimal page whose only view is a text view built from an attribute set carrying "page one".
 * rxAndUiHelpers puts it on the back stack to check up navigation.
 */
class TextPage : PageFragment() {
    override fun onCreatePageView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            com.zenvevik.android.ui.TextView(inflater.context, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "page one").build())
}

/** Debug log mail, error snackbar, bundles and text, drawing, Rx and UI helpers. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * The Robolectric application, used for resources, drawables and the default shared
     * preferences.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun debugLogIsMailedAsAFileAndKeptWhenNoMailAppTakesIt() {
        val main = AndroidHost.launch().get()
        // The tree may already hold lines from earlier use, so its trace log is cleared before
        // planting. Otherwise the file text compared below would carry those lines.
        val tree = EmailLogTree.getOrCreateTree()
        tree.traceLog.clear()
        Timber.plant(tree)
        try {
            // Each line is recorded as priority, tag and message. An untagged call records its tag
            // as null, as the expected "ERROR null boom" shows.
            Timber.tag("Pairing").w("lost")
            Timber.e("boom")
            tree.sendLog(main)
            // Drains the activity's started-for-result intents until the first chooser and returns
            // it. It returns null once the queue runs out.
            fun chooser() = generateSequence { shadowOf(main).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_CHOOSER }
            // The chooser wraps the mail intent in EXTRA_INTENT, which is unwrapped here so its
            // type and attachment can be checked.
            val mail = chooser()!!.also { assertEquals(333, it.requestCode) }.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("message/rfc822", mail.type)
            // The attachment URI carries a plain file path, read directly. It holds both lines in
            // logging order, joined by a newline.
            assertEquals("WARN Pairing lost\nERROR null boom", File(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).readText())
            // A successful send empties the log, so the next mail starts fresh.
            assertTrue(tree.traceLog.isEmpty())
            Timber.i("again")
            // The second argument replaces the start call and throws ActivityNotFoundException, as
            // when nothing handles the chooser. The line logged since the last send must then stay
            // in the log.
            tree.sendLog(main) { throw ActivityNotFoundException() }
            assertEquals(listOf("INFO null again"), tree.traceLog)
            tree.traceLog.clear()
            // With an empty log, sendLog starts no chooser at all.
            tree.sendLog(main)
            assertNull(chooser())
        } finally {
            // Uprooting in finally keeps the tree from receiving other tests' logging, even when
            // an assertion fails.
            Timber.uproot(tree)
        }
    }

    @Test
    fun errorsShowInASnackbarOnTheMainScreen() {
        val main = AndroidHost.launch().get()
        val content = main.findViewById(android.R.id.content)
        // Each pair is an error and the snackbar text expected for it. A throwable shows its
        // message, and a null error falls back to "Unknown error".
        for ((error, text) in listOf(IllegalStateException("Wristband lost") to "Wristband lost", null to "Unknown error")) {
            ErrorReporter.reportError(content, error)
            // Idling the main looper lets any posted work run before the snackbar text is looked
            // up in the window's decor view.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(text, (main.window.decorView.findViewById(android.support.design.R.id.snackbar_text) as TextView).text.toString())
        }
    }

    /**
     * Writes the value into a fresh Parcel, rewinds to position 0 and reads it back with the
     * value's own class loader. Without the rewind, the read would start after the written data.
     * The parcel is recycled once the value is read.
     */
    private fun <T : Parcelable> T.throughParcel(): T = Parcel.obtain().run {
        writeParcelable(this@throughParcel, 0)
        setDataPosition(0)
        readParcelable<T>(this@throughParcel.javaClass.classLoader)!!.also { recycle() }
    }

    @Test
    fun bundlesAndText() {
        // A value is matched in the values array and the entry from the entries array is expected
        // back. "20" yields "20%", while "25" has no match and yields the fallback "?".
        assertEquals(listOf("20%", "?"), listOf("20", "25").map {
            app.resources.getStringByValue(R.array.percents_by_tens_entries, R.array.percents_by_tens_value, it, "?")
        })
        // The bytes cover zero, the largest positive, the smallest negative and -1. So the hex
        // form must treat bytes as unsigned, with two upper-case digits each: -128 becomes 80 and
        // -1 becomes FF.
        val bytes = byteArrayOf(0, 0x7f, -128, -1)
        assertEquals("007F80FF", bytes.toHex())
        assertArrayEquals(bytes, "007F80FF".hexStringToByteArray())
        // A well-formed "major.minor" string parses to a pair, so "12.34" becomes 12 to 34. A
        // prefix, a third component, a non-number or an eleven-digit major each give 15 to 15.
        assertEquals(listOf(1 to 5, 12 to 34) + List(4) { 15 to 15 },
                listOf("1.5", "12.34", "v1.5", "1.5.2", "unknown", "99999999999.1").map { it.getParsedMajorMinorVersion() })

        // The stored versions feed the error bundle. "2.3" becomes PushTracker firmware 2 and 3,
        // and "unknown" for the SmartDrive microprocessor gives 15 and 15, as in the parsing
        // above.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pushtracker_bluetooth_version_pref_key), "2.3")
                .putString(app.getString(R.string.smartdrive_microprocessor_version_pref_key), "unknown").commit()
        // The timestamp goes into the bundle in whole seconds: 1500000000123 ms is cut to
        // 1500000000. The first count appears as the error type, 2, and the last as the BLE
        // disconnect count, 8. The Bluetooth firmware key is absent and reads null.
        val errorInfo = ErrorInfo(Date(1500000000123), 2, 3, 4, 5, 6, 7, 8)
        val error = errorInfo.getJsonBundle(app)
        assertEquals(listOf<Any?>(1500000000L, 2, 8, 2, 3, 15, 15, null), listOf("most_recent_error_timestamp", "most_recent_error_type",
                "num_ble_disconnect_errors", "pushtracker_firmware_major_version", "pushtracker_firmware_minor_version",
                "smartdrive_firmware_major_version", "smartdrive_firmware_minor_version", "smartdrive_bluetooth_firmware_major_version")
                .map { error.get(it) })
        // Percentages become fractions: acceleration 50 gives 0.5, max speed 70 gives 0.7 and tap
        // sensitivity 30 gives 0.3. MX2 is sent as "intermediate" and kilometres as "metric".
        // Comparing the whole map also proves the bundle holds exactly these six keys.
        val deviceState = DeviceState(50, SmartDriveControlMode.MX2, SmartDriveUnitMode.KILOMETERS, true, 70, 30)
        val state = deviceState.getJsonBundle(app)
        assertEquals(mapOf("control_mode" to "intermediate", "units" to "metric", "ez_mode" to true,
                "tap_sensitivity" to 0.3f, "acceleration" to 0.5f, "max_speed" to 0.7f), state.keySet().associateWith { state.get(it) })

        // Each model must come back equal after a parcel round trip. The copy with ezMode false
        // covers the boolean in its other state.
        for (model in listOf(errorInfo, deviceState, deviceState.copy(ezMode = false), DailyInfo(Date(1500000000000), 1, 2, 3, 4, 5, 6, 7, 8)))
            assertEquals(model, model.throughParcel())
    }

    @Test
    fun drawingTheMapMarker() {
        // Opaque black turns blue, white stays white, clear stays clear.
        val marker = app.getDrawable(R.mipmap.map_position_user)!!
        // Tinting sets a ColorMatrixColorFilter. Its matrix is read back below and applied by hand
        // to sample colours.
        marker.tintPreservingAlpha(Color.BLUE)
        // Copies the filter's matrix into a fresh ColorMatrix and reads it as a 20-float array of
        // four rows of five.
        val m = ColorMatrix().also { (marker.colorFilter as ColorMatrixColorFilter).getColorMatrix(it) }.array
        // Applies the matrix to one RGBA colour. Each output channel is the sum of its row's first
        // four entries times the input channels, plus the row's fifth entry as an offset, capped
        // at 255.
        fun tinted(vararg rgba: Float) = (0 until 4).map { row -> minOf(255f, (0 until 4).map { m[row * 5 + it] * rgba[it] }.sum() + m[row * 5 + 4]) }
        assertEquals(listOf(listOf(0f, 0f, 255f, 255f), listOf(255f, 255f, 255f, 255f), listOf(0f, 0f, 0f, 0f)),
                listOf(tinted(0f, 0f, 0f, 255f), tinted(255f, 255f, 255f, 255f), tinted(0f, 0f, 0f, 0f)))
        // A width above 1 gives the size check below meaning, because a drawable with no intrinsic
        // size becomes a 1x1 bitmap, as the ColorDrawable line shows.
        assertTrue(marker.intrinsicWidth > 1)
        assertEquals(listOf(marker.intrinsicWidth, marker.intrinsicHeight), marker.toBitmap().let { listOf(it.width, it.height) })
        assertEquals(listOf(1, 1), ColorDrawable(Color.RED).toBitmap().let { listOf(it.width, it.height) })
    }

    @Test
    fun rxAndUiHelpers() {
        // Four independent subscriptions. Which of them end unsubscribed shows how the set
        // replaces, removes and clears.
        val (a, b, c, d) = List(4) { BooleanSubscription() }
        val set = SubscriptionSet<String>()
        // put returns the subscription it replaced under the key, or null on first use. The
        // replaced one is unsubscribed, which is why a is unsubscribed by the second put and b by
        // putAll.
        assertNull(set.put("x", a))
        assertSame(a, set.put("x", b))
        set.putAll(mapOf("x" to c, "y" to d))
        // remove unsubscribes what it removes, so d ends unsubscribed, while c, still held under
        // "x", stays live.
        set.remove("y")
        assertEquals(listOf(true, true, false, true), listOf(a, b, c, d).map { it.isUnsubscribed })
        // clear unsubscribes what remains, here c, and empties the set.
        set.clear()
        assertTrue(c.isUnsubscribed && set.isEmpty())
        // Assigning a new subscription to the property unsubscribes the previous one.
        val property = SubscriptionProperty()
        property.subscription = a
        property.subscription = BooleanSubscription()
        assertTrue(a.isUnsubscribed)

        val source = PublishSubject.create<List<String>>()
        val adapter = RxArrayAdapter(app, android.R.layout.simple_list_item_1, source)
        // Two subscribe calls are followed by a single unsubscribe, which must leave the subject
        // with no observers. So a repeated subscribe cannot leave an extra stream running.
        adapter.subscribe()
        adapter.subscribe()
        // Each emitted list replaces the adapter's contents rather than adding to them. After "a",
        // "b" and then "c", only "c" remains.
        source.onNext(listOf("a", "b"))
        source.onNext(listOf("c"))
        assertEquals(listOf("c"), (0 until adapter.count).map { adapter.getItem(it) })
        adapter.unsubscribe()
        assertFalse(source.hasObservers())

        // Up pops the page first, then falls back to the activity's own up.
        val activity = Robolectric.buildActivity(FragmentAwareActivity::class.java).setup().get()
        val page = TextPage()
        // The page goes on the back stack so up navigation has something to pop. The commit is not
        // immediate, hence the looper idle before the page's view is read.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).addToBackStack(null).commit()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("page one", (page.view as TextView).text.toString())
        assertTrue(activity.onSupportNavigateUp())
        shadowOf(Looper.getMainLooper()).idle()
        // Idling lets the pop finish before the back-stack count is read.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertFalse(activity.onSupportNavigateUp())
    }

    @Test
    fun filterableAdapterAsksItsFeederAndGivesUpAfterTenSeconds() {
        // A busy computation pool starts its work late; the text's list must still be caught.
        RxJavaHooks.setOnComputationScheduler { Schedulers.from { work -> Thread { Thread.sleep(50); work.run() }.start() } }
        val output = PublishSubject.create<List<String>>()
        // The feeder emits on its output only for "A". Any other text gets no emission at all.
        val adapter = RxFilterableArrayAdapter(app, android.R.layout.simple_list_item_1, object : RxFilterableArrayAdapter.RxFilterFeeder<String> {
            override fun output() = output
            override fun input(filterText: String) { mapOf("A" to listOf("Alice", "Alan"))[filterText]?.let { output.onNext(it) } }
        })
        var invalidated = 0
        adapter.registerDataSetObserver(object : DataSetObserver() { override fun onInvalidated() { invalidated++ } })
        try {
            // The results are read straight after filter returns, with no looper idle in between.
            adapter.filter!!.filter("A")
            assertEquals(listOf("Alice", "Alan"), (0 until adapter.count).map { adapter.getItem(it) })
            // A non-empty result does not invalidate the adapter.
            assertEquals(0, invalidated)
            val start = System.nanoTime()
            adapter.filter!!.filter("zz")  // never answered
            // The call must take at least ten seconds (10_000_000_000 ns), so an unanswered text
            // is waited out in full before the filter gives up.
            assertTrue(System.nanoTime() - start >= 10_000_000_000L)
            // After the timeout the adapter is empty and has been invalidated once. It no longer
            // observes the feeder's output.
            assertEquals(listOf(0, 1), listOf(adapter.count, invalidated))
            assertFalse(output.hasObservers())
        } finally {
            RxJavaHooks.reset()
        }

        // Restored state is read before the arguments; a missing number is null, not 0.
        val arguments = Bundle().apply { putString("name", "argument"); putInt("count", 3) }
        val saved = Bundle().apply { putString("name", "saved"); putInt("count", 0) }
        // Both values come from the saved bundle even though the arguments differ, and a stored 0
        // stays 0. "x" is in neither bundle, so both readers return null.
        assertEquals(listOf("saved", 0, null, null), BundleUtils(saved, arguments).run { listOf(getString("name"), readInt("count"), readInt("x"), getString("x")) })
        // Without saved state, the arguments are used directly.
        assertEquals(listOf("argument", 3), BundleUtils(null, arguments).run { listOf(getString("name"), readInt("count")) })
    }

    /** The rectangles a view draws, with their paints (the legacy canvas records no RectF). */
    private fun View.drawn() = ArrayList<Pair<RectF, Paint>>().also { rects ->
        draw(object : Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
            // The rect is copied as it is recorded, so a view that reuses its rect object cannot
            // change entries already in the list.
            override fun drawRect(rect: RectF, paint: Paint) { rects.add(RectF(rect) to paint) }
            // Integer rectangles are widened into RectF copies, so callers see one list whichever
            // overload the view used.
            override fun drawRect(rect: Rect, paint: Paint) { rects.add(RectF(rect) to paint) }
        })
    }

    @Test
    fun gradientRuleAndThePairingPeek() {
        // The rule fades from clear to its colour (blue when unset) at mid-width and back, across the width.
        fun gradient(vararg colour: String) = GradientRule(app, Robolectric.buildAttributeSet().apply {
            colour.forEach { addAttribute(R.attr.gradientColor, it) }
        }.build()).apply { layout(0, 0, 200, 4) }.drawn().single().let { (rect, paint) ->
            fun field(name: String) = ReflectionHelpers.getField<Any>(paint.shader, name)
            listOf(rect, field("mX0"), field("mY0"), field("mX1"), field("mY1"),
                    (field("mColorLongs") as LongArray).map { Color.toArgb(it) }, (field("mPositions") as FloatArray).toList())
        }
        // For 0x2196F3 the expected colours are 0x002196F3 at both ends and 0xFF2196F3 at the
        // middle stop. The gradient is horizontal, from x 0 to x 200 at y 0.
        for ((colour, rgb) in listOf(arrayOf("#FF2196F3") to 0x2196F3, arrayOf<String>() to 0x0000FF))
            assertEquals(listOf(RectF(0f, 0f, 200f, 4f), 0f, 0f, 200f, 0f, listOf(rgb, rgb or (0xFF shl 24), rgb), listOf(0f, 0.5f, 1f)), gradient(*colour))

        // The pairing screen, drawn as its window draws it, dims the whole display but the Next button it points at;
        // its guidance is light on the dimming.
        val pairing = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        val next = pairing.findViewById<View>(R.id.pairing_next)
        val peek = RectF(next.left.toFloat(), next.top.toFloat(), next.right.toFloat(), next.bottom.toFloat())
        // Dimming rectangles are picked out by their paint's alpha of 192. There must be exactly
        // four, and none may overlap the Next button.
        val dims = pairing.window.decorView.drawn().filter { it.second.alpha == 192 }
        assertTrue(peek.width() > 0 && dims.size == 4 && dims.none { RectF.intersects(it.first, peek) })
        val screen = app.resources.displayMetrics
        // The four areas plus the button's must equal the display's area, within 1.
        assertEquals(screen.widthPixels * screen.heightPixels.toFloat(), (dims.map { it.first } + peek).map { it.width() * it.height() }.sum(), 1f)
        assertEquals(Color.WHITE, pairing.findViewById<TextView>(R.id.tutorialText).currentTextColor)
    }
}
