package com.dalvivio.app.quickblox.utils.qb

/**
 * Asked for the next (older) page of chat history when the oldest loaded message comes into view.
 */
interface PaginationHistoryListener {
    fun downloadMore()
}
