package imageloading

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/** The app's image transitions for Glide. */
object ImageTransitions {

    /** A short cross-fade from the placeholder to the loaded image. */
    @JvmStatic
    fun defaultTransition(): DrawableTransitionOptions = DrawableTransitionOptions.withCrossFade()
}
