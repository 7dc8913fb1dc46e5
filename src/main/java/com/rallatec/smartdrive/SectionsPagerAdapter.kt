/*
 * Supplies a fixed three-page pager. Each position becomes a StatsFragment built from
 * Stats.fromInt(position), and each tab title is read from the owning fragment's string resources.
 */
package com.rallatec.smartdrive

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.rallatec.smartdrive.model.Stats

class SectionsPagerAdapter(owningFragment: Fragment, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * Used only to resolve title strings. getString on a Fragment needs that fragment to be
     * attached.
     */
    val mOwningFragment: Fragment = owningFragment

    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return StatsFragment.newInstance(Stats.fromInt(position))
    }

    /**
     * Kept at 3 to match the three titled positions in getPageTitle.
     */
    override fun getCount(): Int {
        // Show 3 total pages.
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Positions 0, 1 and 2 map to the push, coast and drive titles. Any other position yields
        // null.
        return when (position) {
            0 -> mOwningFragment.getString(R.string.tabs_push)
            1 -> mOwningFragment.getString(R.string.tabs_coast)
            2 -> mOwningFragment.getString(R.string.tabs_drive)
            else -> null
        }
    }
}
