/*
 * The adapter keeps the caller's list itself, so submitList, addMessage and removeMessage change
 * that same list before notifying RecyclerView, and getMessages hands back that list rather than a
 * copy. Whether a row is the user's own is worked out again at each bind, by comparing the
 * message's uid with the user id from ApplicationLevel. Each row's root view is the LinearLayout
 * whose gravity gets flipped.
 */
package mycourses;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of an item's live chat, oldest first: the sender's name over the text, the user's
 * own messages on the right. A message whose id is already listed is not added twice (the first
 * listing and the live updates can both bring it).
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {

    private final Context mContext;
    private final ArrayList<ChatMessage> mMessages;

    public ChatMessageAdapter(Context context, ArrayList<ChatMessage> messages) {
        mContext = context;
        mMessages = messages;
    }

    /** Replaces the list with these messages. */
    public void submitList(List<ChatMessage> messages) {
        // Clearing and refilling with a full refresh is used because the old and new lists need
        // not share any positions.
        mMessages.clear();
        mMessages.addAll(messages);
        notifyDataSetChanged();
    }

    public void addMessage(ChatMessage message) {
        // A linear scan, so each add costs one pass over the list. A listed message with a null id
        // never counts as a match, and an incoming message with a null id is always appended.
        for (ChatMessage listed : mMessages) {
            if (listed.getId() != null && listed.getId().equals(message.getId())) {
                return;
            }
        }
        mMessages.add(message);
        // The message was appended, so after the add its index is size() - 1.
        notifyItemInserted(mMessages.size() - 1);
    }

    public ArrayList<ChatMessage> getMessages() {
        return mMessages;
    }

    public void removeMessage(int position) {
        // position must be a current index, because List.remove(int) throws otherwise. The same
        // index is then reported as removed.
        mMessages.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.chat_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        ChatMessage message = mMessages.get(position);
        // A message with a null uid is shown as someone else's.
        boolean own = message.getUid() != null && message.getUid().equals(ApplicationLevel.getInstance().getUserId_2());
        // Both sides are set on every bind, because holders are reused across rows of either
        // sender.
        holder.container.setGravity(own ? Gravity.END : Gravity.START);
        holder.name.setText(message.getUname());
        holder.text.setText(message.getTxt());
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;
        final TextView name;
        final TextView text;

        MessageViewHolder(View itemView) {
            super(itemView);
            // The root of chat_message_item is cast to LinearLayout, so that layout's root must be
            // one.
            container = (LinearLayout) itemView;
            name = itemView.findViewById(R.id.chat_sender_name);
            text = itemView.findViewById(R.id.chat_message_text);
        }
    }
}
