/* Stand-in for EasyRecyclerView's EasyRecyclerView: a RecyclerView inside a SwipeRefreshLayout; the
   spinner runs from a pull (which calls the refresh listener) until the adapter's data changes. */
package com.jude.easyrecyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class EasyRecyclerView extends FrameLayout {
    private final SwipeRefreshLayout swipe;
    private final RecyclerView recycler;
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override public void onChanged() { swipe.setRefreshing(false); }
        @Override public void onItemRangeInserted(int start, int count) { swipe.setRefreshing(false); }
        @Override public void onItemRangeRemoved(int start, int count) { swipe.setRefreshing(false); }
    };

    /**
     * The attributes go only to FrameLayout: none of EasyRecyclerView's own empty, progress or
     * error view settings are read, and no such views exist here.
     */
    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipe = new SwipeRefreshLayout(context);
        recycler = new RecyclerView(context);
        swipe.addView(recycler, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipe, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView.Adapter getAdapter() { return recycler.getAdapter(); }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = recycler.getAdapter();
        if (old != null) old.unregisterAdapterDataObserver(observer);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        recycler.setAdapter(adapter);
    }

    public RecyclerView.LayoutManager getLayoutManager() { return recycler.getLayoutManager(); }

    public void setLayoutManager(RecyclerView.LayoutManager manager) { recycler.setLayoutManager(manager); }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) { swipe.setOnRefreshListener(listener); }
}
