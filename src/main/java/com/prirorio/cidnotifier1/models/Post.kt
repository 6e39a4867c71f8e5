/*
 * Holds one post, built from its fields or from a decoded map; copyWith makes altered copies, and
 * identity rests on id alone.
 */
package com.prirorio.cidnotifier1.models

import com.prirorio.base.datatypes.MNMDate
import com.prirorio.cidnotifier1.Constants

class Post(
    val id: String,
    val title: String,
    val body: String,
    val sendingTime: MNMDate,
    val images: List<PostImage>,
    val isRead: Boolean
) {

    /**
     * Each cast throws on a missing key or wrong type, except for sendingTime, whose failure is
     * caught.
     */
    constructor(map: Map<String, Any>) : this(
        id = map["id"] as String,
        title = map["title"] as String,
        body = map["body"] as String,
        // Fractional seconds are dropped before parsing; unparsable values fall back to a new date
        sendingTime = try {
            val s = (map["sendingTime"] as String).split('.')[0] + "Z"
            MNMDate.fromUtcString(s, Constants.DATETIME_PARSER)
        } catch (e: Exception) {
            MNMDate()
        },
        images = (map["images"] as List<Map<String, Any>>).map { PostImage(it) }.toList(),
        isRead = map["isRead"] as Boolean,
    )

    /**
     * A null argument keeps the current value, so no field can be cleared this way.
     */
    fun copyWith(
        id: String? = null,
        title: String? = null,
        body: String? = null,
        sendingTime: MNMDate? = null,
        images: List<PostImage>? = null,
        isRead: Boolean? = null
    ) = Post(
        id ?: this.id,
        title ?: this.title,
        body ?: this.body,
        sendingTime ?: this.sendingTime,
        images ?: this.images,
        isRead ?: this.isRead
    )

    /**
     * Posts with the same id are equal even when content differs, so copyWith(isRead = true) still
     * matches the original in sets.
     */
    override fun equals(other: Any?): Boolean {
        return (other is Post && other.id == id)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
