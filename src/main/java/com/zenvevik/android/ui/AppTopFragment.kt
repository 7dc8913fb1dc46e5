package com.zenvevik.android.ui

// Marker interface for top-level page fragments.
interface AppTopFragment
