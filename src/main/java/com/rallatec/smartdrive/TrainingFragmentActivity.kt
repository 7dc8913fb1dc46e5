/*
 * Shows a paged walkthrough in which each page has a title, body text and picture chosen by its
 * index. A ViewPager backed by ImagePageAdapter builds one ImageHolderFragment per position and
 * passes the index in an arguments Bundle under "num". The Next and Previous buttons get their
 * target page from manageItem, which clamps the index and toggles the buttons. Swiping also calls
 * manageItem through the page change listener, so the buttons stay in step with the pager. Done
 * finishes the activity.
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
import android.widget.TextView

class TrainingFragmentActivity : FragmentActivity() {

    internal var mAdapter: ImagePageAdapter? = null
    internal var mPager: ViewPager? = null

    internal var nextButton: Button? = null
    internal var previousButton: Button? = null
    internal var doneButton: Button? = null

    private val      pageChangeListener = object: ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // A change of 0 only refreshes the button state for the page the pager has already
            // moved to, so the returned index is ignored.
            manageItem(mPager!!.currentItem,0)
        }
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.training_fragment_pager)

        mAdapter = ImagePageAdapter(supportFragmentManager)

        mPager = findViewById(R.id.training_pager) as ViewPager

        mPager!!.adapter = mAdapter

        nextButton = findViewById(R.id.training_next_page) as Button
        nextButton!!.setOnClickListener {
                mPager!!.currentItem = manageItem(mPager!!.currentItem, 1)
        }

        previousButton = findViewById(R.id.training_previous_page) as Button
        // The pager opens on page 0, so Previous starts disabled, because manageItem has not run
        // yet. The starting visibility of Next and Done comes from the layout.
        previousButton!!.isEnabled = false
        previousButton!!.setOnClickListener {
               mPager!!.currentItem = manageItem(mPager!!.currentItem, -1)
        }

        doneButton = findViewById(R.id.training_done) as Button
        doneButton!!.setOnClickListener{
            donePressed()
        }

        // The listener is attached only after all three buttons are assigned, because manageItem
        // dereferences each of them with !!.
        mPager!!.addOnPageChangeListener(pageChangeListener)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    private fun donePressed() {
        finish()
    }

    /**
     * Adds change to currentItem, clamps the result to 0..NUM_PAGES-1 and returns it, setting the
     * buttons for that page. For example, page 7 with change 1 gives 8, which is clamped to 7, and
     * Next is hidden while Done is shown. Page 1 with change -1 gives 0, which disables Previous.
     */
    fun manageItem(currentItem: Int, change: Int):Int
    {
        var item = currentItem
        item += change
        if (item <= 0)
        {
            item = 0
            previousButton!!.isEnabled = false
        } else {
            previousButton!!.isEnabled = true
        }
        // Next and Done are swapped here rather than both shown, so only the last page offers
        // Done.
        if (item >= NUM_PAGES - 1) {
            item = NUM_PAGES - 1
            nextButton!!.visibility = View.GONE
            doneButton!!.visibility = View.VISIBLE
        } else {
            doneButton!!.visibility = View.GONE
            nextButton!!.visibility = View.VISIBLE
       }

        return item
    }


    class ImagePageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * The page count shares NUM_PAGES with the clamp in manageItem, so the two cannot
         * disagree.
         */
        override fun getCount(): Int {
            return NUM_PAGES
        }

        override fun getItem(position: Int): Fragment {
            return ImageHolderFragment.newInstance(position)
        }
    }


    class ImageHolderFragment : Fragment() {
        internal var pageNum: Int = 0

        public override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Arguments are always set by newInstance. Without them the page falls back to 1, the
            // second page, not 0.
            pageNum = arguments?.getInt("num") ?: 1
        }

        override fun onStart() {
            super.onStart()
        }

        /**
         * Any index outside 0..7 gives an empty string, and titleForPage does the same.
         */
        private fun contentTextForPage(page:Int):String {
            when(page) {
                0 -> return getString(R.string.training_power_content)
                1 -> return getString(R.string.training_wristband_power_content)
                2 -> return getString(R.string.training_hand_position_content)
                3 -> return getString(R.string.training_tap_content)
                4 -> return getString(R.string.training_start_coast_content)
                5 -> return getString(R.string.training_steering_content)
                6 -> return getString(R.string.training_turning_content)
                7 -> return getString(R.string.training_stop_content)
            }

            return ""
        }

        private fun titleForPage(page: Int):String {
            when(page) {
                0 -> return getString(R.string.training_power)
                1 -> return getString(R.string.training_wristband_power)
                2 -> return getString(R.string.training_hand_position)
                3 -> return getString(R.string.training_tap)
                4 -> return getString(R.string.training_start_coast)
                5 -> return getString(R.string.training_steering)
                6 -> return getString(R.string.training_turning)
                7 -> return getString(R.string.training_stop)
            }

            return ""
        }

        override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val v = inflater!!.inflate(R.layout.training_fragment_page, container, false)
            val iv = v.findViewById<ImageView>(R.id.image_view)

            val tv = v.findViewById(R.id.training_content_text) as TextView
            // pageNum is already set here, because onCreate runs before onCreateView.
            tv.text = contentTextForPage(pageNum)
            val tt = v.findViewById(R.id.training_title_text) as TextView
            tt.text = titleForPage(pageNum)

            // An index outside 0..7 matches no branch and leaves the image that the layout
            // supplies.
            when (pageNum) {
                0 -> iv.setImageResource(R.mipmap.training_power)
                1 -> iv.setImageResource(R.mipmap.training_wristband_power)
                2 -> iv.setImageResource(R.mipmap.training_hand_position)
                3 -> iv.setImageResource(R.mipmap.training_tap)
                4 -> iv.setImageResource(R.mipmap.training_start_coast)
                5 -> iv.setImageResource(R.mipmap.training_steering)
                6 -> iv.setImageResource(R.mipmap.training_turning)
                7 -> iv.setImageResource(R.mipmap.training_stop)

            }

            return v
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)

        }

        companion object {

            /**
             * The index is stored in the arguments Bundle rather than a field, so the framework
             * keeps it when it recreates the fragment and onCreate can read it back.
             */
            internal fun newInstance(num: Int) :ImageHolderFragment {
                val f = ImageHolderFragment()

                val args = Bundle()
                args.putInt("num", num)
                f.arguments = args

                return f
            }
        }
    }

    companion object {
        /**
         * Must match the eight indexes, 0 to 7, that ImageHolderFragment handles. Any higher page
         * would show an empty title and text.
         */
        internal var NUM_PAGES = 8
    }
}
