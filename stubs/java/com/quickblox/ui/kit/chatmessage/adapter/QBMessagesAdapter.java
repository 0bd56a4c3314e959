/* Stand-in for the QuickBlox chat UI kit's QBMessagesAdapter: a RecyclerView adapter showing chat messages as
 * incoming (left) or outgoing (right) rows of text, image or video attachments, with avatars. */
package com.quickblox.ui.kit.chatmessage.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvivio.app.R;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.ui.kit.chatmessage.adapter.listeners.QBChatAttachClickListener;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Picks a row's view type by adding 2 for an image or 4 for a video first attachment (else 0) to 1
 * when the sender differs from the chat service's user and 2 otherwise. An outgoing video is
 * therefore 4 + 2 = 6, and a message with no sender id counts as outgoing. onCreateViewHolder
 * builds rows in code, except for the video bubble, which it inflates from qb_item_attach_video;
 * odd types put the avatar before the bubble. Binding loads the avatar from obtainAvatarUrl and
 * shows text with an HH:mm time from seconds. It routes attachment taps to the image or video
 * listener by the holder's current position.
 */
public class QBMessagesAdapter<T extends QBChatMessage> extends RecyclerView.Adapter<QBMessagesAdapter.QBMessageViewHolder> {
    // Odd types are incoming (left), even ones outgoing (right).
    protected static final int TYPE_TEXT_LEFT = 1, TYPE_TEXT_RIGHT = 2, TYPE_IMAGE_LEFT = 3, TYPE_IMAGE_RIGHT = 4,
            TYPE_VIDEO_LEFT = 5, TYPE_VIDEO_RIGHT = 6;

    protected Context context;
    protected List<T> chatMessages;
    protected LayoutInflater inflater;
    private QBChatAttachClickListener imageClickListener;
    private QBChatAttachClickListener videoClickListener;

    public QBMessagesAdapter(Context context, List<T> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
        this.inflater = LayoutInflater.from(context);
    }

    public void setAttachImageClickListener(QBChatAttachClickListener listener) { imageClickListener = listener; }

    public void removeAttachImageClickListener(QBChatAttachClickListener listener) {
        if (imageClickListener == listener) imageClickListener = null;
    }

    public void setAttachVideoClickListener(QBChatAttachClickListener listener) { videoClickListener = listener; }

    public void removeAttachVideoClickListener(QBChatAttachClickListener listener) {
        if (videoClickListener == listener) videoClickListener = null;
    }

    public T getItem(int position) { return chatMessages.get(position); }

    public List<T> getList() { return chatMessages; }

    public void add(T item) {
        chatMessages.add(item);
        notifyItemInserted(chatMessages.size() - 1);
    }

    /** Replaces the messages with the given ones. */
    public void addList(List<T> items) {
        chatMessages.clear();
        chatMessages.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() { return chatMessages.size(); }

    @Override
    public int getItemViewType(int position) {
        T message = getItem(position);
        int kind = 0;
        Collection<QBAttachment> attachments = message.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            String type = attachments.iterator().next().getType();
            if (QBAttachment.IMAGE_TYPE.equals(type)) kind = 2;
            else if (QBAttachment.VIDEO_TYPE.equals(type)) kind = 4;
        }
        return kind + (isIncoming(message) ? TYPE_TEXT_LEFT : TYPE_TEXT_RIGHT);
    }

    protected boolean isIncoming(T chatMessage) {
        QBUser user = QBChatService.getInstance().getUser();
        Integer senderId = chatMessage.getSenderId();
        return senderId != null && (user == null || !senderId.equals(user.getId()));
    }

    public QBAttachment getQBAttach(int position) {
        return getItem(position).getAttachments().iterator().next();
    }

    public String getImageUrl(int position) { return getQBAttach(position).getUrl(); }

    public void displayAvatarImage(String url, ImageView imageView) {
        if (url != null && !url.isEmpty()) Picasso.get().load(url).into(imageView);
    }

    /** The avatar url for a row of the given view type; none by default. */
    public String obtainAvatarUrl(int valueType, T chatMessage) { return null; }

