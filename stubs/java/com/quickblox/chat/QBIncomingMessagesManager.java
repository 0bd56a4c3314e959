/* Stand-in for the QuickBlox SDK's QBIncomingMessagesManager: listeners for messages of all dialogs of one chat user. */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.core.server.InMemoryServer;

public class QBIncomingMessagesManager {
    private final Integer userId;

    QBIncomingMessagesManager(Integer userId) {
        this.userId = userId;
    }

    public void addDialogMessageListener(QBChatDialogMessageListener listener) {
        InMemoryServer.addListener(userId, null, listener);
    }

    public void removeDialogMessageListrener(QBChatDialogMessageListener listener) {
        InMemoryServer.removeListener(null, listener);
    }
}
