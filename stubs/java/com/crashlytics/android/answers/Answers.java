/* Stand-in for Crashlytics Answers: logs each event with android.util.Log and sends nothing. */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() { return INSTANCE; }

    private void log(AnswersEvent<?> event) { Log.i("Answers", event.toString()); }

    public void logCustom(CustomEvent event) { log(event); }

    public void logAddToCart(AddToCartEvent event) { log(event); }

    public void logStartCheckout(StartCheckoutEvent event) { log(event); }

    public void logSignUp(SignUpEvent event) { log(event); }
}
