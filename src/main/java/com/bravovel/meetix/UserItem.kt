package com.bravovel.meetix

/** A user as the backend answers it. */
class UserItem(var userId: Int = 0, var images: ArrayList<ImageItem> = ArrayList())
