/*
 * Tests business-card capture and my card by building card photos whose QR code carries the card's
 * text, feeding them to the camera and gallery script commands, and reading QR codes back from
 * screenshots. One test covers an unreadable file, boundary detection, manual corners and the read
 * fields saved with a person. The other saves my card and checks its QR holds a vCard. After the
 * live link is shared, it checks that the QR switches to that url and that a send intent carries
 * it. Native graphics mode makes Bitmap encoding and screenshots produce real pixels.
 */
package kr.evberix.app

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Business-card photos (the stand-in reads the text of a QR code printed on the card) and my card. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardTest : AppTest() {
    private fun startEmpty() = run("tap 직접 추가하며 시작\ntap 직접 인맥을 추가하며 시작")

    @Test
    fun cardPhotoIsCroppedReadAndKeptWithThePerson() {
        register(); startEmpty()
        // A .jpg file holding only text, not image data, so the photo cannot be decoded and
        // reading stays disabled.
        val unreadable = File.createTempFile("note", ".jpg").apply { writeText("name: 김민수") }
        run("tap 명함 촬영\ntap 갤러리에서 명함 사진 선택\npick $unreadable\nwait")
        assertShown("사진 파일을 읽지 못했어요.", "[OpenAI로 명함 읽기 (disabled)]")
        val photo = cardPhoto("name: 김민수\norganization: 이음상사\nrole: 팀장\nphone: 010-1234-5678")
        run("tap 명함 다시 촬영\ncamera $photo\nwait")
        assertShown("명함 경계 검출 · 기울기·원근·화질 보정 완료")
        run("tap 경계 확인·조정\ntap 선택한 경계로 다시 정리\nwait")
        assertShown("네 모서리 기준 기울기·원근·화질 보정 완료")
        run("tap 원본 사용")
        // Unlike assertShown, this needs a screen line equal to the whole text rather than one
        // containing it.
        assertTrue(app.lastScreen.contains("원본 사용"))
        run("tap OpenAI로 명함 읽기\nwait")
        assertShown("{이름 · 필수: 김민수}", "{소속: 이음상사}", "{전화번호: 010-1234-5678}")
        run("tap 저장\nwait")
        assertShown("이음상사 · 팀장", "저장된 명함 사진")
    }

    @Test
    fun myCardIsScannedAndItsQrCarriesTheVCardThenTheLiveLinkAndIsShared() {
        register(); startEmpty()
        val photo = cardPhoto("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:이서연\r\nORG:서연랩스\r\nTITLE:대표\r\nEND:VCARD")
        run("tap 내 명함\ntap 명함 촬영으로 내 명함 등록\ncamera $photo\nwait\ntap OpenAI로 명함 읽기\nwait")
        assertShown("{이름 · 필수: 이서연}", "{소속: 서연랩스}", "{직책: 대표}")
        run("tap 확인하고 내 명함 저장\nwait")
        // The app's vCard adds an N line built from the full name after FN, so only the start of
        // the code is compared.
        assertTrue(qrOnScreen().startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:이서연\r\nN:이서연;;;;\r\nORG:서연랩스\r\nTITLE:대표"))
        run("tap 1촌 연결 명함·변경 기록\nwait\ntap 연결 명함 공유\nwait\nback\ntap 내 명함\ntap 연락처 정보 공유")
        // Once the link is shared, liveCards holds its url, and the QR on my card encodes that url
        // instead of the vCard.
        val url = app.viewModel.liveCards.value.getString("url")
        assertTrue(url.startsWith("https://card-host.example/card/"))
        assertEquals(url, qrOnScreen())
        // Robolectric records started activities; the share goes out as a chooser that wraps the
        // ACTION_SEND intent in EXTRA_INTENT.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))
    }

    /** A photo of a white card on a dark table with [text] in a QR code on the card, as a PNG file. */
    private fun cardPhoto(text: String): File {
        // A 200 by 200 bit matrix, encoded as UTF-8 so the Korean text survives.
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Pixel i maps to x = i % 480 and y = i / 480. For example, i = 1000 gives x 40 and y 2,
        // which lies above the card's top edge and is painted the dark table color.
        val pixels = IntArray(480 * 320) { i ->
            val x = i % 480; val y = i / 480
            when {
                x !in 40 until 440 || y !in 40 until 280 -> 0xFF33404A.toInt()
                // The white card spans x 40 to 439 and y 40 to 279. The QR sits at x 140 to 339
                // and y 60 to 259, so qr is indexed from its own origin by subtracting that
                // offset.
                x in 140 until 340 && y in 60 until 260 && qr[x - 140, y - 60] -> 0xFF000000.toInt()
                else -> 0xFFFFFFFF.toInt()
            }
        }
        val bitmap = Bitmap.createBitmap(pixels, 480, 320, Bitmap.Config.ARGB_8888)
        // PNG is lossless, so the QR's edges reach the reader intact.
        return File.createTempFile("card", ".png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** The text of the QR code in a screenshot of the window, scrolled to the code. */
    private fun qrOnScreen(): String {
        val file = File.createTempFile("screen", ".png")
        // The code is scrolled into view first so that the screenshot contains it.
        compose.onNodeWithContentDescription("연락처 QR 코드", substring = true).performScrollTo()
        run("shot $file")
        val bitmap = BitmapFactory.decodeFile(file.path)
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // decode throws when no QR is found in the screenshot, which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }
}
