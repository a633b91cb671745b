package com.galridex.reader.home.fragments

import androidx.fragment.app.Fragment

/**
 * A home tab: its layout holds a title (tab_title) and the container (tab_container) where the
 * tab's screens are shown.
 */
abstract class BaseHomeFragment(layoutId: Int) : Fragment(layoutId)
