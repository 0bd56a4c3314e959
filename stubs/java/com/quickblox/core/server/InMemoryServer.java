/*
 * Stand-in for the QuickBlox cloud behind the SDK: one in-memory server (users, the REST session, the chat
 * session, dialogs, messages, files, listeners) that all SDK stand-in classes call. Callbacks and deliveries are
 * posted to the main looper. Tests call reset(); logging in to chat as another user switches the chat session, and
 * messages reach the listeners that each recipient registered while it was logged in.
 */
package com.quickblox.core.server;

import android.os.Handler;
import android.os.Looper;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;

public final class InMemoryServer {
    public static final String BLOB_URL = "https://api.chat.example/blobs/";
    private static final int DEFAULT_LIMIT = 100;

    private static final Map<Integer, QBUser> users = new LinkedHashMap<>();
    private static final Map<Integer, String> passwords = new HashMap<>();
    private static final Map<String, QBChatDialog> dialogs = new LinkedHashMap<>();
    private static final Map<String, List<QBChatMessage>> messages = new HashMap<>();
    private static final Map<String, Map<Integer, Integer>> unread = new HashMap<>();
    private static final Map<String, Long> lastActivity = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    /** Each entry: {user id, dialog id or null for all dialogs, listener}. */
    private static final List<Object[]> listeners = new CopyOnWriteArrayList<>();
    private static final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private static int nextId;
    private static QBUser sessionUser;
    private static String token;
    private static QBUser chatUser;

    private InMemoryServer() {
    }

