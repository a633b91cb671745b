package routing

/** Where HomeActivity goes for a GO_TO_TAB value (the same names as navigation.GoToTab). */
enum class TabRoute {
    STORE, LIBRARY, COMMUNITY, COMMUNITY_CHAT, BLOGS, HELP, ABOUT, FACEBOOK, INSTAGRAM, TWITTER,
    ORDER_DETAILS, AFFILIATE, REFERRERS, LOGOUT, LIVE_SESSIONS
}
