/*
 * Adapter for the list of received likes, with one item_likes row per LikedUserModel. Each row
 * shows the sender's photo, loaded by Picasso with the default avatar as placeholder and on error,
 * and the sender's name. It also shows a date string derived from the like's created timestamp.
 * Child views are looked up once per holder and reused when a row is rebound.
 */
package com.dalvivio.app.views.adapters

import android.content.Context
import android.view.ViewGroup
import com.dalvivio.app.R
import com.dalvivio.app.models.data.LikedUserModel
import com.dalvivio.app.utils.DateUtil
import com.dalvivio.app.views.customs.CustomTextView
import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Calendar

class LikesAdapter(context: Context?) : RecyclerArrayAdapter<LikedUserModel>(context) {

    override fun OnCreateViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder<LikedUserModel> {
        return LikesViewHolder(parent, R.layout.item_likes)
    }

    class LikesViewHolder(parent: ViewGroup?, res: Int) : BaseViewHolder<LikedUserModel>(parent, res) {

        private val photoImageView = itemView.findViewById<CircleImageView>(R.id.photoImageView)
        private val usernameTextView = itemView.findViewById<CustomTextView>(R.id.usernameTextView)
        private val dateTextView = itemView.findViewById<CustomTextView>(R.id.dateTextView)

        override fun setData(data: LikedUserModel?) {
            super.setData(data)
            data?.let {
                Picasso.get()
                        .load(data.sender_photo.takeIf { it.isNotEmpty() })
                        .placeholder(R.drawable.ic_default_avatar)
                        .error(R.drawable.ic_default_avatar)
                        .into(photoImageView)
                usernameTextView.text = data.sender_name
                // created must match yyyy-MM-dd HH:mm:ss for the parse.
                val date = DateUtil.getDateFromString(data.created, "yyyy-MM-dd HH:mm:ss")
                val dateString = DateUtil.getStringFromDate(date, "MM/dd")
                // The date is compared with today's. On a match the row shows the time of day,
                // otherwise month/day. A like created at 14:30:00 on 03/05 shows "02:30 PM" when
                // viewed that day, and "03/05" on any other day.
                if (DateUtil.getStringFromDate(date, "yyyy/MM/dd") == DateUtil.getStringFromDate(Calendar.getInstance().time, "yyyy/MM/dd")) {
                    dateTextView.text = DateUtil.getStringFromDate(date, "hh:mm a")
                } else {
                    dateTextView.text = dateString
                }
            }
        }
    }
}
