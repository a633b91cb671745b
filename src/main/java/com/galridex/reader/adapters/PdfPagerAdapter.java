/*
 * Pages through a book sample: one PdfViewerFragment per page id, followed by one extra
 * end-of-sample page that offers the book for purchase. The book and image loader live in static
 * fields set by the constructor, because the nested static fragment holds no reference to its
 * adapter. As a result, the end page shows whichever book the most recently constructed adapter
 * was given.
 */
package com.galridex.reader.adapters;

import android.graphics.Paint;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.PdfViewerFragment;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

public class PdfPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> pageIds;
    private String mBookIdExist;
    private static BookEntity mBook;
    private static ImageLoader imageLoader ;

    public PdfPagerAdapter(FragmentManager mgr, ArrayList<String> pageIds, String bookIdExist,BookEntity book) {
        super(mgr);
        this.pageIds = pageIds;
        mBookIdExist =bookIdExist;
        mBook = book;
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public Fragment getItem(int pos) {
        // Positions run from 0 to pageIds.size(). With 5 page ids, positions 0 to 4 are page
        // fragments and position 5 is the end page.
        if (pos == pageIds.size()) {
            return new EndOfSampleFragment();
        }

        Fragment fragment = new PdfViewerFragment();
        // The values travel in the arguments bundle so the state-saving pager can rebuild the page
        // fragment after a restore.
        Bundle arguments = new Bundle();
        arguments.putString("PAGE_ID", pageIds.get(pos));
        arguments.putString("BOOK_ID_EXIST", mBookIdExist);
        arguments.putInt("POSITION", pos);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getCount() {
        // One more than the page count, to make room for the end page.
        return pageIds.size() + 1;
    }

    public static class EndOfSampleFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View layout = inflater.inflate(R.layout.end_of_sample_layout, container, false);

            // Falls back to the app's currency string resource when the session holds an empty
            // symbol.
            String currencySymbol = SessionUtility.getInstance(getContext()).getCurrencySymbol();
            if (currencySymbol.isEmpty()) {
                currencySymbol = getResources().getString(R.string.currency_symbol);
            }
            NetworkImageView cover = (NetworkImageView) layout.findViewById(R.id.sample_cover);
            TextView mrpView = (TextView) layout.findViewById(R.id.sample_mrp);
            TextView discountView = (TextView) layout.findViewById(R.id.sample_discount);
            Button buyButton = (Button) layout.findViewById(R.id.sample_buy_button);

            cover.setImageUrl(mBook.getThumbnailUrl(), imageLoader);
            // The discount is a numeric string, and a value that does not parse throws here. A
            // positive discount shows the MRP struck through plus the rounded percent, e.g. "12.6"
            // gives " (13 % OFF)".
            if (Double.parseDouble(mBook.getDiscount()) > 0) {
                mrpView.setText(currencySymbol + mBook.getMrp());
                mrpView.setPaintFlags(mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                discountView.setText(" (" + Math.round(Double.parseDouble(mBook.getDiscount())) + " % OFF)");
            }else{
                mrpView.setText("");
                discountView.setText("");
            }
            buyButton.setText("Buy "+ currencySymbol + mBook.getPrice());

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds the sample's book to the cart from the hosting activity.
                    ShoppingCartUtil.addProductToCart(mBook, getActivity(),true);
                }
            });
            
            return layout;
        }
    }
}