    /**
     * Forgets everything: users, sessions, dialogs, messages, files and every registered listener. Ids go on
     * growing, so a new user never gets the chat id of a user the app's server stand-in still holds.
     */
    public static synchronized void reset() {
        users.clear();
        passwords.clear();
        dialogs.clear();
        messages.clear();
        unread.clear();
        lastActivity.clear();
        files.clear();
        listeners.clear();
        connectionListeners.clear();
        sessionUser = null;
        token = null;
        chatUser = null;
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // === Users and sessions

    public static synchronized QBUser signUp(QBUser user) throws QBResponseException {
        if (user.getLogin() == null || user.getLogin().isEmpty() || user.getPassword() == null) {
            throw new QBResponseException("login and password are required");
        }
        if (findByLogin(user.getLogin()) != null) {
            throw new QBResponseException("login has already been taken");
        }
        QBUser stored = copy(user);
        stored.setId(++nextId);
        users.put(stored.getId(), stored);
        passwords.put(stored.getId(), user.getPassword());
        return copy(stored);
    }

    /** Opens the REST session of the user with this login and password. */
    public static synchronized QBUser signIn(QBUser user) throws QBResponseException {
        sessionUser = check(findByLogin(user.getLogin()), user.getPassword());
        token = UUID.randomUUID().toString().replace("-", "");
        return copy(sessionUser);
    }

    public static synchronized String getToken() {
        return token;
    }

    /** Logs in to chat the user with this id (or, without id, this login) and password. */
    public static synchronized void chatLogin(QBUser user) throws QBResponseException {
        QBUser stored = check(user.getId() != null ? users.get(user.getId()) : findByLogin(user.getLogin()),
                user.getPassword());
        if (chatUser != null && chatUser.getId().equals(stored.getId())) {
            return;
        }
        chatLogout();
        chatUser = copy(stored);
        for (ConnectionListener l : connectionListeners) {
            post(() -> {
                // Listeners get null for the connection here, unlike Smack, which passes the
                // XMPPConnection that connected or authenticated.
                l.connected(null);
                l.authenticated(null, false);
            });
        }
    }

    public static synchronized void chatLogout() {
        if (chatUser == null) {
            return;
        }
        chatUser = null;
        for (ConnectionListener l : connectionListeners) {
            post(l::connectionClosed);
        }
    }

    public static synchronized QBUser getChatUser() {
        return chatUser;
    }

    public static synchronized Integer getChatUserId() {
        return chatUser == null ? null : chatUser.getId();
    }

    public static void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public static void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Test switch: the chat connection drops and the SDK's reconnection restores it. */
    public static void reconnect() {
        for (ConnectionListener l : connectionListeners) {
            post(() -> {
                l.connectionClosedOnError(new Exception("connection lost"));
                l.reconnectionSuccessful();
            });
        }
    }

    // === Dialogs (REST, as the signed-in user)

    /** A private dialog of the signed-in user and one other; the existing one when the pair already has it. */
    public static synchronized QBChatDialog createDialog(QBChatDialog dialog) throws QBResponseException {
        int me = session();
        LinkedHashSet<Integer> ids = new LinkedHashSet<>(dialog.getOccupants());
        ids.add(me);
        for (Integer id : ids) {
            if (!users.containsKey(id)) {
                throw new QBResponseException("occupant " + id + " not found");
            }
        }
        // Only two-user private dialogs can be made here, while QuickBlox also creates group and
        // public dialogs.
        if (dialog.getType() != QBDialogType.PRIVATE || ids.size() != 2) {
            throw new QBResponseException("a private dialog needs exactly two occupants");
        }
        for (QBChatDialog d : dialogs.values()) {
            if (new LinkedHashSet<>(d.getOccupants()).equals(ids)) {
                return copy(d, me);
            }
        }
        QBChatDialog stored = new QBChatDialog(String.format("%024x", ++nextId));
        stored.setType(QBDialogType.PRIVATE);
        stored.setOccupantsIds(new ArrayList<>(ids));
        dialogs.put(stored.getDialogId(), stored);
        messages.put(stored.getDialogId(), new ArrayList<>());
        unread.put(stored.getDialogId(), new HashMap<>());
        lastActivity.put(stored.getDialogId(), (long) nextId);
        return copy(stored, me);
    }

    /** The signed-in user's dialogs matching the builder's eq rules, newest last message first, paged. */
    public static synchronized ArrayList<QBChatDialog> getDialogs(QBDialogType type, QBRequestGetBuilder builder)
            throws QBResponseException {
        int me = session();
        List<QBChatDialog> found = new ArrayList<>();
        for (QBChatDialog d : dialogs.values()) {
            // A dialog's only filterable field here is its type, so an eq rule on any other field
            // matches no dialog; the QuickBlox server filters dialogs on many more fields.
            Map<String, Object> fields = new HashMap<>();
            fields.put("type", d.getType());
            if (d.getOccupants().contains(me) && (type == null || type == d.getType()) && builder.matches(fields)) {
                found.add(d);
            }
        }
        found.sort(Comparator.comparingLong(QBChatDialog::getLastMessageDateSent)
                .thenComparingLong(d -> lastActivity.get(d.getDialogId())).reversed());
        ArrayList<QBChatDialog> page = new ArrayList<>();
        for (QBChatDialog d : page(found, builder)) {
            page.add(copy(d, me));
        }
        return page;
    }

    public static synchronized QBChatDialog getDialog(String dialogId) throws QBResponseException {
        int me = session();
        return copy(dialog(dialogId, me), me);
    }

    public static synchronized void deleteDialog(String dialogId) throws QBResponseException {
        dialog(dialogId, session());
        dialogs.remove(dialogId);
        messages.remove(dialogId);
        unread.remove(dialogId);
        lastActivity.remove(dialogId);
    }

    /** History of a dialog of the signed-in user, newest first, paged. */
    public static synchronized ArrayList<QBChatMessage> getMessages(String dialogId, QBRequestGetBuilder builder)
            throws QBResponseException {
        // Unlike the QuickBlox server, history takes no filters here: the builder's eq rules are
        // ignored and only its skip and limit apply.
        dialog(dialogId, session());
        List<QBChatMessage> all = new ArrayList<>(messages.get(dialogId));
        Collections.reverse(all);
        all.sort(Comparator.comparingLong(QBChatMessage::getDateSent).reversed());
        ArrayList<QBChatMessage> page = new ArrayList<>();
        for (QBChatMessage m : page(all, builder)) {
            page.add(copy(m));
        }
        return page;
    }

    // === Chat (as the user logged in to chat)

    public static void addListener(Integer userId, String dialogId, Object listener) {
        removeListener(dialogId, listener); // held once, as the SDK holds its listeners in sets
        listeners.add(new Object[]{userId, dialogId, listener});
    }

    public static void removeListener(String dialogId, Object listener) {
        for (Object[] entry : listeners) {
            if (entry[2] == listener && (dialogId == null ? entry[1] == null : dialogId.equals(entry[1]))) {
                listeners.remove(entry);
            }
        }
    }

    /**
     * Sends as the chat user: gives the message its id, dialog, sender and date (seconds) when missing; when it is
     * to be saved to history, stores it and updates the dialog (last message, date, sender, others' unread counts).
     * Every other occupant's listeners for this dialog and for all dialogs get a copy.
     */
    public static synchronized void sendMessage(String dialogId, QBChatMessage message)
            throws SmackException.NotConnectedException {
        int me = chat();
        QBChatDialog d = dialogs.get(dialogId);
        if (d == null || !d.getOccupants().contains(me)) {
            throw new IllegalStateException("no dialog " + dialogId + " of user " + me);
        }
        if (message.getId() == null) {
            message.setId(UUID.randomUUID().toString().replace("-", ""));
        }
        message.setDialogId(dialogId);
        message.setSenderId(me);
        if (message.getDateSent() == 0) {
            message.setDateSent(System.currentTimeMillis() / 1000);
        }
        if (message.isSaveToHistory()) {
            messages.get(dialogId).add(copy(message));
            d.setLastMessage(message.getBody());
            d.setLastMessageDateSent(message.getDateSent());
            d.setLastMessageUserId(me);
            lastActivity.put(dialogId, (long) ++nextId);
            Map<Integer, Integer> counts = unread.get(dialogId);
            for (Integer id : d.getOccupants()) {
                if (id != me) {
                    counts.put(id, counts.getOrDefault(id, 0) + 1);
                }
            }
        }
        for (Integer id : d.getOccupants()) {
            if (id == me) {
                continue;
            }
            QBChatMessage delivered = copy(message);
            for (Object[] entry : listeners) {
                if (id.equals(entry[0]) && (entry[1] == null || dialogId.equals(entry[1]))
                        && entry[2] instanceof QBChatDialogMessageListener) {
                    QBChatDialogMessageListener l = (QBChatDialogMessageListener) entry[2];
                    post(() -> l.processMessage(dialogId, delivered, me));
                }
            }
        }
    }

    /** Marks the message read by the chat user (not its sender): adds the reader to readIds, lowers its unread count. */
    public static synchronized void readMessage(String dialogId, QBChatMessage message)
            throws SmackException.NotConnectedException {
        int me = chat();
        if (!message.getReadIds().contains(me)) {
            message.getReadIds().add(me);
        }
        for (QBChatMessage stored : messages.getOrDefault(dialogId, Collections.emptyList())) {
            if (stored.equals(message) && !stored.getReadIds().contains(me)
                    && !Integer.valueOf(me).equals(stored.getSenderId())) {
                stored.getReadIds().add(me);
                unread.get(dialogId).computeIfPresent(me, (k, n) -> Math.max(0, n - 1));
            }
        }
    }

    // === Files

    public static synchronized QBFile upload(File file, boolean publicAccess) throws QBResponseException {
        session();
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new QBResponseException("cannot read " + file + ": " + e.getMessage());
        }
        String uid = UUID.randomUUID().toString().replace("-", "");
        files.put(uid, bytes);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new QBFile(++nextId, uid, file.getName(), type != null ? type : "application/octet-stream",
                publicAccess ? BLOB_URL + uid : null);
    }

