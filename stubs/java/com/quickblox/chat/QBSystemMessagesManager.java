/* Stand-in for the QuickBlox SDK's QBSystemMessagesManager: listeners for one chat user's system messages. */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.core.server.InMemoryServer;

public class QBSystemMessagesManager {
    private final Integer userId;

    QBSystemMessagesManager(Integer userId) {
        this.userId = userId;
    }

    public void addSystemMessageListener(QBSystemMessageListener listener) {
        InMemoryServer.addListener(userId, null, listener);
    }

    public void removeSystemMessageListener(QBSystemMessageListener listener) {
        InMemoryServer.removeListener(null, listener);
    }
}
