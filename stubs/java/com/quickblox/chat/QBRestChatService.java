/* Stand-in for the QuickBlox SDK's QBRestChatService: dialog and history requests of the signed-in user. */
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.InMemoryServer;
import com.quickblox.core.server.Performer;
import java.util.ArrayList;

public final class QBRestChatService {
    private QBRestChatService() {
    }

    /** type null: every type. */
    public static Performer<ArrayList<QBChatDialog>> getChatDialogs(QBDialogType type, QBRequestGetBuilder builder) {
        return new Performer<>(() -> InMemoryServer.getDialogs(type, builder));
    }

    public static Performer<QBChatDialog> getChatDialogById(String dialogId) {
        return new Performer<>(() -> InMemoryServer.getDialog(dialogId));
    }

    public static Performer<QBChatDialog> createChatDialog(QBChatDialog dialog) {
        return new Performer<>(() -> InMemoryServer.createDialog(dialog));
    }

    /**
     * forceDelete is ignored here: the dialog and its history go for both occupants, whereas
     * QuickBlox without forceDelete removes the dialog only for the caller.
     */
    public static Performer<Void> deleteDialog(String dialogId, boolean forceDelete) {
        return new Performer<>(() -> {
            InMemoryServer.deleteDialog(dialogId);
            return null;
        });
    }

    /** Newest first. */
    public static Performer<ArrayList<QBChatMessage>> getDialogMessages(QBChatDialog dialog, QBRequestGetBuilder builder) {
        return new Performer<>(() -> InMemoryServer.getMessages(dialog.getDialogId(), builder));
    }
}
