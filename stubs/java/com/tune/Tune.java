/* Stand-in for the Tune SDK's Tune: keeps the user's profile and logs each event with android.util.Log,
   sending nothing. */
package com.tune;

import android.util.Log;

public class Tune {
    private static final Tune INSTANCE = new Tune();
    private String userId;
    private String userEmail;
    private String userName;
    private TuneGender gender;

    public static Tune getInstance() { return INSTANCE; }

    public void setUserId(String userId) { this.userId = userId; }

    public void setUserEmail(String userEmail) { this.userEmail = userEmail; }

    public void setUserName(String userName) { this.userName = userName; }

    public void setGender(TuneGender gender) { this.gender = gender; }

    public void measureEvent(String eventName) { measureEvent(new TuneEvent(eventName)); }

    public void measureEvent(TuneEvent event) {
        Log.i("Tune", event + " user=" + userId + " " + userName + " " + userEmail + " " + gender);
    }
}
