/* Stand-in for the QuickBlox SDK's QBDialogType (only the one-to-one kind the app uses). */
package com.quickblox.chat.model;

public enum QBDialogType {
    PRIVATE(3);

    private final int code;

    QBDialogType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
