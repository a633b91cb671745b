/*
 * Hosts the bottom-navigation home screen. Each bottom-bar selection runs through
 * onBottomNavItemSelected, which records previousTab, currentTab and currentLevel and then does
 * one of three things: shows a tab fragment in frame_container, opens another activity, or asks
 * HomeViewModel for a community or bot link whose observers load a WebFragment. Tab fragments are
 * cached and hidden rather than removed, and tabHistory drives onBackPressed, which reselects
 * earlier tabs through the bar. onCreate reads org flags, titles and prunes menu items, registers
 * observers, and then lets handleTabFromIntent pick the start tab from the intent, as each
 * onNewIntent does again. It also runs one-off login and sign-up checks and keeps an immediate
 * Play in-app update enforced through onActivityResult and onResume.
 */
package com.galridex.reader.home.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.view.GravityCompat
import androidx.lifecycle.ViewModelProvider
import audiorooms.AudioRoomsFeature
import chat.ChatClient
import club.ClubAnalytics
import club.ClubBadgeManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.community.activities.AudioRoomsActivity
import com.community.activities.MessageActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.CommunityActivity
import com.galridex.reader.activity.CourseTocActivity
import com.galridex.reader.activity.LoginLogoutWebViewActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.fragments.AccountFragment
import com.galridex.reader.fragments.ReferNEarnActivity
import com.galridex.reader.fragments.TermsUpdatedDialog
import com.galridex.reader.fragments.WebFragment
import com.galridex.reader.home.fragments.BaseHomeFragment
import com.galridex.reader.home.fragments.CommunityFragment
import com.galridex.reader.home.fragments.DrawerFragment
import com.galridex.reader.home.fragments.LibraryFragment
import com.galridex.reader.home.fragments.MarketingConsentDialog
import com.galridex.reader.home.fragments.MembershipSheets
import com.galridex.reader.home.fragments.StoreFragment
import com.galridex.reader.home.fragments.StoreFragmentOld
import com.galridex.reader.onboarding.activities.CustomFieldsActivity
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.AnalyticsTracker
import com.galridex.reader.utility.AppUtils
import com.galridex.reader.utility.BundleKeys
import com.galridex.reader.utility.GlobalState
import com.galridex.reader.utility.HelpUtils
import com.galridex.reader.utility.LoginUtils
import com.galridex.reader.utility.MembershipManager
import com.galridex.reader.utility.MembershipPurchaseHandler
import com.galridex.reader.utility.NotificationUtils
import com.galridex.reader.utility.ProgressDialogUtils
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.UrlBuilder
import databinding.ActivityHomeBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import navigation.TabNavigator
import res.R
import routing.TabRoute
import viewmodel.HomeViewModel
import java.util.Date
import kotlin.math.roundToInt

/**
 * Tab switching all goes through bottomNavigation.selectedItemId. Setting it calls the listener
 * registered in setupBottomNavListeners, so a programmatic selection runs onBottomNavItemSelected
 * exactly like a tap, with the same login gates, analytics and history.
 */
class HomeActivity : BaseActivity(), TabNavigator {

    /**
     * Both fields are static, so every HomeActivity instance shares them.
     */
    companion object {
        /** The home screen last created; ImageLoaderUtility posts images to it. */
        @JvmField
        var mActivity: android.app.Activity? = null

        /** Set by edit profile when a new picture is uploaded; the account tab then shows it. */
        @JvmField
        var profilePicChanged = false
    }

    /**
     * Inflated in onCreate before any other member touches it; as a lateinit property it throws if
     * read earlier.
     */
    lateinit var binding: ActivityHomeBinding
    private lateinit var homeViewModel: HomeViewModel

    private var drawerFragment: DrawerFragment? = null
    /**
     * True when the launch intent carried IS_SIGN_UP; readable from outside but set only by
     * handleSignUpIntent.
     */
    var isSignUp: Boolean = false
        private set
    private val TAG = "HomeActivity"
    private var homeFragment: BaseHomeFragment? = null
    private val TAB_HOME = "home"
    private val TAB_LIBRARY = "library"
    private val TAB_GRAPHYAI = "graphyai"
    private val TAB_COMMUNITY = "community"
    private val TAB_ACCOUNT = "account"
    /**
     * Most-recent-last list of tab names, each at most once and capped at four by pushTabHistory;
     * onBackPressed pops from its end.
     */
    private var tabHistory: ArrayList<String> = arrayListOf()
    /**
     * Kept only when checkAppUpdate passes its force-or-due check; onActivityResult reads its
     * staleness days for analytics and gets null when nothing was kept.
     */
    var appUpdateInfo: AppUpdateInfo? = null
    /**
     * Becomes true through onTabsReady and is never reset here; while it is false,
     * revertCommunityTabIfNotReady may move the bar back to the previous tab.
     */
    private var isTabsReady: Boolean = false
    /**
     * Org value read once in onCreate. When it is non-empty, community opens as a web page built
     * from HomeViewModel.fetchCommunityLink instead of the community landing or its activities.
     */
    private var SCENESKEYVALUE: String? = null
    /**
     * One-shot value from an intent's "link" extra. It is appended to the next community link and
     * then set to null by the communityLink observer.
     */
    private var redirectUri: String? = ""

    /**
     * Tab to return to when a switch is refused by a login gate or community cannot stay selected;
     * both fields start at TAB_HOME.
     */
    private var previousTab: String = TAB_HOME
    private var currentTab: String = TAB_HOME
    /**
     * Becomes false after the first COMMUNITY route taken from an intent; from then on
     * handleTabFromIntent treats every GO_TO_TAB as STORE for this instance.
     */
    private var INTENT_TAB_ENABLED: Boolean = true
    private var isPhonePrimaryField: Boolean = false
    /**
     * Position of the current tab in the bar, from 1 for home to 5 for account; it is logged as
     * the starting position of the next tab change.
     */
    private var currentLevel: Int = 1
    /**
     * Request code passed to startUpdateFlowForResult and matched in onActivityResult.
     */
    val UPDATE_REQUEST_CODE = 119
    /**
     * Replaced by the Play update priority on each successful checkAppUpdate query; isForceUpdate
     * judges it both there and in onActivityResult.
     */
    var updatePriority = 1
    /**
     * Armed by the first back press at an exit point and cleared 2000 ms later, so only a second
     * press within that window finishes the activity.
     */
    private var backPressedOnce = false
    /**
     * Read by checkVerifyProfileIfLogin. While it is false and the phone rule is country-specific,
     * the check goes through checkVerifyProfileForCountry.
     */
    private var isProfileVerified: Boolean = false

    // Home navigation
    override fun onTabsReady() {
        // Called through TabNavigator; the flag is read only by revertCommunityTabIfNotReady.
        isTabsReady = true
    }

