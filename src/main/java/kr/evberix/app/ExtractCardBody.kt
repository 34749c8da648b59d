/*
 * Turns a base64 card image into a JSON card body. The image is decoded to a bitmap and scanned
 * for a QR code. Only when that code yields a live card token is it resolved through
 * resolveLiveCard; otherwise the original base64 is posted to the server extraction endpoint.
 */
package kr.evberix.app

import android.graphics.BitmapFactory
import android.util.Base64

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import kr.evberix.app.domain.LiveCardLink

import org.json.JSONObject

suspend fun IeumViewModel.extractCardBody(
    imageBase64: String,
    currentSession: RemoteSession,
): JSONObject {
    val bytes = Base64.decode(imageBase64, Base64.DEFAULT)
    // decodeByteArray returns null for bytes that are not a decodable image, and that case skips
    // the QR scan and falls through to the server request.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    var qrLink: String? = null
    if (bitmap != null) {
        // Any decoding failure, including finding no QR code, becomes null through getOrNull
        // rather than aborting extraction.
        qrLink = runCatching {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            MultiFormatReader()
                .decode(
                    BinaryBitmap(HybridBinarizer(source)),
                    mapOf(
                        DecodeHintType.TRY_HARDER to true,
                        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                    ),
                )
                .text
        }.getOrNull()
        bitmap.recycle()
    }
    // A QR code carrying a live card link is resolved directly instead of being sent for extraction.
    return if (qrLink?.let { LiveCardLink.token(it) } != null) {
        resolveLiveCard(qrLink.orEmpty())
    } else {
        RemoteClient(currentSession.url, currentSession.token).request(
            "POST",
            "/v1/cards/extract",
            JSONObject().put("imageBase64", imageBase64),
            readTimeoutMs = 185_000,
        )
    }
}
