/* Stand-in for Crashlytics Answers' AddToCartEvent. */
package com.crashlytics.android.answers;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {
    public AddToCartEvent() { super("AddToCart"); }
}
