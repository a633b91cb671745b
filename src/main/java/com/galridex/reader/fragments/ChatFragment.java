/*
 * Runs a per-item chat room backed by Firestore. It signs in to Firebase Auth with a custom token
 * from its arguments, merges a chats/{itemId} document, and then starts three snapshot listeners:
 * the user's own document under users for a block flag, the chat document for a chatEnabled flag,
 * and the messages subcollection ordered by date. Block and enable changes go to the registered
 * ChatListener, messages go into ChatMessageAdapter, and sendMessage adds new message documents.
 * The instance is retained across configuration changes, so chatRef and the adapter's messages
 * survive while only the views are rebuilt, and the listeners are removed in onDestroy.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.ChatMessage;
import com.galridex.reader.utility.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uf.IdResources;
import uf.LayoutIds;
import uf.StringRes;

import mycourses.ChatMessageAdapter;

public class ChatFragment extends Fragment {

    private String itemId;
    private String chatToken;
    /**
     * Null until sign-in succeeds; sendMessage treats null as the signal to start sign-in again.
     */
    private DocumentReference chatRef;

    /**
     * Last known block and enable flags from the server; both default to allowing chat until a
     * snapshot says otherwise.
     */
    private Boolean isBlocked = false;
    private Boolean chatEnabled = true;

    private RecyclerView messageRecycler;
    private ChatMessageAdapter chatAdapter;

    private ListenerRegistration messagesListener;
    private ListenerRegistration userListener;
    private ListenerRegistration chatListener;
    /**
     * Host callback set through setChatListener; onChatDocChanged calls it inside a catch-all,
     * while notifyListener checks it for null.
     */
    private ChatListener listener;

    private ApplicationLevel app;
    private ProgressBar progressBar;

    private String userName;
    private String itemTitle;
    /**
     * Set only by initChat; updateUserPresence writes nothing before it is true.
     */
    private boolean initialized = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps chatRef, the flags and the listeners across rotation, which
        // the else branch below relies on.
        setRetainInstance(true);
        Bundle args = this.getArguments();
        // The arguments must hold ITEM_ID, ITEM_TITLE, FNAME and CHAT_TOKEN; FNAME is dereferenced
        // right away, so it must not be null.
        itemId = args.getString("ITEM_ID");
        itemTitle = args.getString("ITEM_TITLE");
        userName = args.getString("FNAME");

        // An empty name is replaced by "Learner", the name sent with outgoing messages.
        if (userName.isEmpty()) {
            userName = "Learner";
        }

        chatToken = args.getString("CHAT_TOKEN");

        app = ApplicationLevel.getInstance();

        // A retained instance that already holds chatRef skips sign-in and only rebinds the new
        // views and republishes presence and block state; the listeners registered earlier are
        // still active.
        if (savedInstanceState == null || chatRef == null) {
            signIn(chatToken);
        } else {
            updateUserPresence();
            setupMessageList();
            notifyListener();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mainLayout = inflater.inflate(LayoutIds.chat_fragment, container, false);
        messageRecycler = mainLayout.findViewById(IdResources.chat_message_recycler_view);
        progressBar = mainLayout.findViewById(IdResources.chat_progress_bar);
        return mainLayout;
    }

    /**
     * Sign-in, document write and chat start form one chain: auth completion writes the chat
     * document, and completion of that write runs initChat.
     */
    private void signIn(final String token) {

        // The chat document gets the item title and a server timestamp; merging keeps its other
        // fields, such as chatEnabled, intact.
        final Map<String, Object> data = new HashMap<>();
        data.put("name", itemTitle);
        data.put("created", FieldValue.serverTimestamp());

        progressBar.setVisibility(View.VISIBLE);

        // Passing the activity scopes this listener to it, so the listener is removed when the
        // activity stops.
        FirebaseAuth.getInstance().signInWithCustomToken(token).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {

                if (task.isSuccessful()) {

                    FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();

                    chatRef = firebaseFirestore.collection("chats").document(itemId);

                    // write the chat document, then start listening once the write completes
                    chatRef.set(data, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            // A completion listener fires on success, failure and cancellation
                            // alike, so initChat runs in each case; the failure and cancel
                            // listeners also hide the spinner.
                            initChat();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            progressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }).addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    task.getException().printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    // Auth failure leaves chatRef null, so a later sendMessage starts sign-in
                    // again.
                    Toast.makeText(getActivity(), app.getLocalizedString(StringRes.chat_not_supported, "chat_not_supported"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    private void setupMessageList() {

        // Async callbacks may arrive after the fragment is detached or its activity is finishing;
        // then nothing is bound.
        if (!isAdded() || requireActivity().isFinishing()) {
            return;
        }

        //the recycler view and adapter
        chatAdapter = new ChatMessageAdapter(getContext(),
                chatAdapter != null ? chatAdapter.getMessages() : new ArrayList<ChatMessage>());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // Stacking from the end keeps the newest messages, at the bottom, in view.
        linearLayoutManager.setStackFromEnd(true);
        messageRecycler.setLayoutManager(linearLayoutManager);
        messageRecycler.setAdapter(chatAdapter);
    }

    /**
     * Updates isBlocked from the server copy of the user's own document.
     */
    private void onUserDocChanged(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {

        if (e != null) {
            return;
        }

        // Snapshots with pending local writes count as Local and are ignored; with
        // MetadataChanges.INCLUDE the confirmed snapshot arrives again and is then handled as
        // Server.
        String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
                ? "Local" : "Server";

        if (source.equalsIgnoreCase("Server") && snapshot.exists()) {
            Map<String, Object> data = snapshot.getData();
            // A missing isBlocked field means the user is not blocked.
            if (data.containsKey("isBlocked")) {
                isBlocked = (Boolean) data.get("isBlocked");
            } else {
                isBlocked = false;
            }
            notifyListener();
        }
    }

    private void onChatDocChanged(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
        if (e != null) {
            return;
        }
        try {
            String source = snapshot != null && snapshot.getMetadata().hasPendingWrites()
                    ? "Local" : "Server";

            // Same Local/Server filter as for the user document.
            if (source.equalsIgnoreCase("Server") && snapshot.exists()) {
                // Tracks whether the chatEnabled field was present; when absent, chat counts as
                // enabled. A document without the field yields (true, false), and one with
                // chatEnabled false yields (false, true).
                boolean isChatEnabled = false;
                Map<String, Object> data = snapshot.getData();

                if (data != null && data.containsKey("chatEnabled")) {
                    chatEnabled = (Boolean) data.get("chatEnabled");
                    isChatEnabled = true;
                } else {
                    chatEnabled = true;
                }

                listener.onChatEnabledChanged(chatEnabled, isChatEnabled);
            }
        } catch (Exception e2) {

        }
    }

    /**
     * Loads the full date-ordered list once and replaces the adapter's list; an empty result
     * leaves the adapter unchanged.
     */
    private void onInitialMessages(@NonNull QuerySnapshot snapshots) {

        if (snapshots.isEmpty()) {
            AppLog.log("ChatFragment", "onSuccess: LIST EMPTY");
            return;
        } else {
            List<ChatMessage> types = new ArrayList<>();
            for (DocumentSnapshot document : snapshots.getDocuments()) {

                // Each message takes the document id, which REMOVED changes are later matched
                // against.
                ChatMessage type = document.toObject(ChatMessage.class);
                type.setId(document.getId());
                types.add(type);
            }
            AppLog.log("ChatFragment", "onSuccess: " + types.size());
            chatAdapter.submitList(types);
        }
    }

    private void onMessagesChanged(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
        if (e != null) {
            return;
        }

        // Cache-only snapshots are skipped, so changes are applied only once they come from the
        // server.
        if (snapshots.getMetadata().isFromCache()) {
            // not interested in data just from cache
            return;
        }

        for (DocumentChange change : snapshots.getDocumentChanges()) {
            // Only ADDED and REMOVED are handled; a MODIFIED change leaves the shown message as it
            // was.
            switch (change.getType()) {
                case ADDED:
                    ChatMessage message = change.getDocument().toObject(ChatMessage.class);
                    message.setId(change.getDocument().getId());
                    chatAdapter.addMessage(message);
                    AppLog.log("ChatFragment", "ADDED");

                    try {
                        // Scrolls to the last item; with an empty adapter the index is -1, and any
                        // exception from the scroll is ignored.
                        messageRecycler.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
                    } catch (Exception e1) {

                    }
                    break;
                case REMOVED:
                    String id = change.getDocument().getId();
                    chatAdapter.getMessages().iterator();

                    ArrayList<ChatMessage> items = chatAdapter.getMessages();

                    // Linear scan by id that removes only the first match and skips null entries.
                    for (int i = 0; i < items.size(); i++) {

                        ChatMessage m = items.get(i);

                        if (m != null) {
                            if (m.getId().equals(id)) {
                                chatAdapter.removeMessage(i);
                                break;
                            }
                        }
                    }

                    try {
                        messageRecycler.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
                    } catch (Exception e1) {

                    }
                    break;
            }
        }
    }

    /**
     * Send callbacks ignore the outcome, so a failed send gives the user no feedback.
     */
    private static void onMessageSent(DocumentReference documentReference) {

    }

    private static void onMessageSendFailed(Exception exception) {

    }

    /**
     * Needs chatRef; marking the chat initialized before updateUserPresence lets its presence
     * write go through, and the list is bound and block state reported before the listeners start.
     */
    private void initChat() {

        if (!isAdded() || requireActivity().isFinishing()) {
            return;
        }

        progressBar.setVisibility(View.GONE);
        initialized = true;
        updateUserPresence();
        setupMessageList();
        notifyListener();

        listenUserDocument();
        listenChatDocument();
        listenMessages();
    }

    private void listenUserDocument() {
        // The user document id is the app's user id; MetadataChanges.INCLUDE delivers the extra
        // snapshot when a pending write is confirmed.
        userListener = chatRef.collection("users").document(app.getUserId_2())
                .addSnapshotListener(MetadataChanges.INCLUDE, (snapshot, e) -> {
                    onUserDocChanged(snapshot, e);
                });
    }

    private void listenChatDocument() {
        chatListener = chatRef.addSnapshotListener(MetadataChanges.INCLUDE, (snapshot, e) -> {
            onChatDocChanged(snapshot, e);
        });
    }

    private void listenMessages() {
        // The one-time get and the live listener use the same date ordering; the listener
        // registration is kept so onDestroy can remove it.
        Query query = chatRef.collection("messages");
        query.orderBy("date").get().addOnSuccessListener(this::onInitialMessages);

        messagesListener = query.orderBy("date")
                .addSnapshotListener((snapshots, e) -> {
                    onMessagesChanged(snapshots, e);
                });
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onBlockedChanged(isBlocked);
        }
    }

    /**
     * Entry point for the host: blocked users send nothing, and before sign-in completes the call
     * starts sign-in and drops the message.
     */
    public void sendMessage(String message) {

        AppLog.log("ChatFragment", message);

        if (isBlocked) {
            return;
        }

        if (chatRef == null) {
            signIn(chatToken);
            return;
        }

        if (!message.equals("")) {

            // Removes each platform line separator, so "a\nb" is sent as "ab"; replaceAll treats
            // the separator as a regex, which "\n" and "\r\n" both match literally.
            String msg = message.replaceAll(System.getProperty("line.separator"), "");

            CollectionReference messages = chatRef.collection("messages");
            Map<String, Object> data = new HashMap<>();
            // A server timestamp makes the date ordering follow arrival at the server rather than
            // device clocks.
            data.put("date", FieldValue.serverTimestamp());
            data.put("txt", msg);
            data.put("uname", userName);
            data.put("uid", app.getUserId_2());

            messages.add(data)
                    .addOnSuccessListener(documentReference -> onMessageSent(documentReference))
                    .addOnFailureListener(e -> onMessageSendFailed(e));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listeners live as long as the retained instance and are removed only here.
        if (messagesListener != null) {
            messagesListener.remove();
        }
        if (userListener != null) {
            userListener.remove();
        }
        if (chatListener != null) {
            chatListener.remove();
        }
    }

    public void setChatListener(ChatListener l) {
        this.listener = l;
    }

    public interface ChatListener {
        /**
         * The second argument is true only when the chat document holds a chatEnabled field.
         */
        void onChatEnabledChanged(boolean isEnabled, boolean chatFoundInLocal);

        void onBlockedChanged(boolean isBlocked);
    }

    /**
     * Records the user's name and a server-side last-seen time under users, merging so that fields
     * such as isBlocked are kept; does nothing before initChat.
     */
    public void updateUserPresence() {
        if (chatRef == null) {
            return;
        }

        if (!initialized) {
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("name", userName);
        data.put("lastSeenTime", FieldValue.serverTimestamp());

        chatRef.collection("users").document(ApplicationLevel.getInstance().getUserId_2()).set(data, SetOptions.merge());
    }
}
