/* Stand-in for the QuickBlox chat UI kit's QBChatAttachClickListener: told when an attachment row is tapped. */
package com.quickblox.ui.kit.chatmessage.adapter.listeners;

import com.quickblox.chat.model.QBAttachment;

public interface QBChatAttachClickListener {
    void onLinkClicked(QBAttachment attachment, int positionInAdapter);
}
