package com.bravovel.meetix

/** An image stored by the backend. */
class ImageItem(var id: Int = 0, var url: String = "")
