/*
 * Adds a store item from a popup menu: free items go to the user's library, paid items to the
 * shopping cart. overflowMenuItemClicked titles the first menu entry from the item's price and, on
 * a buy click, calls addProductToCart. For a free item, addProductToCart starts
 * AddProductToLibrary through its static itemId and itemLabel fields when the user is logged in,
 * and otherwise offers login or sign-up. For a paid item, it adds the item once to the
 * ShoppingCartFragment and shows it. The context must be an Activity for the menu path and a
 * FragmentActivity for the cart path.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;

public class ShoppingCartUtil {

    /**
     * Shows the store popup menu for adding an item to the cart or library.
     */
    public static void overflowMenuItemClicked(final BookEntity bookEntity,
                                               final Context mContext, final boolean isFromItemDetailPage, View view,String currency) {
        {
            // The popup is anchored at the center of the clicked view, and its menu comes from
            // overflow_menu_store.
            PopupMenu popup = new PopupMenu(mContext, view, Gravity.CENTER);
            popup.getMenuInflater().inflate(R.menu.overflow_menu_store, popup
                    .getMenu());

            // An item counts as free when either price or MRP is exactly the string "0"; a value
            // such as "0.00" does not match, and neither getter may return null. With currency "$"
            // and price "199", the title becomes "Buy $ 199".
            if(bookEntity.getPrice().equals("0") || bookEntity.getMrp().equals("0"))
            {
                popup.getMenu().getItem(0).setTitle("Add To Library");
            }
            else {
                popup.getMenu().getItem(0).setTitle("Buy" + " "+ currency +" " + bookEntity.getPrice());
            }

            // The listener is attached right after show; menu clicks are delivered only after this
            // method has returned.
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The buy entry runs the same add logic as the detail page.
                    // invalidateOptionsMenu makes the activity rebuild its options menu, and the
                    // cast to Activity throws ClassCastException for any other context.
                    if (item.getItemId() == R.id.menu_store_buy) {
                        ShoppingCartUtil.addProductToCart(bookEntity, mContext, isFromItemDetailPage);
                        ((Activity) mContext).invalidateOptionsMenu();
                    }
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        }
    }

    // Add product to cart, or to library if it is free
    public static void addProductToCart(final BookEntity bookEntity,
                                           final Context mContext, final boolean isFromItemDetailPage) {
        // A null item makes the whole call a no-op.
        if (bookEntity == null) {
            return;
        }

        if (bookEntity.getPrice().equals("0") || bookEntity.getMrp().equals("0")) {
            if (SessionUtility.getInstance(mContext).isLoggedIn()) {
                // itemId and itemLabel are static fields, so they are set before the task is
                // created and hold only one item at a time across all callers.
                AddProductToLibrary.itemId = bookEntity.getBookId();
                if (bookEntity.getProductType().equals("eBooks")) {
                    AddProductToLibrary.itemLabel = "addBook";
                } else if (bookEntity.getProductType().equals("assessments")) {
                    AddProductToLibrary.itemLabel = "addAssessment";
                } else if (bookEntity.getProductType().equals("videos")) {
                    AddProductToLibrary.itemLabel = "addVideo";
                } else if (bookEntity.getProductType().equals("packages")) {
                    AddProductToLibrary.itemLabel = "addPackage";
                }
                // "courses" is tested in a separate if after the chain. A product type matching
                // none of the five names leaves itemLabel at whatever value it held before.
                if(bookEntity.getProductType().equals("courses")) {
                    AddProductToLibrary.itemLabel = "addCourse";
                }

                final ApplicationLevel appLevel = ApplicationLevel.getInstance();

                // The second constructor argument is true only when the application-level session
                // id is null or empty.
                if (appLevel.getSessionId() != null
                        && !appLevel.getSessionId().isEmpty()) {
                    new AddProductToLibrary(mContext, false).execute();
                } else {
                    new AddProductToLibrary(mContext, true).execute();

                }
            } else {
                // The same five type names choose the dialog title; any other type leaves title as
                // it was initialized.
                String title = "";
                if (bookEntity.getProductType().equals("eBooks")) {
                    title = mContext.getString(R.string.add_book_to_library);
                } else if (bookEntity.getProductType().equals("assessments")) {
                    title =  mContext.getString(R.string.add_test_to_library);
                } else if (bookEntity.getProductType().equals("packages")) {
                    title =  mContext.getString(R.string.add_package_to_library);
                } else if (bookEntity.getProductType().equals("videos")) {
                    title =  mContext.getString(R.string.add_video_to_library);
                }
                else if (bookEntity.getProductType().equals("courses")) {
                    title =  mContext.getString(R.string.add_course_to_library);
                }

                new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setMessage(
                                mContext.getResources().getString(
                                        R.string.add_free_item_to_library_message))
                        .setCancelable(true)
                        .setNeutralButton(
                                mContext.getString(R.string.login),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        // Both buttons set Utility.mRestartHomeScreen before
                                        // opening LoginActivity. IS_CART_READY is put as the
                                        // string "false", not a boolean, so it has to be read with
                                        // getStringExtra.
                                        Utility.mRestartHomeScreen = true;
                                        Intent i = new Intent(mContext,
                                                LoginActivity.class);
                                        i.putExtra("IS_CART_READY", "false");
                                        i.putExtra("BOOK_ENTITY_FLAG",
                                                isFromItemDetailPage);

                                        mContext.startActivity(i);

                                    }
                                })
                        .setNegativeButton(
                                mContext.getString(R.string.signup),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                        Utility.mRestartHomeScreen = true;
                                        Intent i = new Intent(mContext,
                                                LoginActivity.class);
                                        // IS_SIGN_UP is the only extra that differs from the login
                                        // button's intent.
                                        i.putExtra("IS_SIGN_UP", true);
                                        i.putExtra("IS_CART_READY", "false");
                                        i.putExtra("BOOK_ENTITY_FLAG",
                                                isFromItemDetailPage);

                                        mContext.startActivity(i);

                                    }
                                }).show();
            }
        } else {
            // The same getInstance result is checked for being added, then filled and shown.
            ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment
                    .getInstance();
            // If the fragment is already attached, the item is not added at all and nothing new is
            // shown.
            if (shoppingCartFragment.isAdded()) {
                // Cart dialog is already showing.
            } else {
                if (!shoppingCartFragment.isCartEmpty()) {
                    boolean isItemUnique = true;

                    // Duplicates are found by comparing each cart item's id with the book id. A
                    // match leaves the cart unchanged, but the cart is still shown below.
                    for (ShoppingCartOrderEntity item : shoppingCartFragment
                            .getCartItems()) {
                        if (item.getItemId().equals(bookEntity.getBookId())) {
                            isItemUnique = false;
                            break;
                        }
                    }

                    if (isItemUnique) {
                        shoppingCartFragment.addItemToCart(bookEntity
                                        .getBookJsonObject(), bookEntity.getDiscount(),
                                bookEntity.getThumbnailUrl(), bookEntity
                                        .getTitle(), bookEntity.getMrp(), bookEntity
                                        .getPrice(), bookEntity.getBookId(),
                                bookEntity.getProductType());
                    }
                } else {

                    // An empty cart needs no duplicate check, so the item is added directly.
                    shoppingCartFragment.addItemToCart(bookEntity
                                    .getBookJsonObject(), bookEntity.getDiscount(),
                            bookEntity.getThumbnailUrl(), bookEntity.getTitle(),
                            bookEntity.getMrp(), bookEntity.getPrice(), bookEntity
                                    .getBookId(),bookEntity.getProductType());
                }

                // mContext must be a FragmentActivity, or the cast throws ClassCastException. The
                // tag "Order Dialog Fragment" identifies this dialog in the fragment manager.
                shoppingCartFragment.show(
                        ((FragmentActivity) mContext)
                                .getSupportFragmentManager(),
                        "Order Dialog Fragment");
            }
        }

    }
}
