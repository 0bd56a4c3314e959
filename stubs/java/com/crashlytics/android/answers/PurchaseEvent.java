/* Stand-in for Crashlytics Answers' PurchaseEvent. */
package com.crashlytics.android.answers;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {
    public PurchaseEvent() { super("Purchase"); }
}
