/*
 * Turns a business-card photo into JPEG bytes and runs a dialog that captures or picks the photo,
 * sends it to a processor for edge detection and correction, lets the user adjust four corners,
 * and finally asks an extractor for a JSONObject that goes to onExtracted. The URI, camera-pending
 * flag and temp file path are kept with rememberSaveable, so they survive activity recreation,
 * while the image bytes and preview use plain remember and are lost. The LaunchedEffect reloads
 * the image when that happens. The busy flag disables every action while a request is running.
 */
package kr.evberix.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kr.evberix.app.domain.CardGeometry
import kr.evberix.app.domain.CardPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.rememberCoroutineScope
import org.json.JSONObject

/**
 * Defaults to null, so a screen without a provider hands requestExtraction a null extractor. A
 * static local recomposes the whole subtree whenever the provided value changes.
 */
val LocalCardExtractor = staticCompositionLocalOf<(suspend (String) -> JSONObject)?> { null }

/**
 * Opens the URI three times: once for bounds, once for pixels and once for EXIF. Returns upright
 * JPEG bytes at quality 90, and throws with a user-facing message when the photo can't be read or
 * is too large.
 */
fun prepareCardImage(context: Context, uri: Uri): ByteArray {
    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels. A stream that
    // can't be decoded leaves a non-positive size, which the require below rejects.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "사진 파일을 읽지 못했어요." }
    // Double the sample size until both sides fit within 2200px
    val options = BitmapFactory.Options().apply { inSampleSize = 1 }
    // Integer division against a 2200px limit. A 4032x3024 photo stops at sample 2 (2016x1512). A
    // 5000px side needs sample 4 (1250), because at sample 2 it is 2500.
    while (bounds.outWidth / options.inSampleSize > 2200 || bounds.outHeight / options.inSampleSize > 2200) {
        options.inSampleSize *= 2
    }
    val decoded = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
    val bitmap = checkNotNull(decoded) { "사진을 읽지 못했어요." }
    // A failed or missing EXIF read falls back to 1, which leaves the matrix as identity.
    val orientation = runCatching {
        context.contentResolver.openInputStream(uri).use { stream ->
            ExifInterface(requireNotNull(stream)).getAttributeInt("Orientation", 1)
        }
    }.getOrDefault(1)
    // Map the EXIF orientation to the matching rotation/mirroring
    val matrix = Matrix().apply {
        // Standard EXIF orientations: 2 and 4 mirror, 3 turns 180°, 6 and 8 turn ±90°, and 5 and 7
        // combine a turn with a horizontal flip. Value 1 and unknown values leave the matrix
        // unchanged.
        when (orientation) {
            2 -> setScale(-1f, 1f)
            3 -> setRotate(180f)
            4 -> setScale(1f, -1f)
            5 -> { setRotate(90f); postScale(-1f, 1f) }
            6 -> setRotate(90f)
            7 -> { setRotate(-90f); postScale(-1f, 1f) }
            8 -> setRotate(-90f)
        }
    }
    // With an identity matrix this can return the decoded bitmap itself, which is why the finally
    // block compares references before recycling. The filter flag smooths rotated pixels.
    val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    try {
        return ByteArrayOutputStream().use { stream ->
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            // Output above 6,000,000 bytes throws IllegalArgumentException, and the finally block
            // still frees both bitmaps.
            stream.toByteArray().also { require(it.size <= 6000000) { "사진 용량이 커요. 명함만 가까이 촬영해 주세요." } }
        }
    } finally {
        // Recycling the same instance twice is avoided when no rotation produced a new bitmap.
        if (rotated !== bitmap) rotated.recycle()
        bitmap.recycle()
    }
}

/**
 * Shows the card capture dialog; onExtracted receives the extractor's JSON and forOwnCard switches
 * the texts and opens the camera once on first show.
 */
