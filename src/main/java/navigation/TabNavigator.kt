package navigation

/** A host of the home tabs, told when its tab fragments have been set up. */
interface TabNavigator {
    fun onTabsReady()
}
