/*
 * Holds an image id, read from a map's "id" String entry.
 */
package com.prirorio.cidnotifier1.models

class PostImage(
    val id: String
) {

    constructor(map: Map<String, Any>) : this(
        id = map["id"] as String,
    )
}
