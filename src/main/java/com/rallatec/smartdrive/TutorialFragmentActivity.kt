/*
 * Shows a tutorial of four image pages in a ViewPager with previous, next and done buttons. Each
 * click passes the current index plus 1 or -1 to manageItem. That method clamps the index to the
 * page range, updates the buttons and returns the page to show. Swipes call manageItem with a
 * change of 0 through the page-change listener, which only refreshes the buttons. The adapter
 * builds one ImageHolderFragment per position and hands it its index through arguments.
 */
package com.rallatec.smartdrive

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

class TutorialFragmentActivity : FragmentActivity() {
  internal var mPager: ViewPager? = null
  internal var mAdapter: ImagePageAdapter? = null
  internal var nextButton: Button? = null
  internal var previousButton: Button? = null
  internal var doneButton: Button? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.tutorial_fragment_pager)
    mAdapter = ImagePageAdapter(supportFragmentManager)
    mPager = findViewById<View>(R.id.tutorial_pager) as ViewPager
    mPager!!.adapter = mAdapter
    nextButton = findViewById<View>(R.id.tutorial_next_page) as Button
    nextButton!!.setOnClickListener { mPager!!.currentItem = manageItem(mPager!!.currentItem, 1) }
    previousButton = findViewById<View>(R.id.tutorial_previous_page) as Button
    // The pager opens on page 0, and manageItem runs only after a click or page change, so the
    // back button has to start disabled here.
    previousButton!!.isEnabled = false
    previousButton!!.setOnClickListener { mPager!!.currentItem = manageItem(mPager!!.currentItem, -1) }
    doneButton = findViewById<View>(R.id.tutorial_done) as Button
    doneButton!!.setOnClickListener { donePressed() }
    // pageChangeListener is a property initializer that runs during construction, so it is already
    // set here even though it is declared below.
    mPager!!.addOnPageChangeListener(pageChangeListener)
  }

  private val pageChangeListener = object : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {
      // intentionally empty
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      // intentionally empty
    }

    override fun onPageSelected(position: Int) {
      // Reads the pager's current item instead of position and discards the result, so a change of
      // 0 only syncs the buttons to the new page.
      manageItem(mPager!!.currentItem, 0)
    }
  }

  private fun donePressed() {
    finish()
  }

  /**
   * With NUM_PAGES 4, going from 3 with change 1 gives 4, which is clamped to 3, so next is hidden
   * and done is shown. Going from 1 with change -1 gives 0, which disables previous. The buttons
   * must already be assigned in onCreate.
   */
  fun manageItem(currentItem: Int, change: Int): Int {
    var currentItem = currentItem
    currentItem += change
    if (currentItem <= 0) {
      currentItem = 0
      previousButton!!.isEnabled = false
    } else {
      previousButton!!.isEnabled = true
    }
    if (currentItem >= NUM_PAGES - 1) {
      currentItem = NUM_PAGES - 1
      nextButton!!.visibility = View.GONE
      doneButton!!.visibility = View.VISIBLE
    } else {
      doneButton!!.visibility = View.GONE
      nextButton!!.visibility = View.VISIBLE
    }
    return currentItem
  }

  class ImagePageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
      return NUM_PAGES
    }

    override fun getItem(position: Int): Fragment {
      return ImageHolderFragment.newInstance(position)
    }
  }

  class ImageHolderFragment : Fragment() {
    internal var pageNum = 0

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Falls back to page 1 when the fragment was created without arguments.
      pageNum = if (arguments != null) arguments.getInt("num") else 1
    }

    override fun onStart() {
      super.onStart()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      val v = inflater!!.inflate(R.layout.tutorial_fragment_page, container, false)
      val iv = v.findViewById<ImageView>(R.id.image_view)
      // Only indices 0 to 3 get an image, matching NUM_PAGES, and any other index leaves the view
      // as the layout inflated it.
      when (pageNum) {
        0 -> iv.setImageResource(R.mipmap.tutorial_top)
        1 -> iv.setImageResource(R.mipmap.tutorial_wheel)
        2 -> iv.setImageResource(R.mipmap.tutorial_graph)
        3 -> iv.setImageResource(R.mipmap.tutorial_journey)
        else -> {
        }
      }
      return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
      super.onActivityCreated(savedInstanceState)
    }

    companion object {
      internal fun newInstance(num: Int): ImageHolderFragment {
        val f = ImageHolderFragment()

        // Supply num input as an argument.
        val args = Bundle()
        args.putInt("num", num)
        f.arguments = args

        return f
      }
    }

  }

  companion object {
    internal var NUM_PAGES = 4
      private set
  }
}
