/*
 * Loads an image URL, given by the app:imageFromUrl layout attribute, into an ImageView through
 * Glide with a cross-fade.
 */
package com.quanelia.galileo.launcher.adapters

import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

@BindingAdapter("app:imageFromUrl")
fun bindImageFromUrl(view: ImageView, imageUrl: String?) {
    // Null or empty URLs leave the view's current drawable untouched.
    if (!imageUrl.isNullOrEmpty()) {
        Glide.with(view.context)
            .load(imageUrl)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(view)
    }
}
