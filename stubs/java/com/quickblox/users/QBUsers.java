/* Stand-in for the QuickBlox SDK's QBUsers: sign-up and sign-in requests. */
package com.quickblox.users;

import com.quickblox.core.server.InMemoryServer;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

/**
 * Each request reaches InMemoryServer only when its Performer runs.
 */
public final class QBUsers {
    private QBUsers() {
    }

    public static Performer<QBUser> signUp(QBUser user) {
        return new Performer<>(() -> InMemoryServer.signUp(user));
    }

    public static Performer<QBUser> signIn(QBUser user) {
        return new Performer<>(() -> InMemoryServer.signIn(user));
    }
}
