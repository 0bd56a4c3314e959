/* Stand-in for the QuickBlox SDK's QBChatService: the chat connection (login, logout, current user, listeners). */
package com.quickblox.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.InMemoryServer;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;
import org.jivesoftware.smack.ConnectionListener;

public class QBChatService {
    private static final QBChatService INSTANCE = new QBChatService();

    public static QBChatService getInstance() {
        return INSTANCE;
    }

    /** Logs in the user with this id (or login) and password; logging in as another user ends the current chat session first. */
    public void login(QBUser user) throws QBResponseException {
        InMemoryServer.chatLogin(user);
    }

    public void login(QBUser user, QBEntityCallback<Void> callback) {
        new Performer<Void>(() -> {
            login(user);
            return null;
        }).performAsync(callback);
    }

    public void logout() {
        InMemoryServer.chatLogout();
    }

    public boolean isLoggedIn() {
        return InMemoryServer.getChatUserId() != null;
    }

    public QBUser getUser() {
        return InMemoryServer.getChatUser();
    }

    public void addConnectionListener(ConnectionListener listener) {
        InMemoryServer.addConnectionListener(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        InMemoryServer.removeConnectionListener(listener);
    }

    /** Null until logged in to chat. */
    public QBIncomingMessagesManager getIncomingMessagesManager() {
        Integer id = InMemoryServer.getChatUserId();
        return id == null ? null : new QBIncomingMessagesManager(id);
    }

    public QBSystemMessagesManager getSystemMessagesManager() {
        Integer id = InMemoryServer.getChatUserId();
        return id == null ? null : new QBSystemMessagesManager(id);
    }
}
