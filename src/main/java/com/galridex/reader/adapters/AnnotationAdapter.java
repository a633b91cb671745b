/*
 * Shows a book's bookmarks in a RecyclerView and deletes them on the server. onBindViewHolder
 * fills each row with the bookmark's selected text and date. A row tap goes to the listener's
 * onItemClick, and the delete button starts a RemoveBookMark task. That task shows a shared
 * progress dialog, posts the delete request on a pool thread and, back on the UI thread, dismisses
 * the dialog. It then either drops the row and informs the listener, or shows an error toast.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AnnotationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context mContext;
    private ArrayList<BookmarkEntity> mDataList;
    private final AnnotationAdapter.OnItemClickListener mListener;
    boolean isReflowReader = false;
    /**
     * Holds only the newest delete task. removeBookMark cancels any earlier one before it replaces
     * it.
     */
    private AnnotationAdapter.RemoveBookMark mRemoveBookMark;
    /**
     * Built lazily in onPreExecute and reset to null after dismissal, so the next delete builds a
     * fresh dialog.
     */
    public ProgressDialog progressDialog;

    public AnnotationAdapter(Context context, ArrayList<BookmarkEntity> dataList, AnnotationAdapter.OnItemClickListener listener) {
        this.mDataList = dataList;
        this.mContext = context;
        this.mListener = listener;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.annotation_item_view, parent, false);
        return new AnnotationAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final AnnotationAdapter.ItemViewHolder itemHolder = (AnnotationAdapter.ItemViewHolder) holder;
        // The item and the position are captured when the row is bound. The click handler later
        // uses this id for the request and this position to remove the entry from mDataList.
        final BookmarkEntity item = mDataList.get(position);
        itemHolder.mAnnotationText.setText(mDataList.get(position).getSelectedText());
        itemHolder.mDateTextView.setText(mDataList.get(position).getCreatedDate());

        itemHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBookMark(item.getId(), position);
            }
        });
        // Sets the whole-row tap, which is separate from the delete button's handler.
        itemHolder.bind(mDataList.get(position), mListener);

    }
    /**
     * After a successful delete the adapter calls checkEmptyDataList first and then
     * onBookmarkDeleted with the removed id.
     */
    public interface OnItemClickListener {
        void onItemClick(BookmarkEntity item);
        void onBookmarkDeleted(String id);
        void checkEmptyDataList();
    }
    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView mItemIconImageView;
        private TextView mAnnotationText;
        private TextView mDateTextView;
        private Button mDeleteButton;

        public ItemViewHolder(View itemView) {
            super(itemView);

            mItemIconImageView = (ImageView) itemView.findViewById(R.id.annotation_icon);
            mAnnotationText = (TextView) itemView.findViewById(R.id.annotation_text);
            mDateTextView = (TextView) itemView.findViewById(R.id.annotation_date);
            mDeleteButton = (Button) itemView.findViewById(R.id.annotation_delete_btn);
        }
        public void bind(final BookmarkEntity item, final AnnotationAdapter.OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }

    }

    /**
     * Replaces the list and refreshes only for a non-null, non-empty list. A null or empty list
     * leaves the current rows on screen.
     */
    public void updateEntries(ArrayList<BookmarkEntity> anotationList) {
        if (anotationList != null && anotationList.size() > 0) {
            mDataList = anotationList;
            notifyDataSetChanged();
            return;
        }
    }

    private void removeBookMark(String id, int position) {
        if (mRemoveBookMark != null) mRemoveBookMark.cancel(true);
        mRemoveBookMark = new RemoveBookMark(position);
        mRemoveBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    /**
     * Returns the string "true" only when the server answers 200, and "false" otherwise.
     */
    private class RemoveBookMark extends AsyncTask<String, Void, String> {
        String bookMarkId;
        int position;

        public RemoveBookMark(int pos) {
            this.position = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Removing bookmark...");
            }
            if (!progressDialog.isShowing()) progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // This default is what gets returned when the request throws. Its
            // Utility.NULL_STATUS_CODE is then compared against 200.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> param = new HashMap();
            bookMarkId = params[0];
            try {
                // The id goes in the path and the parameter map is empty. For example, id "42"
                // posts to "activities/42/delete".
                response = ApiClient.doPostRequest("activities/" + params[0] + "/delete", param);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response.getStatusCode()==200? "true": "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The cast requires mContext to be an Activity. The dialog is dismissed only while it
            // is showing and the activity is still alive.
            if (progressDialog.isShowing() && progressDialog != null && !((Activity) mContext).isDestroyed()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On success the entry at the captured position is removed and the whole list is
            // redrawn. On failure the list is left unchanged and only the error toast appears.
            if (result.equalsIgnoreCase("true")){
                mDataList.remove(position);
                mListener.checkEmptyDataList();
                mListener.onBookmarkDeleted(bookMarkId);
                notifyDataSetChanged();
                Toast.makeText(mContext, "Bookmark removed.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
