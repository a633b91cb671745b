/*
 * Shows a popup menu for a store book's overflow icon, taking the book from the clicked view's
 * tag. The first item reads "Add To Library" for a free book or "Buy" with the currency symbol and
 * price. Choosing the buy item adds the book to the shopping cart and refreshes the host
 * activity's options menu, so the Context passed in must be an Activity.
 */
package com.galridex.reader.listeners;

import android.app.Activity;
import android.content.Context;
import androidx.appcompat.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

public class StoreOverflowMenuIconClickListener implements View.OnClickListener {
	
	private Context mContext;
	private String mCurrencySymbol;
	
	
	
	public StoreOverflowMenuIconClickListener(Context mContext) {
		super();
		this.mContext = mContext;
		// Read once at construction. An empty session value falls back to the string resource.
		mCurrencySymbol = SessionUtility.getInstance(this.mContext).getCurrencySymbol();
		if (mCurrencySymbol.isEmpty()) {
			mCurrencySymbol = this.mContext.getResources().getString(R.string.currency_symbol);
		}
	}
	
	@Override
	public void onClick(View v) {
		final BookEntity be = (BookEntity) v.getTag();
		PopupMenu mDrawerPopup = new PopupMenu(mContext, v, Gravity.CENTER);
		mDrawerPopup.getMenuInflater().inflate(R.menu.overflow_menu_store, mDrawerPopup.getMenu());
		// Free when either price or MRP is exactly "0". Price "0" with MRP "300" shows "Add To
		// Library"; price "250" shows "Buy", the symbol, then "250".
		if (be.getPrice().equals("0") || be.getMrp().equals("0")) {
			mDrawerPopup.getMenu().getItem(0).setTitle("Add To Library");
		} else {
			mDrawerPopup.getMenu().getItem(0).setTitle("Buy " + mCurrencySymbol + " " + be.getPrice());
		}
		mDrawerPopup.show();
		mDrawerPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.menu_store_buy) {
					ShoppingCartUtil.addProductToCart(be, mContext, false);
					((Activity)mContext).invalidateOptionsMenu();
					return false;
				}
				return false;
			}
		});
	}
}
