/*
 * Builds image URLs for avatars, user uploads and room banners from fixed bases, choosing by
 * gender, id or category.
 */
package com.fenvimex.khelomitra.data.model

object AvatarAssets {
    private const val BASE_URL = "https://app.example/avatars"
    
    val MALE_AVATARS = listOf(
        "$BASE_URL/m1.jpg",
        "$BASE_URL/m2.jpg",
        "$BASE_URL/m3.jpg",
        "$BASE_URL/m4.jpg"
    )
    
    val FEMALE_AVATARS = listOf(
        "$BASE_URL/f1.jpg",
        "$BASE_URL/f2.jpg",
        "$BASE_URL/f3.jpg",
        "$BASE_URL/f4.jpg"
    )

    /**
     * Gender is compared with Female ignoring case; any other value, including an empty one, gets
     * the male list.
     */
    fun allAvatarsForGender(gender: String): List<String> {
        return if (gender.equals("Female", ignoreCase = true)) {
            FEMALE_AVATARS
        } else {
            MALE_AVATARS
        }
    }

    /**
     * Returns the first entry of the list for that gender.
     */
    fun defaultAvatar(gender: String): String {
        return if (gender.equals("Female", ignoreCase = true)) {
            FEMALE_AVATARS[0]
        } else {
            MALE_AVATARS[0]
        }
    }

    /**
     * A prefix test: bundled avatar URLs pass, while upload URLs from userUploadUrl use a
     * different path and do not.
     */
    fun isAvatarUrl(url: String): Boolean {
        return url.startsWith(BASE_URL)
    }

    fun userUploadUrl(uid: String): String {
        return "https://app.example/uploads/users/$uid.jpg"
    }

    fun roomBannerUrl(roomId: String): String {
        return "https://app.example/uploads/rooms/$roomId.jpg"
    }

    /**
     * The category is lowercased first, so Cricket and CRICKET both match; unknown categories get
     * the general banner.
     */
    fun defaultRoomBanner(category: String): String {
        return when (category.lowercase()) {
            "sports" -> "https://app.example/banners/sports.jpg"
            "bollywood" -> "https://app.example/banners/bollywood.jpg"
            "cricket" -> "https://app.example/banners/cricket.jpg"
            else -> "https://app.example/banners/general.jpg"
        }
    }
}
