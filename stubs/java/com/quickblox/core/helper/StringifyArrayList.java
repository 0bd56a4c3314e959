/* Stand-in for the QuickBlox SDK's StringifyArrayList: a list sent as a comma-separated string (user tags). */
package com.quickblox.core.helper;

import java.util.ArrayList;

public class StringifyArrayList<T> extends ArrayList<T> {
}
