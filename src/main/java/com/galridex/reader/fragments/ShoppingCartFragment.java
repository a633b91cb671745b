/*
 * Keeps a shopping cart as a list of order entities and shows it in a dialog with an item count, a
 * list of rows and buttons to continue shopping, check out or close. Other code reaches the shared
 * instance through getInstance, fills it with addItemToCart and reads or clears it. The inner
 * OrderAdapter draws rows straight from that same list. Removing a row through its popup menu
 * either refreshes the count and list or, once the cart is empty, closes the dialog. In both cases
 * it then invalidates the owner activity's options menu. Checkout goes to order details for a
 * logged-in session and to the login screen otherwise.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.activity.OrderDetailsActivity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class ShoppingCartFragment extends DialogFragment {
    /**
     * The one cart list: the adapter, the count label and the public accessors all read this same
     * object, and onAttach hands it on to a newer instance, so items added before the dialog opens
     * appear once it is shown.
     */
    private ArrayList<ShoppingCartOrderEntity> mOrderList = new ArrayList<ShoppingCartOrderEntity>();
    private LayoutInflater mInflater;
    private static ShoppingCartFragment mInstance = null;
    TextView cartCountTextview;
    ListView shoppingCartOrdersListView;
    private Context mContext;
    SessionUtility session;
    private String mCurrencySymbol = "";
    private boolean isCoursePlatform = true;
    public OrderAdapter mAdapter;
    private ImageLoader imageLoader;

    /**
     * Lazily creates the shared instance under the class lock; a later onAttach may replace it
     * with the instance the system attached.
     */
    public static synchronized ShoppingCartFragment getInstance() {
        if (mInstance == null) {
            mInstance = new ShoppingCartFragment();
        }
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Whichever instance the system attaches becomes the shared one. It takes over the cart
        // list of any earlier instance, and from then on getInstance returns it in its place.
        if (mInstance != null && mInstance != this) {
            mOrderList = mInstance.mOrderList;
        }
        mInstance = this;
    }

    /**
     * Returns the live list itself, so a caller's changes reach the adapter the next time it
     * redraws.
     */
    public ArrayList<ShoppingCartOrderEntity> getCartItems() {
        return mOrderList;
    }

    public void clearCart() {
        mOrderList.clear();
    }

    public boolean isCartEmpty() {
        return mOrderList.size() == 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.shoppinng_cart_fragment, container, false);
        // Inflater and context come from the dialog, which must therefore exist here, that is, the
        // fragment must be shown as a dialog; rows inflated later in getView use this inflater.
        mInflater = LayoutInflater.from(getDialog().getContext());
        mContext = getDialog().getContext();
        session = SessionUtility.getInstance(mContext);
        String packageName = getResources().getString(R.string.packageName);
        // The course row layout is picked when the session says so or when the package-name
        // resource contains a fixed substring; getView reads this flag for every new row.
        isCoursePlatform = session.isCoursePlatform() || packageName.contains("suraasa") ? true : false;
        mCurrencySymbol = session.getCurrencySymbol();
        // An empty session currency symbol falls back to the string resource.
        if (mCurrencySymbol.isEmpty())
            mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
        // A window feature has to be requested before the dialog's content is set, so it is done
        // while the view is being built.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        ImageView closeButton = (ImageView) v.findViewById(R.id.close_cart_dialog);
        cartCountTextview = (TextView) v.findViewById(R.id.cart_count_textview);
        shoppingCartOrdersListView = (ListView) v.findViewById(R.id.shopping_cart_orders_listview);
        Button continueShoppingButton = (Button) v.findViewById(R.id.btn_continue_shopping);
        Button checkoutButton = (Button) v.findViewById(R.id.btn_checkout);
        // Shows the size of the list at the moment the view is built; after that, only the removal
        // handler updates the label.
        cartCountTextview.setText(getString(R.string.cart_item_count, mOrderList.size()));
        mAdapter = new OrderAdapter();
        shoppingCartOrdersListView.setAdapter(mAdapter);
        continueShoppingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (session.isLoggedIn()) {
                    // A logged-in session goes straight to order details.
                    Intent intent = new Intent(getDialog().getOwnerActivity(), OrderDetailsActivity.class);
                    startActivity(intent);
                } else {
                    // Without a login, a toast explains why, and the login screen opens with
                    // IS_CART_READY as the string "true" rather than a boolean, and with
                    // Utility.mRestartHomeScreen set.
                    Toast.makeText(mContext, getString(R.string.login_alert_on_checkout), Toast.LENGTH_LONG).show();
                    Intent i = new Intent(mContext, LoginActivity.class);
                    i.putExtra("IS_CART_READY", "true");
                    Utility.mRestartHomeScreen = true;
                    mContext.startActivity(i);
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Appends a new entity built from the given strings and does not check for duplicates, so
     * adding the same itemId twice gives two rows. The discount must parse as a double, because
     * getView passes it to Double.parseDouble.
     */
    public void addItemToCart(String itemJsonObj, String discount, String imageSrc, String itemName, String mrp, String subtotal, String itemId, String itemType) {
        ShoppingCartOrderEntity scoe = new ShoppingCartOrderEntity();
        scoe.setItemJsonObject(itemJsonObj);
        scoe.setDiscount(discount);
        scoe.setImageSrc(imageSrc);
        scoe.setItemName(itemName);
        scoe.setMrp(mrp);
        scoe.setSubTotal(subtotal);
        scoe.setItemId(itemId);
        scoe.setItemType(itemType);
        mOrderList.add(scoe);
    }

    /**
     * Every method reads mOrderList directly, so the rows follow whatever the shared list holds
     * when the list asks.
     */
    public class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOrderList.size();
        }

        @Override
        public ShoppingCartOrderEntity getItem(int i) {
            return mOrderList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids shift when an earlier row is removed.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final ViewHolder holder;
            // A new row gets the layout chosen by isCoursePlatform and keeps its ViewHolder as its
            // tag; a recycled row reuses that holder.
            if (convertView == null) {
                if (isCoursePlatform)
                    convertView = mInflater.inflate(R.layout.shopping_cart_order_course_item, null);
                else
                    convertView = mInflater.inflate(R.layout.shopping_cart_order_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.itemNameTextView.setText(mOrderList.get(position).getItemName());
            holder.mrpTextView.setText(getString(R.string.mrp, mOrderList.get(position).getMrp()));
            // Example: discount "12.6" is above 0, so the MRP is shown with the currency symbol
            // and struck through, and Math.round turns 12.6 into the label " (13% off)". Discount
            // "0" takes the else branch. A non-numeric discount throws NumberFormatException here.
            if (Double.parseDouble(mOrderList.get(position).getDiscount()) > 0) {
                holder.mrpTextView.setText(mCurrencySymbol + mOrderList.get(position).getMrp());
                holder.mrpTextView.setPaintFlags(holder.mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.discountTextView.setText(" (" + Math.round(Double.parseDouble(mOrderList.get(position).getDiscount())) + "% off)");
            } else {
                holder.mrpTextView.setText(mCurrencySymbol + mOrderList.get(position).getMrp());
                // The strike-through flag is cleared explicitly because a recycled row may still
                // carry it from an earlier discounted item.
                holder.mrpTextView.setPaintFlags(holder.mrpTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.discountTextView.setText("");
            }
            holder.subTotalTextView.setText(getString(R.string.sub_total, mOrderList.get(position).getSubTotal()));
            // The position is stored on the view so that the listener reads the position from the
            // most recent bind, not from the row the view was first made for.
            holder.overFlowMenuImageView.setTag(position);
            // The popup opens from a touch event, and returning false leaves that event
            // unconsumed.
            holder.overFlowMenuImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    final int pos = (Integer) view.getTag();
                    PopupMenu popup = new PopupMenu(mContext, view);
                    popup.getMenuInflater().inflate(R.menu.overflow_menu_remove_item_from_cart, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Any menu item removes the entry at the stored position. Example:
                            // with 3 items, removing position 1 leaves 2, so the label reads 2 and
                            // the adapter is set again to rebuild the rows. Removing the last item
                            // dismisses the dialog and shows the empty-cart toast instead.
                            mOrderList.remove(pos);
                            if (mOrderList.size() > 0) {
                                cartCountTextview.setText(getString(R.string.cart_item_count, mOrderList.size()));
                                // Setting the same adapter again makes the list rebuild every row
                                // from the shortened list.
                                shoppingCartOrdersListView.setAdapter(mAdapter);
                            } else {
                                getDialog().dismiss();
                                Toast.makeText(mContext, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
                            }
                            // The owner activity's options menu is rebuilt after either branch, so
                            // its menu is recreated after each removal.
                            getDialog().getOwnerActivity().invalidateOptionsMenu();
                            return false;
                        }
                    });
                    return false;
                }
            });
            // NetworkImageView shows this placeholder until the Volley loader delivers the image,
            // and also when the URL is empty.
            holder.thumbnail.setDefaultImageResId(R.drawable.no_cover);
            holder.thumbnail.setImageUrl(mOrderList.get(position).getImageSrc(), imageLoader);
            return convertView;
        }

        /**
         * Holds each row's child views, so findViewById runs once per inflated row rather than on
         * every bind.
         */
        class ViewHolder {
            NetworkImageView thumbnail;
            TextView itemNameTextView;
            TextView mrpTextView;
            TextView discountTextView;
            TextView subTotalTextView;
            ImageView overFlowMenuImageView;

            ViewHolder(View v) {
                itemNameTextView = (TextView) v.findViewById(R.id.order_item_name);
                mrpTextView = (TextView) v.findViewById(R.id.order_item_mrp);
                discountTextView = (TextView) v.findViewById(R.id.order_item_discount);
                subTotalTextView = (TextView) v.findViewById(R.id.order_item_subtotal);
                thumbnail = (NetworkImageView) v.findViewById(R.id.order_item_image);
                overFlowMenuImageView = (ImageView) v.findViewById(R.id.order_item_remove_image);
            }
        }
    }
}
