package navigation

/**
 * The values a GO_TO_TAB extra can carry on its way to the home screen, by name (read with
 * valueOf): the home tabs and the pages HomeActivity routes to, plus LIVE_SESSIONS, which
 * LoginActivity handles itself.
 */
enum class GoToTab {
    STORE, LIBRARY, AI_BOT, COMMUNITY, ACCOUNT, COMMUNITY_CHAT, BLOGS, HELP, ABOUT, FACEBOOK,
    INSTAGRAM, TWITTER, ORDER_DETAILS, AFFILIATE, REFERRERS, LOGOUT, LIVE_SESSIONS
}
