package uz.cstop.panel.data

/** An image ready to upload. */
class ImageUpload(val bytes: ByteArray, val mime: String = "image/jpeg", val name: String = "image.jpg")
