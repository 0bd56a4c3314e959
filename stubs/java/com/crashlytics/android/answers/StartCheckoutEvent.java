/* Stand-in for Crashlytics Answers' StartCheckoutEvent. */
package com.crashlytics.android.answers;

public class StartCheckoutEvent extends AnswersEvent<StartCheckoutEvent> {
    public StartCheckoutEvent() { super("StartCheckout"); }
}
