/*
 * Shows a full-screen ad with two arrow images that loop their enter and leave animations, and
 * opens a web page in another app when the ad is tapped. Each arrow gets its animation loaded from
 * resources, and a listener restarts it every time it ends, so the arrows keep moving for as long
 * as the view lives. The close button removes only this fragment from the activity's fragment
 * manager. When the view is destroyed, a BoostEvent is posted on the default EventBus so that
 * subscribers can react once the ad is gone.
 */
package com.dalvivio.app.views.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.dalvivio.app.R
import com.dalvivio.app.views.activities.BoostEvent
import org.greenrobot.eventbus.EventBus

class VibesAdsFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated fresh on every call, unlike screens that cache a root view.
        return inflater.inflate(R.layout.fragment_vibes_ads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()!!.findViewById<ImageView>(R.id.leftArrows)?.animation =
                AnimationUtils.loadAnimation(context, R.anim.animation_enter)
        getView()!!.findViewById<ImageView>(R.id.leftArrows)?.animation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
                println("1")
            }

            // Restart the animation each time it ends so the arrows keep moving
            override fun onAnimationEnd(animation: Animation?) {
                println("2")
                // Reset clears the ended state, so start replays the animation from its first
                // frame instead of staying at its end.
                getView()!!.findViewById<ImageView>(R.id.leftArrows)?.animation?.cancel()
                getView()!!.findViewById<ImageView>(R.id.leftArrows)?.animation?.reset()
                getView()!!.findViewById<ImageView>(R.id.leftArrows)?.animation?.start()
            }

            override fun onAnimationStart(animation: Animation?) {
                println("3")
            }
        })


        // The right arrows use the leave animation and the same restart-on-end loop as the left
        // arrows.
        getView()!!.findViewById<ImageView>(R.id.rightArrows)?.animation =
                AnimationUtils.loadAnimation(context, R.anim.animation_leave)
        getView()!!.findViewById<ImageView>(R.id.rightArrows)?.animation?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
                println("1")
            }

            override fun onAnimationEnd(animation: Animation?) {
                println("2")
                getView()!!.findViewById<ImageView>(R.id.rightArrows)?.animation?.cancel()
                getView()!!.findViewById<ImageView>(R.id.rightArrows)?.animation?.reset()
                getView()!!.findViewById<ImageView>(R.id.rightArrows)?.animation?.start()
            }

            override fun onAnimationStart(animation: Animation?) {
                println("3")
            }
        })
        getView()!!.findViewById<ImageView>(R.id.leftArrows)?.animate()?.start()
        getView()!!.findViewById<ImageView>(R.id.rightArrows)?.animate()?.start()

        // The button and the whole-screen area open the same page; startActivity throws
        // ActivityNotFoundException if no app can handle the view intent.
        getView()!!.findViewById<ImageView>(R.id.freeinstall)?.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("http://partner-app.example/pop")
            startActivity(i)
        }

        getView()!!.findViewById<View>(R.id.globalClick)?.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse("http://partner-app.example/pop")
            startActivity(i)
        }

        getView()!!.findViewById<ImageView>(R.id.close)?.setOnClickListener {
            // Removing the fragment destroys its view, which triggers onDestroyView and the
            // BoostEvent below.
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        }
    }

    override fun onDestroyView() {
        // The event is posted before super, on every destruction of this view, whether it came
        // from the close button or from anything else.
        EventBus.getDefault().post( BoostEvent() )
        super.onDestroyView()
    }
}
