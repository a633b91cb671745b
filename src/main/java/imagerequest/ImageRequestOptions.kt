package imagerequest

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/** The app's Glide request options. */
object ImageRequestOptions {

    /** A user's picture: cropped to a circle, not cached on disk (a new upload keeps its address). */
    @JvmStatic
    fun avatarOptions(): RequestOptions = RequestOptions.circleCropTransform()
        .diskCacheStrategy(DiskCacheStrategy.NONE)
}
