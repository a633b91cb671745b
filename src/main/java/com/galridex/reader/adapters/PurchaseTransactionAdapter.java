/*
 * Shows the items of one purchase as cards: title, type label, cover image, optional MRP and
 * discount, and price with a currency symbol. The currency symbol is resolved once in the
 * constructor, from the session or else from the app's string resource. A formatter for discounts
 * is also built once there. Covers load through the shared Volley ImageLoader from a URL chosen by
 * item type.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.utility.SessionUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PurchaseTransactionAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<PurchaseItemEntity> purchaseItemRecords;
    private ImageLoader mImageLoader;
    /**
     * The pattern "#.00" always prints two decimals but drops a zero integer part: 12.5 gives
     * "12.50" and 0.5 gives ".50".
     */
    DecimalFormat numberFormat;
    private String mCurrencySymbol;

    public PurchaseTransactionAdapter( Context context,  ArrayList<PurchaseItemEntity> purchaseItemRecords) {
        numberFormat = new DecimalFormat("#.00");
        this.context = context;
        this.purchaseItemRecords = purchaseItemRecords;
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();

        mCurrencySymbol = SessionUtility.getInstance(context).getCurrencySymbol();
        // An empty session symbol falls back to the app's currency string resource.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = context.getResources().getString(R.string.currency_symbol);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_item_card, parent, false);
        PurchaseTransactionViewHolder vh = new PurchaseTransactionViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PurchaseTransactionViewHolder viewHolder = (PurchaseTransactionViewHolder) holder;
        viewHolder.bind(purchaseItemRecords.get(position));
    }

    @Override
    public int getItemCount() {
        return purchaseItemRecords.size();
    }

    public class PurchaseTransactionViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView title;
        TextView type;
        TextView mrp;
        TextView discount;
        TextView price;
        NetworkImageView itemImage;
        TextView thumbnailTitle;

        PurchaseTransactionViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_view);
            title = (TextView)view.findViewById(R.id.title_view);
            type  = (TextView)view.findViewById(R.id.type_view);
            mrp = (TextView)view.findViewById(R.id.mrp_view);
            discount  = (TextView)view.findViewById(R.id.discount_view);
            price = (TextView)view.findViewById(R.id.price_view);
            itemImage =  (NetworkImageView) view.findViewById(R.id.item_image);
            thumbnailTitle = (TextView) view.findViewById(R.id.thumbnail_title);
        }

        public void bind(PurchaseItemEntity item) {
            // The title fills both the thumbnail caption and the main title view.
            thumbnailTitle.setText(item.getTitle());

            // Books are keyed by eid, while assessments and packages are keyed by id. Other types
            // clear the image, so a recycled row does not keep the previous item's cover.
            if(item.getType().equalsIgnoreCase("book")){
                String imagePath = "https://courses.app.example/readerapi/books/" + item.getEid() + "/cover";
                itemImage.setImageUrl(imagePath,mImageLoader);
            }else if(item.getType().equalsIgnoreCase("assessment")){
                String imagePath = "https://courses.app.example/readerapi/assessments/" + item.getId() + "/cover";
                itemImage.setImageUrl(imagePath,mImageLoader);
            }else if(item.getType().equalsIgnoreCase("package")){
                String imagePath = "https://courses.app.example/readerapi/packages/" + item.getId() + "/cover";
                itemImage.setImageUrl(imagePath,mImageLoader);
            }else{
                itemImage.setImageUrl(null,mImageLoader);
            }
            title.setText(item.getTitle());
            // Book items get an E prefix on the type as stored, so "book" shows "Ebook" and "BOOK"
            // shows "EBOOK".
            if(item.getType().equalsIgnoreCase("book")){
                type.setText("E"+item.getType());
            }else{
                type.setText(item.getType());
            }
            // The null check must come first, because the returned object is unboxed in the
            // comparison and a null would throw. Only a non-zero discount fills the MRP and
            // discount lines, and the MRP is printed unformatted.
            if(item.getDiscount()!= null && item.getDiscount()!=0.0){
                mrp.setText("MRP : "+ item.getMrp());
                discount.setText("Discount : "+ numberFormat.format(item.getDiscount()));
            }
            // The price is printed as stored, with a space after the currency symbol.
            price.setText(mCurrencySymbol+" "+item.getPrice());

        }
    }
}