    /** The bytes of an uploaded file, or null. */
    public static synchronized byte[] getFileBytes(String uid) {
        return files.get(uid);
    }

    // === Helpers

    private static QBUser findByLogin(String login) {
        for (QBUser u : users.values()) {
            if (u.getLogin().equals(login)) {
                return u;
            }
        }
        return null;
    }

    private static QBUser check(QBUser stored, String password) throws QBResponseException {
        if (stored == null || !passwords.get(stored.getId()).equals(password)) {
            throw new QBResponseException("Unauthorized");
        }
        return stored;
    }

    private static int session() throws QBResponseException {
        if (sessionUser == null) {
            throw new QBResponseException("Token is required");
        }
        return sessionUser.getId();
    }

    private static int chat() throws SmackException.NotConnectedException {
        if (chatUser == null) {
            throw new SmackException.NotConnectedException("not logged in to chat");
        }
        return chatUser.getId();
    }

    private static QBChatDialog dialog(String dialogId, int user) throws QBResponseException {
        QBChatDialog d = dialogs.get(dialogId);
        if (d == null || !d.getOccupants().contains(user)) {
            throw new QBResponseException("Dialog " + dialogId + " not found");
        }
        return d;
    }

    private static <T> List<T> page(List<T> list, QBRequestGetBuilder builder) {
        int from = Math.min(builder.getSkip(), list.size());
        int limit = builder.getLimit() > 0 ? builder.getLimit() : DEFAULT_LIMIT;
        return list.subList(from, Math.min(list.size(), from + limit));
    }

    private static QBUser copy(QBUser u) {
        QBUser c = new QBUser();
        c.setId(u.getId());
        c.setLogin(u.getLogin());
        c.setEmail(u.getEmail());
        c.setFullName(u.getFullName());
        c.setTags(u.getTags());
        return c;
    }

    private static QBChatDialog copy(QBChatDialog d, int viewer) {
        QBChatDialog c = new QBChatDialog(d.getDialogId());
        c.setType(d.getType());
        c.setOccupantsIds(d.getOccupants());
        c.setLastMessage(d.getLastMessage());
        c.setLastMessageDateSent(d.getLastMessageDateSent());
        c.setLastMessageUserId(d.getLastMessageUserId());
        c.setUnreadMessageCount(unread.get(d.getDialogId()).getOrDefault(viewer, 0));
        return c;
    }

    private static QBChatMessage copy(QBChatMessage m) {
        QBChatMessage c = new QBChatMessage();
        c.setId(m.getId());
        c.setDialogId(m.getDialogId());
        c.setBody(m.getBody());
        c.setSenderId(m.getSenderId());
        c.setDateSent(m.getDateSent());
        c.setSaveToHistory(m.isSaveToHistory());
        c.setMarkable(m.isMarkable());
        c.getReadIds().addAll(m.getReadIds());
        c.getProperties().putAll(m.getProperties());
        for (QBAttachment a : m.getAttachments()) {
            QBAttachment ca = new QBAttachment(a.getType());
            ca.setId(a.getId());
            ca.setUrl(a.getUrl());
            ca.setName(a.getName());
            ca.setContentType(a.getContentType());
            c.addAttachment(ca);
        }
        return c;
    }
}
