/* Stand-in for the QuickBlox SDK's QBChatDialog: a dialog as the server gave it, and sending/reading in it over chat. */
package com.quickblox.chat.model;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.core.server.InMemoryServer;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.SmackException;

public class QBChatDialog {
    private String dialogId;
    private QBDialogType type;
    private List<Integer> occupants = new ArrayList<>();
    private String lastMessage;
    private long lastMessageDateSent;
    private Integer lastMessageUserId;
    private Integer unreadMessageCount = 0;
    private QBChatService chatService;

    public QBChatDialog() {
    }

    public QBChatDialog(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public List<Integer> getOccupants() {
        return occupants;
    }

    public void setOccupantsIds(List<Integer> ids) {
        occupants = new ArrayList<>(ids);
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /** Seconds since the epoch; 0 while nothing was sent. */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public Integer getLastMessageUserId() {
        return lastMessageUserId;
    }

    public void setLastMessageUserId(Integer lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    /** Unread messages of the user who fetched this dialog. */
    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    /**
     * The service is kept only so checkInit can tell that this ran; sending and reading go
     * straight to the in-memory server, not over the chat connection the SDK uses.
     */
    public void initForChat(QBChatService chatService) {
        this.chatService = chatService;
    }

    /** Messages of this dialog sent by others reach the listener while the user now logged in to chat is a recipient. */
    public void addMessageListener(QBChatDialogMessageListener listener) {
        InMemoryServer.addListener(InMemoryServer.getChatUserId(), dialogId, listener);
    }

    public void removeMessageListrener(QBChatDialogMessageListener listener) {
        InMemoryServer.removeListener(dialogId, listener);
    }

    public void sendMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        checkInit();
        InMemoryServer.sendMessage(dialogId, message);
    }

    public void readMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        checkInit();
        InMemoryServer.readMessage(dialogId, message);
    }

    private void checkInit() {
        if (chatService == null) {
            throw new IllegalStateException("Dialog is not initialized for chat: call initForChat first");
        }
    }
}
