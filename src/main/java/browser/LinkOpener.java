/*
 * Opens a URI in a custom tab with the intent supplied at construction; that one intent serves
 * every call to open.
 */
package browser;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/** Opens a link in a custom tab. */
public class LinkOpener {

    private final CustomTabsIntent customTabsIntent;

    public LinkOpener(CustomTabsIntent customTabsIntent) {
        this.customTabsIntent = customTabsIntent;
    }

    public void open(Activity activity, Uri uri) {
        customTabsIntent.launchUrl(activity, uri);
    }
}
