package navigation

/** The places home can open on (the GO_TO_TAB extra holds one of these names). */
enum class GoToTab {
    STORE,
    LIBRARY,
    AI_BOT,
    COMMUNITY,
    ACCOUNT,
    LIVE_SESSIONS,
    ORDER_DETAILS
}
