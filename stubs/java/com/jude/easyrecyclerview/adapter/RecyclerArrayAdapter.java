/* Stand-in for EasyRecyclerView's RecyclerArrayAdapter: a list of items shown as rows, item clicks, and a
   load-more footer that asks for the next page when shown, until a page adds nothing. */
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnMoreListener {
        void onMoreShow();
        void onMoreClick();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private static final int TYPE_MORE = -1;
    private final List<T> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int moreLayout;
    private OnMoreListener moreListener;
    private OnItemClickListener itemClickListener;
    private boolean hasMore = true;
    private boolean loadingMore;

    /**
     * The context argument is ignored in this stub, while the library's adapter keeps it for its
     * getContext method.
     */
    public RecyclerArrayAdapter(Context context) {
    }

    public abstract BaseViewHolder<T> OnCreateViewHolder(ViewGroup parent, int viewType);

    public void setMore(int layoutRes, OnMoreListener listener) {
        moreLayout = layoutRes;
        moreListener = listener;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) { itemClickListener = listener; }

    public List<T> getAllData() { return new ArrayList<>(items); }

    public void add(T item) { items.add(item); changed(); }

    public void addAll(Collection<? extends T> collection) {
        items.addAll(collection);
        hasMore = !collection.isEmpty();
        changed();
    }

    public void remove(T item) { if (items.remove(item)) changed(); }

    public void clear() { items.clear(); changed(); }

    private void changed() {
        loadingMore = false;
        notifyDataSetChanged();
    }

    private boolean showsMore() { return moreListener != null && hasMore && !items.isEmpty(); }

    @Override
    public int getItemCount() { return items.size() + (showsMore() ? 1 : 0); }

    @Override
    public int getItemViewType(int position) { return position == items.size() ? TYPE_MORE : 0; }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MORE) {
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(moreLayout, parent, false)) {};
            holder.itemView.setOnClickListener(v -> { if (moreListener != null) moreListener.onMoreClick(); });
            return holder;
        }
        final BaseViewHolder<T> holder = OnCreateViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION && position < items.size())
                itemClickListener.onItemClick(position);
        });
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != TYPE_MORE) {
            ((BaseViewHolder<T>) holder).setData(items.get(position));
        } else if (!loadingMore) {
            // Asked after the layout pass, so the listener may change the data right away.
            loadingMore = true;
            handler.post(() -> { if (loadingMore && showsMore()) moreListener.onMoreShow(); });
        }
    }
}
