package com.zenvevik.android.ui

import android.support.v7.app.AppCompatActivity

// Encapsulates how the up button in the toolbar is handled. The strategy is to always try to
// do the fragment pop first and to fallback to doing the base class behavior only if there is
// no fragment to pop.
open class FragmentAwareActivity: AppCompatActivity() {
    override fun onSupportNavigateUp(): Boolean {
        // popBackStack runs asynchronously, so the entry is still counted when this returns.
        val canPop = supportFragmentManager.backStackEntryCount > 0
        if (canPop) {
            supportFragmentManager.popBackStack()
            return true
        }
        return super.onSupportNavigateUp()
    }
}
