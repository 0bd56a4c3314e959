/*
 * Adapter for the list of chat conversations, with one item_messages row per ChatUserModel. Each
 * row shows the avatar loaded by Picasso, using the default avatar as placeholder and on error. It
 * also shows the name, the time since the last message relative to now, and the last message text.
 * Each holder finds its child views once when it is built and reuses them whenever the row is
 * rebound.
 */
package com.dalvivio.app.views.adapters

import android.content.Context
import android.view.ViewGroup
import com.dalvivio.app.R
import com.dalvivio.app.models.data.ChatUserModel
import com.dalvivio.app.views.customs.CustomTextView
import com.github.marlonlom.utilities.timeago.TimeAgo
import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class ChatUsersAdapter(context: Context?) : RecyclerArrayAdapter<ChatUserModel>(context) {

    override fun OnCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder<ChatUserModel> {
        // Every view type gets the same holder and layout.
        return LikesViewHolder(parent, R.layout.item_messages)
    }

    class LikesViewHolder(parent: ViewGroup?, res: Int) : BaseViewHolder<ChatUserModel>(parent, res) {

        private val photoImageView = itemView.findViewById<CircleImageView>(R.id.photoImageView)
        private val usernameTextView = itemView.findViewById<CustomTextView>(R.id.usernameTextView)
        private val dateTextView = itemView.findViewById<CustomTextView>(R.id.dateTextView)
        private val lastMessageTextView = itemView.findViewById<CustomTextView>(R.id.lastMessageTextView)

        override fun setData(data: ChatUserModel?) {
            super.setData(data)
            data?.let {
                Picasso.get()
                        .load(it.photo.takeIf { it.isNotEmpty() })
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .into(photoImageView)
                usernameTextView.text = it.name
                // The stored time is multiplied by 1000, so it is read as seconds and passed to
                // TimeAgo as milliseconds: 1,600,000,000 becomes 1,600,000,000,000. dialog and
                // lastMessageDateSent must be non-null or the !! throws.
                dateTextView.text = TimeAgo.using(it.dialog?.lastMessageDateSent!! * 1000)

                // A null last message is shown as "Media message". An empty string is shown as it
                // is.
                if (it.dialog?.lastMessage == null) {
                    lastMessageTextView.text = "Media message"
                } else {
                    lastMessageTextView.text = it.dialog?.lastMessage
                }
            }
        }
    }
}
