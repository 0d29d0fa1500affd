package resources

import strings.ResourceStrings

/**
 * A dimension resource id read as a whole number of pixels, from the application's resources
 * (ResourceStrings holds the application context once the app has started).
 */
val Int.resourcesDimension: Int
    get() = ResourceStrings.context().resources.getDimensionPixelSize(this)