    @Override
    public QBMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        boolean incoming = viewType % 2 == 1;
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setGravity((incoming ? Gravity.START : Gravity.END) | Gravity.BOTTOM);
        row.setPadding(dp(8), dp(4), dp(8), dp(4));
        QBMessageViewHolder holder;
        View bubble;
        if (viewType <= TYPE_TEXT_RIGHT) {
            LinearLayout textBubble = new LinearLayout(context);
            textBubble.setOrientation(LinearLayout.VERTICAL);
            textBubble.setPadding(dp(10), dp(6), dp(10), dp(6));
            textBubble.setBackgroundColor(incoming ? 0xFFE5E5EA : 0xFF3D8AF7);
            TextView message = new TextView(context);
            message.setMaxWidth(dp(240));
            message.setTextColor(incoming ? Color.BLACK : Color.WHITE);
            TextView time = new TextView(context);
            time.setTextSize(11);
            time.setTextColor(Color.GRAY);
            textBubble.addView(message);
            textBubble.addView(time);
            TextMessageHolder textHolder = new TextMessageHolder(row);
            textHolder.messageTextView = message;
            textHolder.timeTextMessageTextView = time;
            holder = textHolder;
            bubble = textBubble;
        } else if (viewType <= TYPE_IMAGE_RIGHT) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setLayoutParams(new LinearLayout.LayoutParams(dp(160), dp(160)));
            ImageAttachHolder imageHolder = new ImageAttachHolder(row);
            imageHolder.attachImageView = image;
            holder = imageHolder;
            bubble = image;
        } else {
            bubble = inflater.inflate(R.layout.qb_item_attach_video, row, false);
            VideoAttachHolder videoHolder = new VideoAttachHolder(row);
            videoHolder.playIcon = bubble.findViewById(R.id.msg_video_play_icon);
            holder = videoHolder;
        }
        ImageView avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(36), dp(36));
        avatarParams.setMargins(dp(4), 0, dp(4), 0);
        row.addView(incoming ? avatar : bubble);
        row.addView(incoming ? bubble : avatar);
        avatar.setLayoutParams(avatarParams);
        holder.avatar = avatar;
        holder.bubbleFrame = bubble;
        return holder;
    }

    @Override
    public void onBindViewHolder(QBMessageViewHolder holder, int position) {
        T message = getItem(position);
        int type = getItemViewType(position);
        displayAvatarImage(obtainAvatarUrl(type, message), holder.avatar);
        switch (type) {
            case TYPE_TEXT_LEFT: onBindViewMsgLeftHolder((TextMessageHolder) holder, message, position); break;
            case TYPE_TEXT_RIGHT: onBindViewMsgRightHolder((TextMessageHolder) holder, message, position); break;
            case TYPE_IMAGE_LEFT:
            case TYPE_IMAGE_RIGHT:
                Picasso.get().load(getImageUrl(position)).into(((ImageAttachHolder) holder).attachImageView);
                setAttachClick(holder, true);
                break;
            case TYPE_VIDEO_LEFT: onBindViewAttachLeftVideoHolder((VideoAttachHolder) holder, message, position); break;
            default: onBindViewAttachRightVideoHolder((VideoAttachHolder) holder, message, position);
        }
    }

    protected void onBindViewMsgLeftHolder(TextMessageHolder holder, T chatMessage, int position) {
        bindText(holder, chatMessage);
    }

    protected void onBindViewMsgRightHolder(TextMessageHolder holder, T chatMessage, int position) {
        bindText(holder, chatMessage);
    }

    protected void onBindViewAttachLeftVideoHolder(VideoAttachHolder holder, T chatMessage, int position) {
        setAttachClick(holder, false);
    }

    protected void onBindViewAttachRightVideoHolder(VideoAttachHolder holder, T chatMessage, int position) {
        setAttachClick(holder, false);
    }

    private void bindText(TextMessageHolder holder, T chatMessage) {
        holder.messageTextView.setText(chatMessage.getBody());
        holder.timeTextMessageTextView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(chatMessage.getDateSent() * 1000)));
    }

    private void setAttachClick(final QBMessageViewHolder holder, final boolean image) {
        holder.bubbleFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QBChatAttachClickListener listener = image ? imageClickListener : videoClickListener;
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onLinkClicked(getQBAttach(position), position);
                }
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static class QBMessageViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public View bubbleFrame;

        public QBMessageViewHolder(View itemView) { super(itemView); }
    }

    public static class TextMessageHolder extends QBMessageViewHolder {
        public TextView messageTextView;
        public TextView timeTextMessageTextView;

        public TextMessageHolder(View itemView) { super(itemView); }
    }

    public static class ImageAttachHolder extends QBMessageViewHolder {
        public ImageView attachImageView;

        public ImageAttachHolder(View itemView) { super(itemView); }
    }

    public static class VideoAttachHolder extends QBMessageViewHolder {
        public ImageView playIcon;

        public VideoAttachHolder(View itemView) { super(itemView); }
    }
}
