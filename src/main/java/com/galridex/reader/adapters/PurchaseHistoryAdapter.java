/*
 * Lists purchase history records as cards and drives paged loading through its host
 * PurchaseHistoryActivity. Binding the last row starts a LoadPurchaseHistoryTask on the activity,
 * unless isLoading is set or the adapter holds fewer records than the activity's skip plus 12.
 * Fetched pages come back through updateEntries, which appends them and redraws. isLoading is
 * static, so all instances share it, and this class only ever sets it to true. Tapping a card
 * opens the transaction screen with the whole record as an extra.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.PurchaseTransactionActivity;
import com.galridex.reader.entities.PurchaseHistoryEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PurchaseHistoryAdapter extends RecyclerView.Adapter {

    ArrayList<PurchaseHistoryEntity> purchaseHistoryRecords;
    public static boolean isLoading;
    Context context;
    private PurchaseHistoryActivity mItemParent;

    public PurchaseHistoryAdapter( PurchaseHistoryActivity context, ArrayList<PurchaseHistoryEntity> purchaseHistoryRecords) {
        this.context = context;
        this.mItemParent = context;
        this.purchaseHistoryRecords = purchaseHistoryRecords;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_history_card, parent, false);
        PurchaseHistoryViewHolder vh = new PurchaseHistoryViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PurchaseHistoryViewHolder viewHolder = (PurchaseHistoryViewHolder) holder;
        try {
            // A date that cannot be parsed is only logged. The other fields are already filled,
            // because bind sets them before parsing.
            viewHolder.bind(purchaseHistoryRecords.get(position));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Paging is checked only when the very last row is bound.
        if (closeToEnd(position) && !isLoading) {
            loadMoreData();
        }
    }

    @Override
    public int getItemCount() {
        return purchaseHistoryRecords.size();
    }


    public class PurchaseHistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cardView;
        TextView items;
        TextView orderId;
        TextView transactionId;
        TextView date;
        TextView amount;

        PurchaseHistoryViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card_view);
            items = (TextView) view.findViewById(R.id.items_view);
            orderId = (TextView) view.findViewById(R.id.order_id_view);
            transactionId = (TextView) view.findViewById(R.id.transaction_id_view);
            date = (TextView) view.findViewById(R.id.date_view);
            amount = (TextView) view.findViewById(R.id.amount_view);
            view.setOnClickListener(this);

        }

        public void bind(PurchaseHistoryEntity item) throws ParseException {
            items.setText(item.getItems());
            orderId.setText(item.getOrderId());
            transactionId.setText(item.getTransactionId());
            amount.setText(item.getAmount());

            //local date time
            SimpleDateFormat sdfAmerica = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // The source timestamp is in UTC with milliseconds and a literal Z, so the parser is
            // set to UTC to read the instant correctly. The output formatter then shows it in the
            // device zone as day-month-year on a 12-hour clock, with AM/PM uppercased.
            sdfAmerica.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date myDate = sdfAmerica.parse(item.getDate());
            SimpleDateFormat sdfNew = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            sdfNew.setTimeZone(TimeZone.getDefault());
            date.setText(sdfNew.format(myDate).toUpperCase());
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, PurchaseTransactionActivity.class);
            // getAdapterPosition gives the row's position at click time, so the extra matches the
            // tapped card. Because the entity is passed as an extra, it must be Serializable or
            // Parcelable.
            intent.putExtra("Items", purchaseHistoryRecords.get(getAdapterPosition()));
            context.startActivity(intent);
        }



    }


    public void updateEntries(ArrayList<PurchaseHistoryEntity> items) {
        // A null or empty list is replaced with a new one, which detaches the adapter from the
        // list the activity passed in. Otherwise the new page is appended to that same list. A
        // null items argument throws in addAll.
        if (purchaseHistoryRecords == null || purchaseHistoryRecords.size()==0) {
            purchaseHistoryRecords = new ArrayList<>();
            purchaseHistoryRecords.addAll(items);
        } else {
            purchaseHistoryRecords.addAll(items);
        }
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        // True only for the final index, e.g. position 19 when 20 records are held.
        return ((purchaseHistoryRecords.size() - 1) == position);
    }

    private void loadMoreData() {
        // if user have all item then no need to fetch data from server
        if(purchaseHistoryRecords.size() < (PurchaseHistoryActivity.skip+12)) return ;
        isLoading = true;
        // A task the activity already holds is cancelled first. Both branches then start a new
        // task on the activity.
        if (mItemParent.mLoadPurchaseHistoryTask != null) {
            mItemParent.mLoadPurchaseHistoryTask.cancel(true);
            mItemParent.new LoadPurchaseHistoryTask().execute();
        } else {
            mItemParent.new LoadPurchaseHistoryTask().execute();
        }
    }

}
