/* Stand-in for the QuickBlox SDK's CollectionsUtil. */
package com.quickblox.core.helper;

import java.util.Collection;

public final class CollectionsUtil {
    private CollectionsUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
