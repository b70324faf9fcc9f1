package app.dorvavio.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.Base64

/** The body of a `capability` envelope: what this member can do (`"none"` for a plain member). */
@Serializable
data class CapabilityAnnounce(val capability: String)

/** The body of a `remove` envelope: the owner takes [pubkey] out. */
@Serializable
data class RemoveBody(val pubkey: String)

/** The body of an `unlink` envelope: a person drops its linked [device]. */
@Serializable
data class UnlinkBody(val device: String)

/** The body of an `admit` envelope: the owner lets [pubkey] in on its join [joinID]. */
@Serializable
data class AdmitBody(val pubkey: String, val joinID: String)

/** The body of an `aiAck`: the Home got request [requestID]. */
@Serializable
data class AIAck(val requestID: String)

/**
 * A push-token advertisement (inside a sealed `pushToken`): provider [p] ("apns"/"fcm"),
 * token [t] (empty clears it), the device epoch [e], and the APNs environment [env].
 */
@Serializable
data class PushTokenBody(val p: String, val t: String, val e: Long? = null, val env: String? = null)

/** A photo (inside a sealed `image`): the JPEG as base64, its size and an optional caption. */
@Serializable
data class ImageBody(
    @SerialName("jpeg") val jpegBase64: String,
    val w: Int,
    val h: Int,
    val caption: String? = null,
) {
    fun jpeg(): ByteArray = Base64.getDecoder().decode(jpegBase64)

    companion object {
        /** Far above the photo encoder's cap; anything bigger is refused. */
        private const val MAX_JPEG = 256 * 1024

        fun make(jpeg: ByteArray, width: Int, height: Int, caption: String): ImageBody =
            ImageBody(Base64.getEncoder().encodeToString(jpeg), width, height, caption.ifEmpty { null })

        /** The image in [json], or null when it is not one, has no size, or is too big. */
        fun parse(json: String): ImageBody? =
            runCatching { dorvavioWireJson.decodeFromString(serializer(), json) }.getOrNull()
                ?.takeIf { it.w > 0 && it.h > 0 && runCatching { it.jpeg().size in 1..MAX_JPEG }.getOrDefault(false) }
    }
}