    /**
     * Rebuilds the bottom cart bar from the session cart on every onResume. One item shows its
     * cover and name. Two or more show the first two covers and a count label. The total is the
     * rounded sum of all subtotals, prefixed by the org currency symbol or the default resource.
     */
    fun updateCartBanner() {

        val cartList = SessionUtility.getInstance(this).cartItems

        if (!cartList.isNullOrEmpty()) {
            binding.bottomBarCartItemsContainer.visibility = View.VISIBLE
            binding.cartItemImageView2.visibility = View.GONE

            // Reserves 70 dp below homeContainer's content while the bar shows; the else branch
            // resets the padding to 0 when the cart is empty or null.
            binding.homeContainer.setPadding(0, 0, 0, AppUtils.dpToPx(resources, 70.0f).toInt())
            Glide.with(this).load(cartList[0].imageSrc).placeholder(R.drawable.bg_course_cover).error(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(binding.cartItemImageView)

            binding.cartItemsText.text = (cartList[0].itemName)

            // Example: three items show two cover images, and the items_count label built with 3
            // replaces the first item's name.
            if (cartList.size >= 2) {
                binding.cartItemImageView2.visibility = View.VISIBLE

                Glide.with(this).load(cartList[1].imageSrc).placeholder(R.drawable.bg_course_cover).error(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(binding.cartItemImageView2)

                binding.cartItemsText.text = (appConfig().getLabelWithArgs(R.string.items_count, "items_count", cartList.size))
            }

            // Initialize a float to hold the total
            var totalAmount = 0.0f

            // Loop through the cartList and add each item's subtotal
            for (item in cartList) {
                // Worked total: subtotals 199.5 and 100 sum to 299.5, which roundToInt below turns
                // into 300 because ties round up.
                totalAmount += item.subTotal.toFloat()
            }

            // Get the currency symbol, falling back to the default one
            val orgSymbol = SessionUtility.getInstance(this).getOrgCurrencySymbol()!!
            val symbol = if (orgSymbol.isEmpty()) resources.getString(R.string.currency_symbol) else orgSymbol

            // The text is the symbol followed directly by the whole-number total, e.g. "$300".
            binding.totalPriceText.text = symbol + totalAmount.roundToInt()


        } else {
            binding.homeContainer.setPadding(0, 0, 0, 0)
            binding.bottomBarCartItemsContainer.visibility = View.GONE
        }

    }

    /**
     * Runs once from onCreate. Only for a logged-in user arriving with IS_FROM_LOGIN_REGISTER, and
     * with the showMsgAfterLogin org feature on, does it schedule the org's msgAfterLogin value to
     * open.
     */
    fun checkMsgAfterLogin() {
        if (sessionUtility().isLoggedIn() && intent.getBooleanExtra("IS_FROM_LOGIN_REGISTER", false) && sessionUtility().isOrgFeatureEnabled(
                "showMsgAfterLogin"
            )
        ) {
            // Runs 1.5 s later on the main looper; openLoginWebView skips it if the activity is
            // finishing by then.
            Handler(Looper.getMainLooper()).postDelayed({
                val message = sessionUtility().getOrganizationInfoByString("msgAfterLogin")
                // The message string is passed as the web view's URL extra.
                openLoginWebView(message)
            }, 1500L)
        }
    }

    /**
     * Called from every onResume, so the membership sheet can appear again on later resumes while
     * the intent still carries the notification flag and shouldShowMembershipPrompt stays true.
     */
    fun checkNotficationPrompt() {
        if (!intent.getBooleanExtra(BundleKeys.isFromNotificiation, false)) return
        if (!sessionUtility().shouldShowMembershipPrompt()) return

        val membershipSheet = MembershipSheets.getInstance("notification")
        membershipSheet.show(supportFragmentManager, membershipSheet.tag)
    }

    // Update helpers
    fun checkAppUpdate() {
        // Asks Play Core for update info asynchronously. The listener runs later and only on
        // success; a failed query is ignored.
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Callback: notifies when Play Store update info retrieved
        appUpdateInfoTask.addOnSuccessListener { info ->
            updatePriority = info.updatePriority()
            // Goes on only for a force-level priority or when the session says a check is due;
            // otherwise nothing is stored or shown.
            if (!sessionUtility().isForceUpdate(updatePriority) && !sessionUtility().isUpdateCheckDue()) {
                return@addOnSuccessListener
            }
            appUpdateInfo = info

            // The IMMEDIATE type starts a full-screen flow whose outcome returns through
            // onActivityResult with UPDATE_REQUEST_CODE.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                appUpdateManager.startUpdateFlowForResult(
                    info,
                    AppUpdateType.IMMEDIATE,
                    this@HomeActivity,
                    UPDATE_REQUEST_CODE
                )
                // Stored only when a flow was started; when no update is available, the previous
                // prompt time stays.
                val time = Date().time
                sessionUtility().setLastUpdatePromptTime(time)
            }
        }
    }

