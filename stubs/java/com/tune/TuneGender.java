/* Stand-in for the Tune SDK's TuneGender. */
package com.tune;

public enum TuneGender {
    MALE
}
