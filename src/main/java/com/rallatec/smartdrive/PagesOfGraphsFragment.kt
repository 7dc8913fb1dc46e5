/*
 * Hosts a tabbed ViewPager of graph pages and turns a gear image as the pages are swiped. On every
 * scroll the page transformer rewrites the gear's image matrix. The pager's state is saved under
 * "Fragments" in onSaveInstanceState and restored in onCreateView before the adapter is set.
 */
package com.rallatec.smartdrive

import android.graphics.Matrix
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

class PagesOfGraphsFragment : Fragment() {

    private var mViewPager: ViewPager? = null
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.fragment_graph_pages,
                container, false)

        val pager: ViewPager? = rootView.findViewById<View>(R.id.container) as? ViewPager
        val gear = rootView.findViewById<View>(R.id.gearImage) as? ImageView

        val tabLayout = rootView.findViewById<View>(R.id.tabs) as? TabLayout

        if (pager != null && gear != null) {
            // Called for each visible page on every scroll, so the gear matrix ends up set by
            // whichever page is handled last.
            pager.setPageTransformer(true, ViewPager.PageTransformer { page, position ->
                val matrix = Matrix()
                val imageBounds = gear.drawable.bounds
                val midx = imageBounds.width() / 2.0f
                val midy = imageBounds.height() / 2.0f
                // Rotates 90 degrees per page of offset, about the drawable's center; position 0.5
                // turns the gear by -45 degrees.
                matrix.postRotate(0.0f - 90.0f * position, midx, midy)
                // Fits the drawable to the view width; a 200 px wide view with a 100 px drawable
                // gives a scale of 2.
                val scale = gear.width.toFloat() / imageBounds.width()
                matrix.postScale(scale, scale)
                // Moves the gear down by height minus width, so the square gear sits at the bottom
                // of a taller view.
                val dy = (gear.height - gear.width).toFloat()
                matrix.postTranslate(0.0f, dy)
                gear.imageMatrix = matrix
                gear.scaleType = ImageView.ScaleType.MATRIX
            })

            // The tabs are linked only when both the pager and the gear are found.
            tabLayout?.setupWithViewPager(pager)
        }

        mSectionsPagerAdapter = SectionsPagerAdapter(this, childFragmentManager)

        val state = savedInstanceState?.getParcelable<ViewPager.SavedState?>("Fragments")
        if (state != null) {
            // Throws if the layout has no ViewPager; the state is restored before setAdapter.
            pager!!.onRestoreInstanceState(state)
        }

        mViewPager = pager

        // Set up the ViewPager with the sections adapter.
        pager!!.setAdapter(mSectionsPagerAdapter)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        val pager = mViewPager
        // Saves nothing if onCreateView never set the pager.
        if (pager != null && outState != null) {
            val state = pager.onSaveInstanceState()
            outState.putParcelable("Fragments", state)
        }
        super.onSaveInstanceState(outState)
    }
}