    // Resumes an immediate update that was already started
    private fun resumeInProgressUpdate() {
        // Runs on each resume. If an immediate update was already started and the user left the
        // app, the same flow is started again so the update screen returns.
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                appUpdateManager.startUpdateFlowForResult(
                    info,
                    AppUpdateType.IMMEDIATE,
                    this@HomeActivity,
                    UPDATE_REQUEST_CODE
                )
            }
        }
    }


    // UI helpers
    private fun updateBottomNavTitles() {
        // Runs in onCreate before setupBottomNavListeners removes the community or graphyai items,
        // so every item exists when titled. An exception stops the remaining titles, which keep
        // their menu defaults.
        try {
            binding.bottomNavigation.menu.findItem(R.id.home).title = appConfig().getLabel(R.string.home, "home")
            binding.bottomNavigation.menu.findItem(R.id.library).title =
                appConfig().getLabel(R.string.library, "library")
            binding.bottomNavigation.menu.findItem(R.id.graphyai).title =
                appConfig().getLabel(R.string.graphy_ai, "graphy_ai")
            binding.bottomNavigation.menu.findItem(R.id.community).title =
                appConfig().getLabel(R.string.community, "community")
            binding.bottomNavigation.menu.findItem(R.id.account).title =
                appConfig().getLabel(R.string.account, "account")

        } catch (ex: Exception) {

        }
    }

    /**
     * Keeps the latest tab at the end and each name only once. Example: [home, library, account,
     * community] plus library first drops home because the list holds four, then removes the older
     * library, ending as [account, community, library]. Pushing community onto [home, community]
     * changes nothing.
     */
    private fun pushTabHistory(tab: String) {
        val size = tabHistory.size
        if (size > 0 && tabHistory[size - 1] == tab) return
        if (size == 4) tabHistory.removeFirst()
        tabHistory.remove(tab)
        tabHistory.add(tab)
    }

    /**
     * Because setting selectedItemId runs onBottomNavItemSelected, this reruns the show method of
     * currentTab, not just the highlight.
     */
    private fun selectBottomNavItemForTab() {
        when (currentTab) {
            TAB_HOME -> binding.bottomNavigation.selectedItemId = R.id.home
            TAB_LIBRARY -> binding.bottomNavigation.selectedItemId = R.id.library
            TAB_GRAPHYAI -> binding.bottomNavigation.selectedItemId = R.id.graphyai
            TAB_COMMUNITY -> binding.bottomNavigation.selectedItemId = R.id.community
            TAB_ACCOUNT -> binding.bottomNavigation.selectedItemId = R.id.account
        }
    }

    // Listeners
    private fun setupBottomNavListeners() {
        // Taps on the bar go to onBottomNavItemSelected, whose Boolean decides whether the item
        // becomes selected.
        binding.bottomNavigation.setOnItemSelectedListener { item -> onBottomNavItemSelected(item) }
        binding.bottomBarCartItemsContainer.setOnClickListener { }

        // Menu button
        binding.bottomNavMenuButton.setOnClickListener {
            HelpUtils.showHelp(this)
        }

        // Remove community item if feature disabled
        if (sessionUtility().isOrgFeatureEnabled("discussion") || sessionUtility().isMessagingEnabled() || sessionUtility().isClubEnabled()) {
        } else {
            // The community item is kept if discussion, messaging or club is enabled, and removed
            // otherwise. After removal, findItem(R.id.community) returns null.
            binding.bottomNavigation.menu.removeItem(R.id.community)
        }

        // The graphyai item stays only if the org flag for the current login state is set:
        // avatarLogInPublish when logged in, avatarLogOutPublish when logged out. Both default to
        // false, so a missing flag removes the item.
        if (sessionUtility().isLoggedIn()) {
            if (!sessionUtility().getOrgFlag("avatarLogInPublish", false)) binding.bottomNavigation.menu.removeItem(R.id.graphyai)
        } else {
            if (!sessionUtility().getOrgFlag("avatarLogOutPublish", false)) binding.bottomNavigation.menu.removeItem(R.id.graphyai)
        }
    }

    /**
     * Course admins compare graphyTermsOfUseVersion, and other logged-in users compare
     * termsOfUseVersion, between the org's latest version and the user's stored one; both default
     * to 0.
     */
    private fun showTermsUpdateDialog() {

        if (!sessionUtility().isLoggedIn()) return

        var key: String = "termsOfUseVersion"

        if (sessionUtility().getUserInfoByString("role").equals("course-admin")) {
            key = "graphyTermsOfUseVersion"

        }
        val newVersion: Int = sessionUtility().getOrgIntValue(key, 0)
        val oldVersion = sessionUtility().getUserIntValue(key, 0)

        // Example: org 3 and user 2 shows TermsUpdatedDialog; equal values, or org below user,
        // show nothing; both 0 means no version is set at all.
        if (newVersion == 0 && oldVersion == 0) return

        if (newVersion > oldVersion) {
            val fragment = TermsUpdatedDialog()
            fragment.show(supportFragmentManager, "")
        }

    }

    /**
     * Shows the progress dialog and starts the bot lookup. The botDetail, botLoginStatus or
     * errorMessage observer hides it again and either loads the bot page or reverts to home.
     */
    private fun showGraphyAiTab() {
        val loginState = if (sessionUtility().isLoggedIn()) "android_logged_in" else "android_logged_out"
        ProgressDialogUtils.showProgressDialog(this)
        homeViewModel.fetchBotDetails(loginState, sessionUtility().isLoggedIn())
    }

    /**
     * Each known item records previousTab and currentTab, sets currentLevel to its 1-based bar
     * position and calls its show method. Returning true lets the bar mark the item selected; any
     * other id returns false and the selection stays.
     */
    private fun onBottomNavItemSelected(
        item: MenuItem,
    ): Boolean {
        when (item.itemId) {
            R.id.home -> {
                // The analytics call runs with the tab being left (currentTab and currentLevel)
                // before the next lines overwrite them, so it gets both the from-position and the
                // chosen item.
                AnalyticsTracker.logAddToCartItemClick(
                    itemName = TAB_HOME,
                    screenNameCurrent = currentTab,
                    itemNumber = 1,
                    positionCurrent = currentLevel
                )
                previousTab = currentTab
                currentTab = TAB_HOME
                currentLevel = 1
                showHomeTab()
                return true
            }
            R.id.library -> {
                AnalyticsTracker.logAddToCartItemClick(
                    itemName = TAB_LIBRARY,
                    screenNameCurrent = currentTab,
                    itemNumber = 2,
                    positionCurrent = currentLevel
                )
                previousTab = currentTab
                currentTab = TAB_LIBRARY
                currentLevel = 2
                showLibraryTab()
                return true
            }
            R.id.graphyai -> {
                AnalyticsTracker.logAddToCartItemClick(
                    itemName = TAB_GRAPHYAI,
                    screenNameCurrent = currentTab,
                    itemNumber = 3,
                    positionCurrent = currentLevel
                )
                previousTab = currentTab
                currentTab = TAB_GRAPHYAI
                currentLevel = 3
                showGraphyAiTab()
                return true
            }

            // Unlike the other items, this branch logs nothing itself. Without a scenes key, the
            // state change and the analytics both happen in showCommunityAfterDelay 250 ms later.
            R.id.community -> {
                // With a scenes key the community is opened through the view model link
                if (!SCENESKEYVALUE.isNullOrEmpty()) {
                    previousTab = currentTab
                    currentTab = TAB_COMMUNITY
                    currentLevel = 4
                    showCommunityTab()
                } else {
                    // community-only landing
                    Handler(Looper.getMainLooper()).postDelayed({ showCommunityAfterDelay() }, 250L)
                }
                return true
            }
            R.id.account -> {
                AnalyticsTracker.logAddToCartItemClick(
                    itemName = TAB_ACCOUNT,
                    screenNameCurrent = currentTab,
                    itemNumber = 5,
                    positionCurrent = currentLevel
                )
                previousTab = currentTab
                currentTab = TAB_ACCOUNT
                currentLevel = 5
                showAccountTab()
                return true
            }
        }
        return false
    }

    /**
     * Both branches use getOrCreateBadge, so hiding creates the badge if it does not exist yet;
     * with no number set, the visible badge is a plain red dot.
     */
    private fun showCommunityBadge(isVisible: Boolean) {
        if (isVisible) {
            val badge = binding.bottomNavigation.getOrCreateBadge(R.id.community)
            badge.backgroundColor = resources.getColor(R.color.red)
            badge.isVisible = true
        } else {
            val badge = binding.bottomNavigation.getOrCreateBadge(R.id.community)
            badge.isVisible = false
        }
    }

    // Tabs
    private fun showLibraryTab() {
        // The library opens only when checkLoginCommon returns false. It is then pushed on
        // tabHistory, shown or created, and the profile check runs.
        val needsUnlock =
            LoginUtils.checkLoginCommon(this, "LIBRARY", appConfig().getLabel(R.string.login_my_library_alert, "login_my_library_alert"))
        if (needsUnlock) {
            // Revert selection to previous tab using a runnable to ensure it happens after the current UI frame
            Handler(Looper.getMainLooper()).postDelayed({
                currentTab = previousTab
                selectBottomNavItemForTab()
            }, 100L)
            return
        }
        pushTabHistory(TAB_LIBRARY)

        // Clear all fragments except drawer
        clearFragmentsExceptDrawer()

        // A cached fragment is shown again with its state kept; otherwise a new one is added under
        // the back-stack name TAB_LIBRARY.
        if (libraryTab != null && libraryTab!!.isAdded) {
            supportFragmentManager.beginTransaction().show(libraryTab!!).commit()
        } else {
            Log.d(TAG, "loadLibraryFragment: ")
            libraryTab = LibraryFragment.newInstance()
            supportFragmentManager.beginTransaction().addToBackStack(TAB_LIBRARY)
                .add(R.id.frame_container, libraryTab!!).commit()
        }
        // Runs on every library visit, so a verification or custom-fields screen can open each
        // time the tab is chosen, until the session flags say the step is done.
        checkVerifyProfileIfLogin()
    }

    /**
     * Cached tab fragments, reused while isAdded is true. loadWebPage's replace removes them from
     * frame_container, and the next visit to that tab then creates a new one.
     */
    private var libraryTab: LibraryFragment? = null
    private var communityTab: CommunityFragment? = null
    private var accountTab: AccountFragment? = null

    /**
     * Has no login gate, unlike library and community, and runs no profile check.
     */
    private fun showAccountTab() {
        pushTabHistory(TAB_ACCOUNT)

        // Clear all fragments except drawer
        clearFragmentsExceptDrawer()

        if (accountTab != null && accountTab!!.isAdded) {
            supportFragmentManager.beginTransaction().show(accountTab!!).commit()
        } else {
            accountTab = AccountFragment.newInstance()
            supportFragmentManager.beginTransaction().addToBackStack(TAB_ACCOUNT)
                .add(R.id.frame_container, accountTab!!).commit()
        }
    }

    /**
     * Called only when a scenes key is set. After the login gate it shows the progress dialog and
     * asks HomeViewModel for the link; the communityLink observer hides the dialog and opens the
     * page.
     */
    private fun showCommunityTab() {
        val needsUnlock = LoginUtils.checkLoginCommon(this, "COMMUNITY", appConfig().getLabel(R.string.login_discussion_alert, "login_discussion_alert"), "community")
        if (needsUnlock) {
            Handler(Looper.getMainLooper()).postDelayed({
                currentTab = previousTab
                selectBottomNavItemForTab()
            }, 100L)
            return
        }
        // The community link arrives through the view model observer
        ProgressDialogUtils.showProgressDialog(this)
        homeViewModel.fetchCommunityLink()
    }

    /**
     * The store type is chosen by isNewStoreEnabled only when the fragment is first created; later
     * visits reuse it, and StoreFragmentOld gets refreshLayout each time it is shown again.
     */
    private fun showHomeTab() {
        clearFragmentsExceptDrawer()
        pushTabHistory(TAB_HOME)

        if (homeFragment != null && homeFragment!!.isAdded) {
            supportFragmentManager.beginTransaction().show(homeFragment!!).commit()
            if (homeFragment is StoreFragmentOld) {
                (homeFragment as StoreFragmentOld).refreshLayout()
            }
        } else {
            Log.d(TAG, "loadHomeFragment: ")
            homeFragment = if (sessionUtility().isNewStoreEnabled()) StoreFragment.newInstance()
            else StoreFragmentOld.newInstance()
            supportFragmentManager.beginTransaction().addToBackStack(TAB_HOME)
                .add(R.id.frame_container, homeFragment!!).commit()
        }
    }

    // Fragments
    private fun loadWebPage(URL: String) {
        // Uses replace instead of hide/show, so the bot page is built fresh from the URL on every
        // load, and the other fragments in frame_container are removed.
        title = appConfig().getLabel(R.string.graphy_ai, "graphy_ai")
        pushTabHistory(TAB_GRAPHYAI)
        val webFragment = WebFragment()
        val bundle = Bundle()
        bundle.putString("URL", URL)
        webFragment.arguments = bundle
        supportFragmentManager.beginTransaction().addToBackStack(TAB_GRAPHYAI).replace(R.id.frame_container, webFragment).commit()
    }

    /**
     * Hides everything first, then replaces frame_container with a new WebFragment for the link,
     * recording community in tabHistory and on the back stack.
     */
    private fun showCommunityWebPage(URL: String) {
        pushTabHistory(TAB_COMMUNITY)
        // Clear all fragments except drawer
        clearFragmentsExceptDrawer()
        val webFragment = WebFragment()
        val bundle = Bundle()
        bundle.putString("URL", URL)
        webFragment.arguments = bundle
        supportFragmentManager.beginTransaction().addToBackStack(TAB_COMMUNITY).replace(R.id.frame_container, webFragment).commit()
    }

    /**
     * Registered once in onCreate with this activity as lifecycle owner, so LiveData delivers
     * values only while it is started. Each observer hides the progress dialog shown by
     * showGraphyAiTab or showCommunityTab.
     */
    private fun observeHomeViewModel() {
        homeViewModel.communityLink.observe(this) { link ->
            ProgressDialogUtils.hideProgressDialog()
            if (link != null && link.isNotEmpty()) {
                val url = if (!redirectUri.isNullOrEmpty()) {
                    "$link&redirect_uri=$redirectUri"
                } else link

                showCommunityWebPage(url)
                // Cleared so the redirect applies to this one opening only.
                redirectUri = null
            }
        }


        homeViewModel.botDetail.observe(this) { botDetail ->
            ProgressDialogUtils.hideProgressDialog()
            if (botDetail == null) return@observe
            // A bot result that arrives after the user has left the graphyai tab is ignored.
            if (currentTab == TAB_GRAPHYAI) {
                var url: String

                url = "https://${appConfig().getDomain()}/talk/${botDetail.slug ?: ""}"

                // Encode URL
                val screenPath = url.replace(":", "%3A")

                // Encode bot name
                val encodedName = botDetail.name?.replace(" ", "%20")

                // Common params
                val baseUrl = UrlBuilder.getConfigValue("BASE_URL")
                val authToken = appConfig().getAuthToken()
                val userId = appConfig().getUserId()
                val orgId = appConfig().getOrgId()

                url = if (sessionUtility().isLoggedIn()) {
                    "${baseUrl}ai/bot?orgId=$orgId&mobile=mobile&os=android&authToken=$authToken&userId=$userId&botUrl=$screenPath&botName=$encodedName"
                } else {
                    "$url?botName=$encodedName&os=android"
                }

                // Saved so the botLoginStatus observer can load the same URL without building it
                // again.
                homeViewModel.saveBotUrl(url)
                loadWebPage(url)

            }
        }

        homeViewModel.botLoginStatus.observe(this) { isLoggedIn ->
            ProgressDialogUtils.hideProgressDialog()
            // Loads only when the status is true and graphyai is still the current tab.
            if (isLoggedIn!! && currentTab == TAB_GRAPHYAI) {
                val url = homeViewModel.botUrl
                loadWebPage(url)
            }
        }

        homeViewModel.errorMessage.observe(this) { msg ->
            ProgressDialogUtils.hideProgressDialog()
            if (!msg.isNullOrEmpty()) {
                if (currentTab == TAB_GRAPHYAI) {
                    // Revert tab if prompt was shown
                    currentTab = TAB_HOME
                    // Because currentTab was already set to home, the listener run by this line
                    // also records home as previousTab.
                    binding.bottomNavigation.selectedItemId = R.id.home
                }
                GlobalState.showMessage(msg)
            }
        }
    }

    /**
     * Chooses the web-link route when there is a scenes key and the landing route otherwise; it
     * changes no tab state and logs nothing.
     */
    private fun selectCommunityTab() {
        if (SCENESKEYVALUE != null && SCENESKEYVALUE!!.isNotEmpty()) {
            showCommunityTab()
        } else {
            showCommunityLanding()
        }
    }

    // Falls back to the previous tab when community is not ready to be shown in place
    private fun revertCommunityTabIfNotReady() {
        // Runs on each resume. It acts only when community is selected, isCommunityAccessible
        // holds (so the landing started another activity and put nothing in frame_container), and
        // onTabsReady has not been called; it then moves the bar back to previousTab. The check
        // also hides the community badge as a side effect.
        if (currentTab.equals(TAB_COMMUNITY) && isCommunityAccessible() && !isTabsReady) {
            if (SCENESKEYVALUE.isNullOrEmpty()) {
                currentTab = previousTab
                selectBottomNavItemForTab()
            }
        }
    }

    /**
     * Opens the session's pending course item; ITEM_ID and OPEN_ITEM both carry the pending item
     * id.
     */
    private fun openCourseToc() {
        val intent = Intent(this, CourseTocActivity::class.java)
        intent.putExtra("IS_DOWNLOADED", false)
        intent.putExtra("IS_ITEM_DOWNLOADABLE", false)
        intent.putExtra("TITLE", "")
        intent.putExtra("COURSE_TYPE", "normal")
        intent.putExtra("IS_SAMPLE", false)
        intent.putExtra("COURSE_ID", sessionUtility().getPendingCourseId())
        intent.putExtra("ITEM_ID", sessionUtility().getPendingItemId())
        intent.putExtra("OPEN_ITEM", sessionUtility().getPendingItemId())
        startActivity(intent)
    }

    /**
     * Posted 250 ms after a community tap made without a scenes key. It logs the click with the
     * messaging state, moves the tab state to community at level 4 and opens the landing.
     */
    private fun showCommunityAfterDelay() {
        AnalyticsTracker.logCommunityTabClick(
            TAB_COMMUNITY,
            currentTab,
            4,
            currentLevel,
            sessionUtility().isMessagingEnabled()
        )
        previousTab = currentTab
        currentTab = TAB_COMMUNITY
        currentLevel = 4
        showCommunityLanding()
    }

    /**
     * Launching on Dispatchers.Main posts the block to the main looper, so it runs after onCreate
     * or onNewIntent has returned and the bar listener is set; delay(0) returns at once.
     */
    private fun handleTabFromIntent() {
        CoroutineScope(Dispatchers.Main).launch {
            delay(0)

            // GO_TO_TAB must be absent, a library section name, or the exact name of a TabRoute
            // constant, since TabRoute.valueOf throws for any other string; absent means STORE.
            var goToTab = intent.getStringExtra("GO_TO_TAB") ?: "STORE"
            // A library section's name ("My eBooks", ...) goes to LIBRARY, and LibraryFragment opens on it.
            if (goToTab in LibraryFragment.SECTIONS) goToTab = "LIBRARY"
            // A logged-out user's target becomes LIBRARY whatever the intent asked for; in a
            // community-only app that target then falls to the account branch.
            if (!AppUtils.isUserLoggedIn(this@HomeActivity)) goToTab = "LIBRARY"

            // Community-only apps hide home, library and graphyai, and land on account unless the
            // route is COMMUNITY or COMMUNITY_CHAT.
            if (sessionUtility().getOrgFlag("communityOnlyApp", false)) {
                intent.extras?.let { extras ->
                    if (!SCENESKEYVALUE.isNullOrEmpty()) {
                        // The link extra is kept only with a scenes key, to be appended to the
                        // community web link later.
                        redirectUri = extras.getString("link", null)
                    }
                }

                binding.bottomNavigation.menu.findItem(R.id.home).isVisible = false
                binding.bottomNavigation.menu.findItem(R.id.library).isVisible = false
                // The ?. call is there because setupBottomNavListeners may already have removed
                // graphyai; home and library are never removed.
                binding.bottomNavigation.menu.findItem(R.id.graphyai)?.isVisible = false

                // Show account by default or target tab if it's available
                val tab = goToTab
                when (TabRoute.valueOf(tab)) {
                    TabRoute.COMMUNITY, TabRoute.COMMUNITY_CHAT -> {
                        if (!SCENESKEYVALUE.isNullOrEmpty()) {
                            binding.bottomNavigation.selectedItemId = R.id.community
                        } else {
                            binding.bottomNavigation.selectedItemId = R.id.account
                        }
                        selectCommunityTab()
                    }

                    else -> {
                        binding.bottomNavigation.selectedItemId = R.id.account
                        showAccountTab()
                    }
                }
                return@launch
            }

            // Home is selected first, which runs showHomeTab, so the home fragment is in place and
            // on tabHistory before any target. For example, a logged-in LIBRARY route leaves
            // history as [home, library].
            binding.bottomNavigation.selectedItemId = R.id.home

            when (TabRoute.valueOf(if (INTENT_TAB_ENABLED) goToTab else "STORE")) {
                TabRoute.LIBRARY -> {
                    binding.bottomNavigation.selectedItemId = R.id.library
                }

                TabRoute.COMMUNITY -> {
                    // Set first in this branch, so every later intent, including those from
                    // onNewIntent, is handled as STORE.
                    INTENT_TAB_ENABLED = false

                    if (!SCENESKEYVALUE.isNullOrEmpty()) {
                        showCommunityTab()
                        binding.bottomNavigation.selectedItemId = R.id.community
                    } else {
                        // Without a scenes key and with messaging on, MessageActivity opens
                        // directly and the bar stays on home; otherwise the community item is
                        // selected and goes through the landing.
                        if (sessionUtility().isMessagingEnabled()) {
                            startActivity(Intent(this@HomeActivity, MessageActivity::class.java))
                        } else {
                            binding.bottomNavigation.selectedItemId = R.id.community
                        }
                    }
                }

                // Needs extras. With a scenes key, the link is stored and community is selected,
                // so the link is appended to the web URL. Otherwise, when handleNotification
                // returns false, the intent built by NotificationUtils is started.
                TabRoute.COMMUNITY_CHAT -> {
                    intent.extras?.let { extras ->
                        if (!SCENESKEYVALUE.isNullOrEmpty()) {
                            redirectUri = extras.getString("link", null)
                            binding.bottomNavigation.selectedItemId = R.id.community
                        } else {
                            if (!NotificationUtils.handleNotification(extras)) {
                                startActivity(NotificationUtils.getIntent(this@HomeActivity, extras))
                            }
                        }
                    }
                }

                TabRoute.BLOGS -> openBlog()
                TabRoute.HELP -> openContactUs()
                TabRoute.ABOUT -> openAboutUs()
                TabRoute.FACEBOOK -> openFacebookPage()
                TabRoute.INSTAGRAM -> openInstagramPage()
                TabRoute.TWITTER -> openTwitterPage()
                // Forwards every intent extra to the order screen; the !! requires the intent to
                // carry extras.
                TabRoute.ORDER_DETAILS -> startActivity(
                    Intent(this@HomeActivity, OrderDetailsActivity::class.java).putExtra("is_login", true).putExtras(intent.extras!!)
                )

                TabRoute.AFFILIATE -> startActivity(Intent(this@HomeActivity, AffiliateActivity::class.java))
                TabRoute.REFERRERS -> startActivity(Intent(this@HomeActivity, ReferNEarnActivity::class.java))
                TabRoute.LOGOUT -> AppUtils.logout(this@HomeActivity)
                else -> {}
            }
        }
    }

    /**
     * A social sign-up is tracked only while the session says no sign-up event was logged yet.
     * group maps to an auth type: google, fb as facebook, kakao, or null for anything else. Then
     * either MarketingConsentDialog is shown with that type and the referral code, or
     * markUserSignup is called with false as its third argument.
     */
    private fun handleSignUpIntent() {
        if (intent.getBooleanExtra("IS_SIGN_UP", false)) {
            isSignUp = true
        }

        if (intent.getBooleanExtra("IS_SIGN_UP", false) && intent.getBooleanExtra("IS_SOCIAL_LOGIN", false)) {
            if (!sessionUtility().isSignUpEventLogged()) {
                AppUtils.trackSocialSignUp(this)
                val group = intent.getStringExtra("group")
                val authType = when {
                    group.equals("google") -> AnalyticsTracker.AUTH_TYPE_GOOGLE
                    group.equals("fb") -> "facebook"
                    group.equals("kakao") -> "kakao"
                    else -> null
                }
                if (sessionUtility().isOrgFeatureEnabled("marketingConsentRequired")) {
                    val marketingConsentDialog =
                        MarketingConsentDialog(authType, intent.getStringExtra("REFERRAL_CODE"))
                    marketingConsentDialog.show(supportFragmentManager, marketingConsentDialog.tag)
                } else {
                    AnalyticsTracker.markUserSignup(authType, intent.getStringExtra("REFERRAL_CODE"), false)
                }
            }
        }
    }

    /**
     * Nothing starts once the activity is finishing, which covers the 1.5 s delayed call from
     * checkMsgAfterLogin.
     */
    private fun openLoginWebView(url: String) {
        if (!isFinishing) {
            val intent = Intent(this, LoginLogoutWebViewActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("is_login", true)
            startActivity(intent)
        }
    }

    /**
     * Opens at most one screen, checked in this order: phone verification, email verification,
     * then custom fields. While isProfileVerified is false and the phone rule is country-specific,
     * checkVerifyProfileForCountry runs in place of this chain.
     */
    private fun checkVerifyProfileIfLogin() {
        if (sessionUtility().isPhoneVerificationCountrySpecific() && !isProfileVerified) {
            checkVerifyProfileForCountry()
            return
        }
        val phone = sessionUtility().getUserInfoByString("phone")
        if (sessionUtility().isOrgFeatureEnabled("userMobileVerify") && !sessionUtility().isUserFlagSet("phoneVerified")) {
            // With phone as primary field only Indian numbers are verified here
            if (isPhonePrimaryField && !phone!!.startsWith("+91")) return
            // Example: phone +15551234567 with country code +1 sends 5551234567 as PHONE_NUMBER;
            // replace removes every occurrence of the code string.
            val countryCode = AppUtils.getCountryCode(this, phone)
            val intent = Intent(this, EmailPhoneLoginActivity::class.java).putExtra("IS_VERIFY_PHONE", true)
            startActivity(
                intent.putExtra("PHONE_NUMBER", phone!!.replace(countryCode!!, ""))
                    .putExtra("UPDATE_PROFILE", true)
            )
        } else if (sessionUtility().isOrgFeatureEnabled("userEmailVerify") && !sessionUtility().isUserFlagSet("emailVerified")) {
            startActivity(
                Intent(this, EmailPhoneLoginActivity::class.java).putExtra("IS_VERIFY_EMAIL", true)
                    .putExtra("UPDATE_PROFILE", true)
            )
        } else if (!AppUtils.areCustomFieldsFilled(this)) {
            startActivity(Intent(this, CustomFieldsActivity::class.java).putExtra("IS_PART_OF_COURSES", true))
        }
    }

    /**
     * Runs the same chain as checkVerifyProfileIfLogin, but phone verification applies only when
     * the user's country code is "IN", and no primary-field rule is checked. Other users go
     * straight on to the email and custom-fields checks.
     */
    private fun checkVerifyProfileForCountry() {
        val phone = sessionUtility().getUserInfoByString("phone")
        if (sessionUtility().isOrgFeatureEnabled("userMobileVerify") && !sessionUtility().isUserFlagSet("phoneVerified") && sessionUtility().getUserCountryCode() == "IN") {
            val countryCode = AppUtils.getCountryCode(this, phone)
            val intent = Intent(this, EmailPhoneLoginActivity::class.java).putExtra("IS_VERIFY_PHONE", true)
            startActivity(
                intent.putExtra("PHONE_NUMBER", phone!!.replace(countryCode!!, ""))
                    .putExtra("UPDATE_PROFILE", true)
            )
        } else if (sessionUtility().isOrgFeatureEnabled("userEmailVerify") && !sessionUtility().isUserFlagSet("emailVerified")) {
            startActivity(
                Intent(this, EmailPhoneLoginActivity::class.java).putExtra("IS_VERIFY_EMAIL", true)
                    .putExtra("UPDATE_PROFILE", true)
            )
        } else if (!AppUtils.areCustomFieldsFilled(this)) {
            startActivity(Intent(this, CustomFieldsActivity::class.java).putExtra("IS_PART_OF_COURSES", true))
        }
    }

    /**
     * The pending item is dropped at once when the user already has an active membership.
     * Otherwise it is dropped after the fetch, on success after being handed to
     * MembershipPurchaseHandler and on error without that, so every path clears it.
     */
    private fun checkPendingMembership() {
        if (GlobalState.getPendingMembershipItem() != null) {
            if (sessionUtility().hasActiveMembership()) {
                GlobalState.setPendingMembershipItem(null)
                return
            }
            MembershipManager.fetchUserMembership(object : MembershipManager.MembershipCallback {
                override fun onError(error: ApiError?) {
                    GlobalState.setPendingMembershipItem(null)
                }

                override fun onSuccess(membershipModel: MembershipModel) {
                    // The pending item is read again inside the callback, so the handler gets
                    // whatever GlobalState holds when the fetch returns.
                    MembershipPurchaseHandler.handlePendingPurchase(
                        this@HomeActivity,
                        sessionUtility(),
                        GlobalState.getPendingMembershipItem(),
                        membershipModel,
                        null
                    )
                    GlobalState.setPendingMembershipItem(null)
                }
            })
        }
    }

    /**
     * Each unread-status change shows or hides the red dot on the community item.
     */
    private fun observeCommunityBadge() {
        ClubBadgeManager.observeUnread(object : ChatClient.UnreadStatusListener {
            override fun onUnreadStatusChanged(hasUnread: Boolean) {
                showCommunityBadge(hasUnread)
            }
        })
    }

    /**
     * && binds tighter than ||, so this is true when club is enabled, or when messaging is enabled
     * together with community access or membership. Every call also hides the community badge.
     */
    private fun isCommunityAccessible(): Boolean {
        showCommunityBadge(false)
        return sessionUtility().isClubEnabled() || sessionUtility().isMessagingEnabled() && (sessionUtility().hasCommunityAccess() || sessionUtility().hasCommunityMembership())
    }

    /**
     * Only results with UPDATE_REQUEST_CODE are handled here. Every result, that one included, is
     * then passed to the fragment that findFragmentById returns for frame_container.
     */
    override fun onActivityResult(i: Int, i1: Int, intent: Intent?) {
        if (i == UPDATE_REQUEST_CODE) {
            val isForceUpdate: Boolean = sessionUtility().isForceUpdate(updatePriority)
            // Null when checkAppUpdate kept no info or Play reports no staleness.
            val decideUpdateTypeDynamically: Int? = appUpdateInfo?.clientVersionStalenessDays()
            when (i1) {
                RESULT_OK -> {
                    AnalyticsTracker.logAppUpdateAccepted(isForceUpdate, decideUpdateTypeDynamically)
                    Toast.makeText(
                        this, appConfig().getLabel(R.string.app_update_starts, "app_update_starts"), Toast.LENGTH_LONG
                    ).show()
                }
                // Handled as a failed update: at force-level priority, Play is queried again,
                // which restarts the immediate flow while the update is still available.
                RESULT_FIRST_USER -> {
                    Toast.makeText(
                        this, appConfig().getLabel(R.string.app_update_failed, "app_update_failed"), Toast.LENGTH_LONG
                    ).show()

                    if (sessionUtility().isForceUpdate(updatePriority)) {
                        checkAppUpdate()
                    }
                }
                // A cancelled forced update shows app_update_alert and asks again, so every cancel
                // leads back to the flow; a cancel without force is only logged.
                RESULT_CANCELED -> {
                    AnalyticsTracker.logAppUpdateCancelled(isForceUpdate, decideUpdateTypeDynamically)
                    if (sessionUtility().isForceUpdate(updatePriority)) {
                        Toast.makeText(
                            this, appConfig().getLabel(R.string.app_update_alert, "app_update_alert"), Toast.LENGTH_LONG
                        ).show()
                        checkAppUpdate()
                    }
                }
            }
        }

        super.onActivityResult(i, i1, intent)
        val supportFragmentManager = supportFragmentManager
        val fragment = supportFragmentManager.findFragmentById(R.id.frame_container)
        fragment?.onActivityResult(i, i1, intent)
    }

    /**
     * Order of checks: close an open drawer first. Otherwise drop the current tab from tabHistory
     * and reselect the one before it. With history empty, a non-home tab goes to home, while home
     * itself, or any tab in a community-only app, needs a second press within 2 s to finish.
     */
    override fun onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (tabHistory.size > 0) {
                // Example: [home, library] becomes [home], and home is selected; showHomeTab then
                // pushes home, which is already last, so history stays [home]. The next press
                // empties it and, on home, arms the exit prompt.
                tabHistory.removeLast()
            }

            if (tabHistory.size > 0) {
                val tab: String = tabHistory[tabHistory.size - 1]
                when (tab) {
                    TAB_HOME -> binding.bottomNavigation.selectedItemId = R.id.home
                    TAB_LIBRARY -> binding.bottomNavigation.selectedItemId = R.id.library
                    TAB_GRAPHYAI -> binding.bottomNavigation.selectedItemId = R.id.graphyai
                    TAB_COMMUNITY -> binding.bottomNavigation.selectedItemId = R.id.community
                    TAB_ACCOUNT -> binding.bottomNavigation.selectedItemId = R.id.account

                }
            } else if (currentTab != TAB_HOME) {
                // Community-only apps hide home, so they use the double-press exit from any tab
                // instead of switching to home.
                if (sessionUtility().getOrgFlag("communityOnlyApp", false)) {
                    if (backPressedOnce) {
                        finish()
                        return
                    }
                    backPressedOnce = true
                    Toast.makeText(
                        this, appConfig().getLabel(R.string.press_back_to_exit_msg, "press_back_to_exit_msg"), Toast.LENGTH_SHORT
                    ).show()
                    Handler(Looper.getMainLooper()).postDelayed({ backPressedOnce = false }, 2000L)
                } else binding.bottomNavigation.selectedItemId = R.id.home
            } else {
                if (backPressedOnce) {
                    finish()
                    return
                }
                backPressedOnce = true
                Toast.makeText(
                    this, appConfig().getLabel(R.string.press_back_to_exit_msg, "press_back_to_exit_msg"), Toast.LENGTH_SHORT
                ).show()
                Handler(Looper.getMainLooper()).postDelayed({ backPressedOnce = false }, 2000L)
            }
        }
    }

    /**
     * Only the old store fragment is relaid out when orientation changes; both orientation
     * branches do the same, and other fragments get nothing here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (homeFragment is StoreFragmentOld) {
            when (newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    (homeFragment as StoreFragmentOld).refreshLayout()
                }
                Configuration.ORIENTATION_PORTRAIT -> {
                    (homeFragment as StoreFragmentOld).refreshLayout()
                }
            }
        }
    }

    /**
     * After the login gate, accessible community opens as a separate activity: audio rooms first,
     * then club messages with a bottom-in transition, else CommunityActivity, while the tab state
     * stays on community. Otherwise CommunityFragment is shown in place like the other tabs.
     */
    private fun showCommunityLanding() {
        val needsUnlock = LoginUtils.checkLoginCommon(this, "COMMUNITY", appConfig().getLabel(R.string.login_discussion_alert, "login_discussion_alert"), "community")
        if (needsUnlock) {
            Handler(Looper.getMainLooper()).postDelayed({
                currentTab = previousTab
                selectBottomNavItemForTab()
            }, 100L)
            return
        }
        if (isCommunityAccessible()) {
            if (AudioRoomsFeature.isEnabled()) {
                startActivity(Intent(this, AudioRoomsActivity::class.java))
            } else if (sessionUtility().isClubEnabled()) {
                startActivity(Intent(this, MessageActivity::class.java))
                overridePendingTransition(R.anim.bottom_in_quick, R.anim.nothing)
                ClubAnalytics.logEvent("bottom_bar", "Open club")
            } else {
                startActivity(Intent(this, CommunityActivity::class.java))
            }
        } else {
            pushTabHistory(TAB_COMMUNITY)
            clearFragmentsExceptDrawer()

            if (communityTab != null && communityTab!!.isAdded) {
                supportFragmentManager.beginTransaction().show(communityTab!!).commit()
                // Returns early after showing the cached fragment again, so no second fragment is
                // added.
                return
            }
            Log.d(TAG, "loadCommunityFragment: ")
            communityTab = CommunityFragment.newInstance()
            supportFragmentManager.beginTransaction().addToBackStack(TAB_COMMUNITY)
                .add(R.id.frame_container, communityTab!!).commit()
        }
    }

    /**
     * The drawer lives in frame_drawer, and clearFragmentsExceptDrawer recognises it by type, so
     * tab switches never hide it.
     */
    private fun setupDrawerFragment() {
        drawerFragment = DrawerFragment.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.frame_drawer, DrawerFragment.newInstance()).commit()
    }

    /**
     * Order matters here. SCENESKEYVALUE and isPhonePrimaryField are read before any method that
     * checks them, and titles are set before menu items are removed. Observers are registered
     * before handleTabFromIntent posts the first tab selection, and the pending-course check runs
     * last.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mActivity = this
        binding = ActivityHomeBinding.inflate(layoutInflater)
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        SCENESKEYVALUE = sessionUtility().getOrganizationInfoByString("scenesKey")
        // Only the string "true", in any letter case, turns on phone-primary mode; null and any
        // other value leave it false.
        isPhonePrimaryField = sessionUtility().getOrganizationInfoByString("primaryFieldPhone").equals("true", ignoreCase = true)
        setContentView(binding.root)
        Log.d(TAG, "onCreate FCM Token: ${sessionUtility().getFcmToken()}")
        initializeDefaults()
        updateBottomNavTitles()
        setupDrawerFragment()
        setupBottomNavListeners()
        checkMsgAfterLogin()
        showTermsUpdateDialog()
        checkAppUpdate()
        handleSignUpIntent()
        // Discussion notification and badge counts are fetched only when community is not served
        // through a scenes key.
        if (SCENESKEYVALUE.isNullOrEmpty()) ApplicationLevel.getInstance().fetchDiscussionNotificationAndBadgeCount()
        observeCommunityBadge()
        checkPendingMembership()
        observeHomeViewModel()
        handleTabFromIntent()
        // Opens the pending course table of contents only when both pending ids are set and the
        // user is logged in.
        if (!sessionUtility().getPendingCourseId().isNullOrEmpty() && !sessionUtility().getPendingItemId().isNullOrEmpty() && sessionUtility().isLoggedIn()) openCourseToc()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls, including those in handleTabFromIntent, read the
        // new intent instead of the launch one.
        setIntent(intent)
        setIntent(intent)
        handleTabFromIntent()
    }

    /**
     * Each resume reruns the notification prompt and rebuilds the cart bar. It may also revert a
     * community selection that opened another activity, and it resumes a developer-triggered
     * update.
     */
    override fun onResume() {
        super.onResume()
        checkNotficationPrompt()
        updateCartBanner()
        revertCommunityTabIfNotReady()
        resumeInProgressUpdate()
    }

    override fun onDestroy() {
        // Cleared only while it still points at this instance, so destroying an older HomeActivity
        // keeps a newer one's value.
        if (mActivity === this) mActivity = null
        super.onDestroy()
    }

    /**
     * Hides, rather than removes, every fragment except the drawer, all in one transaction.
     * Pending transactions run first, so a tab whose add is still queued is hidden too.
     */
    fun clearFragmentsExceptDrawer() {
        supportFragmentManager.executePendingTransactions()
        val transaction = supportFragmentManager.beginTransaction()
        for (fragment in supportFragmentManager.fragments) {
            if (fragment !is DrawerFragment) {
                transaction.hide(fragment)
            }
        }
        transaction.commit()
    }

    fun openAboutUs() {
        startActivity(Intent(this, AboutUsActivity::class.java))
    }

    fun openBlog() {
        startActivity(Intent(this, BlogActivity::class.java))
    }

    fun openContactUs() {
        startActivity(Intent(this, ContactUsActivity::class.java))
    }

    /**
     * Each footer link reads its URL from the org's footerOptions object and goes through
     * openExternalLink.
     */
    fun openFacebookPage() = openExternalLink(sessionUtility().getOrgSecondLevelObjectValueByKey("footerOptions", "fbPage"))

    fun openInstagramPage() = openExternalLink(sessionUtility().getOrgSecondLevelObjectValueByKey("footerOptions", "instaPage"))

    fun openYPage() = openExternalLink(sessionUtility().getOrgSecondLevelObjectValueByKey("footerOptions", "yPage"))

    fun openLinkedinPage() = openExternalLink(sessionUtility().getOrgSecondLevelObjectValueByKey("footerOptions", "linkedinPage"))

    fun openTwitterPage() = openExternalLink(sessionUtility().getOrgSecondLevelObjectValueByKey("footerOptions", "twitterPage"))

    // Opens the link in a custom tab when available, otherwise in the default browser
    private fun openExternalLink(url: String) {
        // Any exception, such as no app able to open the URL, is printed and dropped, and the user
        // stays on this screen.
        try {
            val customTabsIntent = AppUtils.getCustomTabsIntent(this)
            if (customTabsIntent != null) {
                customTabsIntent.launchUrl(this, Uri.parse(url))
            } else {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(url)
                startActivity(browserIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Opens the app's Play Store page
    fun openPlayStoreListing() {
        // Closes the drawer first. The market: link needs an app that handles it; without one,
        // ActivityNotFoundException sends the same package id to the web listing.
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    fun openWhatsApp() {
        val url: String =
            "https://api.whatsapp.com/send?phone=" + sessionUtility().getOrganizationInfoByString("whatsappMobileNumber") + "&text=" + sessionUtility().getOrganizationInfoByString(
                "whatsappDefaultMessage"
            )
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK starts the viewer in its own task, and SINGLE_TOP reuses an instance that is
        // already on top.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    fun openKakaoChannel(kakaoChannelId: String) {
        val url: String = "https://pf.kakao.com/$kakaoChannelId/chat"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * Selecting through the bar runs onBottomNavItemSelected, so callers get the same gates,
     * analytics and history as a tap.
     */
    fun selectHomeTab() {
        binding.bottomNavigation.selectedItemId = R.id.home
    }

    /**
     * Same as selectHomeTab: it goes through the bar listener, including the 250 ms delayed
     * landing when there is no scenes key.
     */
    fun selectCommunityTabPublic() {
        binding.bottomNavigation.selectedItemId = R.id.community
    }

    /** The library's way to change tab by name: "Store" opens the store (home) tab, "Discussions" the community. */
    fun selectItemWithInvalidateOptionsMenu(item: String) {
        when (item) {
            "Store" -> selectHomeTab()
            "Discussions" -> selectCommunityTabPublic()
        }
        // Runs for every item string, so the options menu is rebuilt even when the name matches
        // neither case.
        invalidateOptionsMenu()
    }


    /** Hides the store home's tab strip (the store tab's "tabs"), for a store with one page only. */
    fun hideStoreTabLayout() {
        // The ?. call does nothing when the current layout has no view with that id.
        findViewById<View>(R.id.tabs)?.visibility = View.GONE
    }
}
