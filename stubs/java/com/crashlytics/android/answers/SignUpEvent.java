/* Stand-in for Crashlytics Answers' SignUpEvent. */
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {
    public SignUpEvent() { super("SignUp"); }
}
