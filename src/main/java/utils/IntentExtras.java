package utils;

/** The extra keys of the store's "view all" screen. */
public final class IntentExtras {

    private IntentExtras() {
    }

    /** A StoreHomeEntity: the store home row whose items are listed. */
    public static String storeHomeKey() {
        return "STORE_HOME";
    }

    /** A StoreCategoryEntity whose queryData selects its items; its sub-categories become chips. */
    public static String categoryKey() {
        return "STORE_CATEGORY";
    }

    /** true to list packages under the "all packages" title. */
    public static String packageFlagKey() {
        return "IS_PACKAGE";
    }
}
