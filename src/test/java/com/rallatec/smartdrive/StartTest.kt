/*
 * Two Robolectric tests of how the app starts. The first replaces RxJava's computation scheduler
 * with a TestScheduler so that timers the app sets during launch only move when the test advances
 * the clock. It then checks the tab titles, that the tutorial opens on the first launch only, and
 * when the login screen opens. The second test lets Robolectric create the application lazily, so
 * a recording handler is in place before the app installs its own uncaught-exception handler. It
 * then feeds that handler four exceptions.
 */
package com.rallatec.smartdrive

import android.support.design.widget.TabLayout
import com.rallatec.smartdrive.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.concurrent.TimeUnit

/** The start. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Restores the default schedulers so the TestScheduler hook does not leak into later tests in
     * the same JVM.
     */
    @After
    fun resetHooks() = RxJavaHooks.reset()

    @Test
    fun startShowsTheTabsTheTutorialOnTheFirstLaunchOnlyAndLoginASecondAfterTheFirstResume() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the queue of started activities; generateSequence stops at the first null, so
        // each call returns only what started since the previous call.
        fun started() = generateSequence { app.nextStartedActivity }.map { it.component!!.className }.toList()
        Thread.sleep(1100) // lets a login delay left by an earlier test's screen run out
        // Empties the queue so the first assertion sees only this launch's starts.
        started()
        val clock = TestScheduler()
        RxJavaHooks.setOnComputationScheduler { clock }
        val main = AndroidHost.launch()
        val tabs = main.get().findViewById(R.id.tabs) as TabLayout
        assertEquals(listOf("Push", "Coast", "Drive"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf(TutorialFragmentActivity::class.java.name), started())
        // At 999 ms of virtual time nothing has started yet; one more millisecond starts the login
        // screen, so the delay is exactly 1000 ms.
        clock.advanceTimeBy(999, TimeUnit.MILLISECONDS)
        assertEquals(emptyList<String>(), started())
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS)
        assertEquals(listOf(LoginActivity::class.java.name), started())
        // A pause and resume does not schedule login again, even after 5 more seconds.
        main.pause().resume()
        clock.advanceTimeBy(5, TimeUnit.SECONDS)
        assertEquals(emptyList<String>(), started())
        // A fresh launch after destroy schedules login again, but the queue shows no second
        // tutorial.
        main.pause().stop().destroy()
        AndroidHost.launch()
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(listOf(LoginActivity::class.java.name), started())
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    fun crashFilterSwallowsOnlyItsTwoMessages() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = ArrayList<String?>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e.message) }
            RuntimeEnvironment.getApplication()
            // Now the handler the application installed in place of the recording one.
            val filter = Thread.getDefaultUncaughtExceptionHandler()
            for (message in listOf("WebSocket connection no longer valid", "Listener failed to call close on message payload.",
                    "WebSocket connection no longer valid!", null)) {
                // The two exact messages are swallowed, while the variant ending in "!" and the
                // null message go on to the earlier handler, in order.
                filter.uncaughtException(Thread.currentThread(), RuntimeException(message))
            }
            assertEquals(listOf("WebSocket connection no longer valid!", null), passedOn)
        } finally {
            // The default handler is JVM-wide, so it is put back even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
