/*
 * Keeps one child per adapter item inside a LinearLayout that scrolls horizontally. setAdapter
 * moves the observer from the old adapter to the new one. Each change or invalidation clears the
 * row and asks the adapter again for every view.
 */
package com.dalvivio.app.quickblox.ui.widget

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.widget.BaseAdapter
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/**
 * Shows every view of a BaseAdapter side by side in a horizontal scrolling row, built again each time the
 * adapter reports a change.
 */
class AttachmentPreviewAdapterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        HorizontalScrollView(context, attrs) {
    private val container = LinearLayout(context)
    private var adapter: BaseAdapter? = null
    private val observer = object : DataSetObserver() {
        override fun onChanged() = populate()

        override fun onInvalidated() = populate()
    }

    init {
        addView(container)
    }

    fun setAdapter(adapter: BaseAdapter) {
        // Unregistering first stops the old adapter from rebuilding this row.
        this.adapter?.unregisterDataSetObserver(observer)
        this.adapter = adapter
        adapter.registerDataSetObserver(observer)
        populate()
    }

    private fun populate() {
        container.removeAllViews()
        val adapter = adapter ?: return
        for (i in 0 until adapter.count) {
            // No convertView is passed, so every rebuild creates a new view for each item.
            container.addView(adapter.getView(i, null, container))
        }
    }
}
