/*
 * Binds layout activity_home, whose root is a DrawerLayout, by looking up its container,
 * bottom-navigation and cart views once at construction. Both inflate methods delegate to bind,
 * which casts the root and runs the constructor. The root is exposed both through getRoot and
 * through the drawerLayout field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.galridex.learn.reader.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/** The views of layout activity_home that HomeActivity reads. */
public final class ActivityHomeBinding implements ViewBinding {

    private final DrawerLayout rootView;
    public final DrawerLayout drawerLayout;
    public final RelativeLayout homeContainer;
    public final FrameLayout frameContainer;
    public final FrameLayout frameDrawer;
    public final BottomNavigationView bottomNavigation;
    public final ImageView bottomNavMenuButton;
    public final LinearLayout bottomBarCartItemsContainer;
    public final ImageView cartItemImageView;
    public final ImageView cartItemImageView2;
    public final TextView cartItemsText;
    public final TextView totalPriceText;

    private ActivityHomeBinding(DrawerLayout rootView) {
        this.rootView = rootView;
        // drawerLayout is the root itself, not a child found by id, so opening or closing drawers
        // through either field acts on the same view.
        this.drawerLayout = rootView;
        // Each lookup searches the root's subtree. A missing id leaves its field null, and a view
        // of the wrong type throws ClassCastException at the assignment.
        this.homeContainer = rootView.findViewById(R.id.home_container);
        this.frameContainer = rootView.findViewById(R.id.frame_container);
        this.frameDrawer = rootView.findViewById(R.id.frame_drawer);
        this.bottomNavigation = rootView.findViewById(R.id.bottom_navigation);
        this.bottomNavMenuButton = rootView.findViewById(R.id.bottom_nav_menu_button);
        this.bottomBarCartItemsContainer = rootView.findViewById(R.id.bottom_bar_cart_items_container);
        this.cartItemImageView = rootView.findViewById(R.id.cart_item_image_view);
        this.cartItemImageView2 = rootView.findViewById(R.id.cart_item_image_view2);
        this.cartItemsText = rootView.findViewById(R.id.cart_items_text);
        this.totalPriceText = rootView.findViewById(R.id.total_price_text);
    }

    @Override
    public DrawerLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a parent and is attached to
     * nothing.
     */
    public static ActivityHomeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false so the returned view is the layout's own root, then adds it
     * to parent if asked. attachToParent true needs a non-null parent.
     */
    public static ActivityHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws ClassCastException unless rootView is a DrawerLayout.
     */
    public static ActivityHomeBinding bind(View rootView) {
        return new ActivityHomeBinding((DrawerLayout) rootView);
    }
}