@Composable
fun BusinessCardCaptureDialog(
    dismiss: () -> Unit,
    forOwnCard: Boolean = false,
    onExtracted: (JSONObject) -> Unit
) {
    val context = LocalContext.current
    val extractor = LocalCardExtractor.current
    val scope = rememberCoroutineScope()
    val processor = LocalCardProcessor.current
    // These three survive recreation as strings, so a pending capture can be resumed or reloaded.
    val imageUri = rememberSaveable { mutableStateOf("") }
    val cameraInFlight = rememberSaveable { mutableStateOf(false) }
    val cameraPath = rememberSaveable { mutableStateOf("") }
    // These are lost on recreation, so bytes becomes null again and the LaunchedEffect reloads
    // from imageUri.
    val preview = remember { mutableStateOf<android.graphics.Bitmap?>(null) }
    val bytes = remember { mutableStateOf<ByteArray?>(null) }
    val original = remember { mutableStateOf<ByteArray?>(null) }
    val editingCrop = remember { mutableStateOf(false) }
    val cropPoints = remember { mutableStateOf(CardGeometry.defaultCorners) }
    val processingNote = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Clears every piece of image state first, so a failed load never shows the previous card's
    // preview or corners.
    fun load(uri: Uri) {
        imageUri.value = uri.toString(); error.value = ""; bytes.value = null; preview.value = null; original.value = null; processingNote.value = ""; editingCrop.value = false; cropPoints.value = CardGeometry.defaultCorners
        // busy is set before the IO read and cleared in finally, whatever the outcome.
        scope.launch { busy.value = true; try {
            val source = withContext(Dispatchers.IO) { loadCardImageData(context, uri) }
            original.value = source
            // Without a processor this throws into the catch below, which shows the unprocessed
            // original with this message.
            val send = processor ?: throw IllegalStateException("자동 보정에는 서버 계정 연결이 필요해요.")
            // Null corners ask the server to find the card's edges itself.
            val result = send(Base64.encodeToString(source, Base64.NO_WRAP), true, null)
            // A missing imageBase64 key throws JSONException, which falls back to the original
            // photo.
            val processed = Base64.decode(result.getString("imageBase64"), Base64.DEFAULT)
            bytes.value = processed; preview.value = BitmapFactory.decodeByteArray(processed, 0, processed.size)
            processingNote.value = if (result.optBoolean("cropApplied")) "명함 경계 검출 · 기울기·원근·화질 보정 완료" else "원본 유지 · 네 모서리를 확인해 주세요"
            // Corners are used only if exactly four pairs parse and CardGeometry.valid accepts
            // them. Otherwise the default corners set at the start stay in place.
            result.optJSONArray("corners")?.takeIf { it.length() == 4 }?.let { array ->
                runCatching { (0..3).map { i -> val point = array.getJSONArray(i); CardPoint(point.getDouble(0).toFloat(), point.getDouble(1).toFloat()) } }
                    .getOrNull()?.takeIf { CardGeometry.valid(it) }?.let { cropPoints.value = it }
            }
            // If needsReview is absent it is the inverse of cropApplied. For example, cropApplied
            // false opens the corner editor straight away.
            editingCrop.value = result.optBoolean("needsReview", !result.optBoolean("cropApplied"))
            // Server warnings are shown one per line in the error text even when processing
            // succeeded.
            result.optJSONArray("warnings")?.let { warnings -> error.value = (0 until warnings.length()).joinToString("\n") { warnings.getString(it) } }
        } catch (e: CancellationException) {
            // Rethrown so that leaving the composition cancels quietly instead of showing an
            // error.
            throw e
        } catch (e: Exception) {
            // original may still be null if reading the file failed, in which case no preview is
            // shown.
            bytes.value = original.value; preview.value = original.value?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            error.value = e.message ?: "사진을 읽지 못했어요."
        } finally { busy.value = false } }
    }
    // The URI was stored before launch, so on success the captured file is loaded from it. Any
    // other result shows the cancel message.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        cameraInFlight.value = false
        if (success && imageUri.value.isNotBlank()) load(Uri.parse(imageUri.value))
        else error.value = "촬영을 취소했어요. 다시 촬영하거나 사진을 선택할 수 있어요."
    }
    // A cancelled pick returns null and leaves the current state and message untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) load(uri) }
    // Saved across recreation so the automatic camera launch for the own-card flow happens once
    // per dialog.
    val cameraStarted = rememberSaveable { mutableStateOf(false) }

    // Runs on first composition, including after recreation. The first branch auto-opens the
    // camera. The second reloads a saved image whose bytes were lost, but not while a capture is
    // still pending.
    LaunchedEffect(Unit) {
        if (forOwnCard && !cameraStarted.value && imageUri.value.isBlank()) {
            cameraStarted.value = true
            try {
                // Removes the previous temp capture before creating a new one, so only one file
                // per dialog remains.
                if (cameraPath.value.isNotBlank()) File(cameraPath.value).delete()
                val dir = File(context.cacheDir, "business-cards").apply { mkdirs() }
                val file = File(dir, "${UUID.randomUUID()}.jpg").apply { createNewFile() }
                cameraPath.value = file.absolutePath
                // The authority must match a FileProvider declared in the manifest. If it doesn't,
                // this throws and the generic catch shows the camera error.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                // imageUri is set before launching so the result callback can read it.
                // cameraInFlight stops the reload branch from opening a file the camera hasn't
                // finished writing.
                imageUri.value = uri.toString(); cameraInFlight.value = true; camera.launch(uri)
            } catch (e: ActivityNotFoundException) { cameraInFlight.value = false; error.value = "카메라 앱이 없어요. 명함 사진을 선택해 주세요." }
            catch (e: Exception) { cameraInFlight.value = false; error.value = "카메라를 열지 못했어요. 사진을 선택하거나 다시 시도해 주세요." }
        } else if (!cameraInFlight.value && imageUri.value.isNotBlank() && bytes.value == null) {
            // load catches only failures inside its coroutine, so a bad saved URI string is
            // swallowed here.
            runCatching { load(Uri.parse(imageUri.value)) }
        }
    }
    // Drop the temporary capture file unless the camera is still writing to it or the activity is
    // only being recreated.
    CameraFileCleanup(context, cameraInFlight, cameraPath)

    // Dismissing is ignored while busy. Reading requires processed bytes and a closed corner
    // editor, so unapplied corner edits are never sent.
    AlertDialog(
        onDismissRequest = { if (!busy.value) dismiss() },
        confirmButton = { TextButton(onClick = {
            val value = bytes.value ?: return@TextButton
            scope.launch { requestExtraction(extractor, value, onExtracted, busy, error) }
        }, enabled = bytes.value != null && !busy.value && !editingCrop.value) { Text(if (busy.value) "명함 확인 중…" else "OpenAI로 명함 읽기") } },
        dismissButton = { TextButton(onClick = dismiss, enabled = !busy.value) { Text("취소") } },
        title = { Text(if (forOwnCard) "촬영해서 내 명함 등록" else "명함 촬영으로 인맥 추가") },
        text = { Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "명함 한 장을 밝고 선명하게 촬영하세요. 사진을 OpenAI로 읽어 입력창에 채운 뒤, 확인하고 저장합니다.",
                color = Muted,
                style = MaterialTheme.typography.bodySmall
            )
            // With no preview yet, only the capture and gallery buttons are shown.
            val value = preview.value
            if (value != null) {
                if (editingCrop.value) {
                    val source = original.value
                    // Keyed on the original bytes, so the editor's bitmap is decoded again only
                    // when a new photo loads.
                    val bitmap = remember(source) { source?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                    if (bitmap != null) CardCropEditor(
                        bitmap,
                        cropPoints.value,
                        !busy.value
                    ) { cropPoints.value = it }
                } else {
                    Image(value.asImageBitmap(), contentDescription = "보정된 명함 사진", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().height(150.dp))
                }
                if (processingNote.value.isNotBlank()) Text(processingNote.value, color = AccentInk, style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Closing the editor keeps the moved corners. Only "전체 선택" resets them.
                    TextButton(onClick = { editingCrop.value = !editingCrop.value }, enabled = !busy.value) { Text(if (editingCrop.value) "조정 취소" else "경계 확인·조정") }
                    // Swaps back to the unprocessed photo and closes the editor, so the read
                    // button becomes enabled again.
                    TextButton(onClick = { original.value?.let { bytes.value = it; preview.value = BitmapFactory.decodeByteArray(it, 0, it.size); processingNote.value = "원본 사용"; editingCrop.value = false; error.value = "" } }, enabled = !busy.value) { Text("원본 사용") }
                    if (editingCrop.value) TextButton(onClick = { cropPoints.value = CardGeometry.defaultCorners }, enabled = !busy.value) { Text("전체 선택") }
                    else TextButton(onClick = {
                        val data = bytes.value ?: return@TextButton
                        scope.launch { rotatePhoto(busy, data, bytes, preview, processingNote, error) }
                    }, enabled = !busy.value) { Text("자동 보정") }
                }
                if (editingCrop.value) {
                    Text("원본 위의 파란 점 4개를 명함 모서리에 각각 맞춰 주세요. 확대창으로 경계를 확인할 수 있어요.", color = Muted, style = MaterialTheme.typography.bodySmall)
                    // Reprocesses from the original bytes with the chosen corners rather than from
                    // the already corrected image.
                    OutlinedButton(onClick = {
                        val data = original.value ?: return@OutlinedButton
                        scope.launch { processBusinessCard(processor, data, busy, error, cropPoints, bytes, preview, processingNote, editingCrop) }
                    }, enabled = !busy.value) { Text("선택한 경계로 다시 정리") }
                }
            }
            // Same temp-file steps as the automatic launch, triggered by hand.
            OutlinedButton(onClick = {
                try {
                    if (cameraPath.value.isNotBlank()) File(cameraPath.value).delete()
                    val dir = File(context.cacheDir, "business-cards").apply { mkdirs() }
                    val file = File(dir, "${UUID.randomUUID()}.jpg").apply { createNewFile() }
                    cameraPath.value = file.absolutePath
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    imageUri.value = uri.toString(); cameraInFlight.value = true; camera.launch(uri)
                } catch (e: ActivityNotFoundException) { cameraInFlight.value = false; error.value = "카메라 앱이 없어요. 명함 사진을 선택해 주세요." }
                catch (e: Exception) { cameraInFlight.value = false; error.value = "카메라를 열지 못했어요. 사진을 선택하거나 다시 시도해 주세요." }
            }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("명함 다시 촬영") }
            TextButton(onClick = { picker.launch("image/*") }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("갤러리에서 명함 사진 선택") }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Shows load failures and server warnings alike.
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Text(
                if (forOwnCard)
                    "이름·소속·직책·연락처를 내 명함 입력창에 채웁니다. 읽기 어려운 항목을 확인한 뒤 내 명함으로 저장해 주세요."
                else
                    "이름·소속·직책·연락처를 추출합니다. 읽기 어려운 글자와 중복 인물은 직접 확인해 주세요. 보정된 사진은 인맥을 저장할 때 함께 보관하며 인물 상세에서 다시 볼 수 있어요.",
                color = Muted,
                style = MaterialTheme.typography.bodySmall
            )
        } }
    )
}
