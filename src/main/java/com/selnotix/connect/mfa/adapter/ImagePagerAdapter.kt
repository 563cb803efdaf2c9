/*
 * Supplies a ViewPager with one page per drawable resource id in images. Each page inflates the
 * smart-pass layout and shows the image at its position. The inflated view is itself the key
 * object the pager tracks, so isViewFromObject compares by equality and destroyItem removes that
 * same view.
 */
package com.selnotix.connect.mfa.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.selnotix.connect.R

class ImagePagerAdapter(private val context: Context, private val images: Array<Int>) : PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.layout_smartpass, null)
        view.findViewById<ImageView>(R.id.ivSmartPassIcon).setImageResource(images[position])
        (container as ViewPager).addView(view, 0)
        return view
    }
    /**
     * Page count equals the number of image ids, so positions passed to instantiateItem run from 0
     * to size minus one.
     */
    override fun getCount(): Int = images.size

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }
}
