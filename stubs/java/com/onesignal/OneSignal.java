/* Stand-in for the OneSignal SDK's OneSignal: gives this device a push id that stays the same for the
   device (derived from its ANDROID_ID); handlers asked before init are answered once init has run. */
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {
    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static Context context;
    private static final List<IdsAvailableHandler> waiting = new ArrayList<>();

    public static synchronized void init(Context context) {
        OneSignal.context = context.getApplicationContext();
        for (IdsAvailableHandler handler : waiting) answer(handler);
        waiting.clear();
    }

    public static synchronized void idsAvailable(IdsAvailableHandler handler) {
        if (context == null) waiting.add(handler);
        else answer(handler);
    }

    private static void answer(IdsAvailableHandler handler) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String userId = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
        new Handler(Looper.getMainLooper()).post(() -> handler.idsAvailable(userId, null));
    }
}
