/* Stand-in for the QuickBlox SDK's QBContent: file upload. */
package com.quickblox.content;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.server.InMemoryServer;
import com.quickblox.core.server.Performer;
import java.io.File;

public final class QBContent {
    private QBContent() {
    }

    /**
     * Tags are ignored here; the SDK stores them with the blob.
     */
    public static Performer<QBFile> uploadFileTask(File file, boolean publicAccess, String tags) {
        return new Performer<>(() -> InMemoryServer.upload(file, publicAccess));
    }
}
