/* Stand-in for the QuickBlox SDK's QBSettings: app-wide SDK settings (here only the push switch). */
package com.quickblox.core;

public class QBSettings {
    private static final QBSettings INSTANCE = new QBSettings();
    private boolean enablePushNotification;

    public static QBSettings getInstance() {
        return INSTANCE;
    }

    public boolean isEnablePushNotification() {
        return enablePushNotification;
    }

    public void setEnablePushNotification(boolean enable) {
        enablePushNotification = enable;
    }
}
