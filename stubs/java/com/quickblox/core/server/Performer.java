/* Stand-in for the QuickBlox SDK's Performer: a request run now (perform) or with its result posted to the main thread (performAsync). */
package com.quickblox.core.server;

import android.os.Bundle;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class Performer<T> {
    public interface Task<T> {
        T run() throws QBResponseException;
    }

    private final Task<T> task;

    public Performer(Task<T> task) {
        this.task = task;
    }

    public T perform() throws QBResponseException {
        return task.run();
    }

    public void performAsync(QBEntityCallback<T> callback) {
        try {
            T result = task.run();
            InMemoryServer.post(() -> callback.onSuccess(result, new Bundle()));
        } catch (QBResponseException e) {
            InMemoryServer.post(() -> callback.onError(e));
        }
    }
}
