/*
 * Tests for the tutorial and the training screens. Both are pagers with Next, Previous and Done
 * buttons, and stepThrough walks either of them. On each page it checks the page index, the image,
 * which buttons show and an optional per-page check, then presses Next. After that it goes back
 * one page, jumps to the ends by setting the page directly, and presses Done. The tutorial is
 * taken from the activities the main launch starts. The training is opened through the Settings
 * preference click, and its resources are looked up by shared names.
 */
package com.rallatec.smartdrive

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tutorial (opened by the first start) and the training (opened from Settings). */
@RunWith(RobolectricTestRunner::class)
class TutorialTrainingTest {
    /** Next through every page, Previous, swipes, Done; ids: pager, next, previous, done. */
    private fun stepThrough(activity: FragmentActivity, ids: List<Int>, images: List<Int>, checkPage: (View, Int) -> Unit = { _, _ -> }) {
        val pager = activity.findViewById<ViewPager>(ids[0])
        // ids holds the pager, then Next, Previous and Done, in that order.
        val (next, previous, done) = ids.drop(1).map { activity.findViewById<Button>(it) }
        // Idles the main looper after each click so the posted page change and button updates
        // apply before the next check.
        fun click(button: Button) = button.performClick().also { shadowOf(Looper.getMainLooper()).idle() }
        // Previous enabled, Next shown, Done shown.
        fun buttons() = listOf(previous.isEnabled, next.visibility == View.VISIBLE, done.visibility == View.VISIBLE)
        val last = images.size - 1
        for (i in images.indices) {
            assertEquals(i, pager.currentItem)
            // This tag is the one FragmentPagerAdapter gives its pages; the lookup fails if the
            // page fragment was not created.
            val page = activity.supportFragmentManager.findFragmentByTag("android:switcher:${ids[0]}:$i")!!.view!!
            assertEquals(images[i], shadowOf(page.findViewById<ImageView>(R.id.image_view).drawable).createdFromResId)
            // Previous is enabled except on the first page. Next shows except on the last page,
            // and Done shows only there.
            assertEquals(listOf(i > 0, i < last, i == last), buttons())
            checkPage(page, i)
            if (i < last) click(next)
        }
        click(previous)
        assertEquals(listOf(last - 1, true, true, false), listOf(pager.currentItem) + buttons())
        // Pages are set directly here, without clicks, so the button states must follow the page
        // change itself.
        pager.currentItem = 0
        assertEquals(listOf(false, true, false), buttons())
        pager.currentItem = last
        assertEquals(listOf(true, false, true), buttons())
        click(done)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tutorialAndTrainingStepThroughTheirPages() {
        AndroidHost.launch()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Takes from the queue of started activities until the tutorial comes up; this throws if
        // it never started.
        val tutorial = generateSequence { app.nextStartedActivity }.first { it.component!!.className == TutorialFragmentActivity::class.java.name }
        stepThrough(Robolectric.buildActivity(TutorialFragmentActivity::class.java, tutorial).setup().get(),
                listOf(R.id.tutorial_pager, R.id.tutorial_next_page, R.id.tutorial_previous_page, R.id.tutorial_done),
                listOf(R.mipmap.tutorial_top, R.mipmap.tutorial_wheel, R.mipmap.tutorial_graph, R.mipmap.tutorial_journey))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The Button is only a placeholder view; the key picks the action.
        settings.handlePrefClick(Button(settings), "training_button")
        val opened = shadowOf(settings).nextStartedActivity
        assertEquals(TrainingFragmentActivity::class.java.name, opened.component!!.className)
        val training = Robolectric.buildActivity(TrainingFragmentActivity::class.java, opened).setup().get()
        // Titles, texts and mipmaps share their names, in this order.
        val names = listOf("power", "wristband_power", "hand_position", "tap", "start_coast", "steering", "turning", "stop")
        // Builds names such as training_power and returns 0 when no resource of that type has the
        // name.
        fun id(name: String, type: String) = training.resources.getIdentifier("training_$name", type, training.packageName)
        stepThrough(training, listOf(R.id.training_pager, R.id.training_next_page, R.id.training_previous_page, R.id.training_done),
                names.map { id(it, "mipmap") }) { page, i ->
            assertEquals(listOf(names[i], names[i] + "_content").map { training.getString(id(it, "string")) },
                    listOf(R.id.training_title_text, R.id.training_content_text).map { page.findViewById<TextView>(it).text.toString() })
        }
    }
}
