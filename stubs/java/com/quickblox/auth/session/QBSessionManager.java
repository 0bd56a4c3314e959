/* Stand-in for the QuickBlox SDK's QBSessionManager: the token of the session made by QBUsers.signIn. */
package com.quickblox.auth.session;

import com.quickblox.core.server.InMemoryServer;

public class QBSessionManager {
    private static final QBSessionManager INSTANCE = new QBSessionManager();

    public static QBSessionManager getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return InMemoryServer.getToken();
    }
}
