/*
 * Shows stored card photos and an editor for dragging card corner points over a photo. CardPhotos
 * reads a suspend byte loader from a composition local, decodes each id's bytes into a bitmap and
 * shows a progress bar, the image, or an error with a retry button. CardCropEditor draws the
 * bitmap centred by fitImage, keeps points as fractions of that fitted rectangle, and turns
 * touches back into fractions before passing new points to onChange. While a corner is held, it
 * also draws an enlarged crop of the source bitmap around that corner.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kr.evberix.app.domain.CardGeometry
import kr.evberix.app.domain.CardPoint
import org.json.JSONObject

/**
 * Holds an optional suspend function that takes a string, a flag and an optional point list and
 * returns a JSONObject. The default null means no provider was set.
 */
val LocalCardProcessor =
    staticCompositionLocalOf<(suspend (String, Boolean, List<CardPoint>?) -> JSONObject)?> { null }

/**
 * Null by default. CardPhotos turns a missing loader into an error message instead of a load.
 */
val LocalCardPhotoLoader = staticCompositionLocalOf<(suspend (String) -> ByteArray)?> { null }

// 보관한 명함 사진을 하나씩 불러와 보여준다.
@Composable
fun CardPhotos(ids: List<String>) {
    // With no ids nothing is drawn, not even the section header.
    if (ids.isEmpty()) return
    val loader = LocalCardPhotoLoader.current
    Section("보관한 명함 사진")
    ids.forEach { id ->
        val state = remember(id) { mutableStateOf<android.graphics.Bitmap?>(null) }
        val err = remember(id) { mutableStateOf("") }
        // Retry counter. Raising it changes the LaunchedEffect key and restarts the load.
        val reload = remember(id) { androidx.compose.runtime.mutableIntStateOf(0) }
        // Runs once for each id and reload value. A new key cancels the load already running.
        androidx.compose.runtime.LaunchedEffect(id, reload.intValue) {
            // Clearing the error brings back the progress bar, unless a bitmap from an earlier
            // load is still held.
            err.value = ""
            try {
                val fn = loader ?: throw IllegalStateException("서버 계정에 연결해 주세요.")
                val bytes = fn(id)
                // decodeByteArray returns null for bytes it cannot decode, and that null becomes
                // an error.
                state.value = android.graphics.BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size,
                ) ?: throw IllegalStateException("명함 사진을 읽지 못했어요.")
            } catch (c: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so that a restarted or abandoned effect is not shown as
                // a load error.
                throw c
            } catch (e: Exception) {
                err.value = e.message ?: "명함 사진을 불러오지 못했어요."
            }
        }
        Panel(Modifier.padding(bottom = 12.dp)) {
            state.value?.let { photo ->
                Image(
                    photo.asImageBitmap(),
                    contentDescription = "저장된 명함 사진",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 140.dp, max = 300.dp),
                    contentScale = ContentScale.FillWidth,
                )
            }
            // The progress bar shows only while no bitmap is loaded and no error is set.
            if (state.value == null && err.value.isBlank()) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (err.value.isNotBlank()) {
                Text(err.value, color = Muted)
                TextButton({ reload.intValue += 1 }) { Text("다시 보기") }
            }
        }
    }
}

@Composable
fun CardCropEditor(
    bitmap: android.graphics.Bitmap,
    points: List<CardPoint>,
    enabled: Boolean = true,
    onChange: (List<CardPoint>) -> Unit,
) {
    // Converted once per bitmap rather than on every frame.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    // The gesture coroutine outlives recompositions. This keeps it reading the latest points
    // without restarting it.
    val currentPoints by rememberUpdatedState(points)
    val color = Accent
    // Index of the corner being dragged, or null. The loupe is drawn only while this is set.
    val activeCorner = remember { mutableStateOf<Int?>(null) }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(270.dp)
            .semantics { contentDescription =
                "명함 네 모서리 조정. 각 점을 따로 끌어 기울기와 원근을 맞추세요." }
            .pointerInput(bitmap, enabled) { if (!enabled) return@pointerInput
                // The corner picked at drag start is reused for every move in the same drag.
                var active = 0
                detectDragGestures(
                    // 누른 곳에서 가장 가까운 모서리를 잡는다.
                    onDragStart = { offset ->
                        val f = fitImage(
                            bitmap,
                            size.width.toFloat(),
                            size.height.toFloat(),
                        )
                        active = currentPoints.indices.minBy { index ->
                            val point = currentPoints[index]
                            (Offset(
                                f.left +
                                    point.x * (f.right - f.left),
                                f.top + point.y * (f.bottom - f.top),
                            ) - offset).getDistance()
                        }.also { activeCorner.value = it }
                    },
                    onDragEnd = { activeCorner.value = null },
                    onDragCancel = { activeCorner.value = null },
                ) { c, _ ->
                    c.consume()
                    // The touch position becomes a fraction of the fitted image. With left 0 and
                    // width 300, a touch at x 150 gives 0.5, and a touch outside the image gives a
                    // value below 0 or above 1.
                    val f = fitImage(bitmap, size.width.toFloat(), size.height.toFloat())
                    onChange(
                        CardGeometry.moved(
                            currentPoints,
                            active,
                            (c.position.x - f.left) / (f.right - f.left),
                            (c.position.y - f.top) / (f.bottom - f.top),
                        ),
                    )
                }
            },
    ) {
        // Recomputed on each draw so the image follows the canvas size.
        val f = fitImage(bitmap, size.width, size.height)
        drawImage(
            image,
            dstOffset = IntOffset(f.left.toInt(), f.top.toInt()),
            dstSize = IntSize(
                (f.right - f.left).toInt(),
                (f.bottom - f.top).toInt(),
            ),
        )
        // Maps a fractional point to canvas pixels inside the fitted rectangle. This is the
        // reverse of the drag conversion.
        fun point(p: CardPoint) = Offset(
            f.left + p.x * (f.right - f.left),
            f.top + p.y * (f.bottom - f.top),
        )
        val mapped = points.map(::point)
        val path = Path().apply {
            // The first point starts the outline, so points must not be empty.
            moveTo(mapped[0].x, mapped[0].y)
            mapped.drop(1).forEach { lineTo(it.x,
            it.y) }; close()
        }
        val overlay = Path().apply {
            // Even-odd fill leaves the area inside the outline clear, so only the image outside
            // the corners is darkened.
            fillType = PathFillType.EvenOdd
            addRect(f)
            addPath(path)
        }
        drawPath(overlay, Color.Black.copy(alpha = .35f))
        drawPath(path, color, style = Stroke(2.dp.toPx()))
        // A white ring behind each accent dot keeps the handles visible on any background.
        mapped.forEach {
            drawCircle(
                Color.White,
                11.dp.toPx(),
                it,
            )
            drawCircle(color, 8.dp.toPx(), it)
        }
        // 끄는 중인 모서리 주변을 반대편 위쪽 구석에 확대해 보여준다.
        val corner = activeCorner.value
        if (corner != null) {
            val point = points[corner]
            val loupe = 80.dp.toPx()
            // The source square is up to 100 bitmap pixels wide. It shrinks for smaller bitmaps so
            // it fits inside them.
            val side = minOf(100, bitmap.width, bitmap.height)
            // Centres the square on the corner and clamps it inside the bitmap. In a 1000-wide
            // bitmap, a point at x 0.02 gives 20 - 50 = -30, which is clamped to 0.
            val sx = (point.x * bitmap.width - side / 2).toInt().coerceIn(
                0,
                bitmap.width - side,
            )
            val sy = (point.y * bitmap.height - side / 2).toInt().coerceIn(
                0,
                bitmap.height - side,
            )
            // The loupe goes on the side away from the corner, so a corner in the left half is
            // shown at the right edge.
            val x = if (point.x < .5f) size.width - loupe else 0f
            drawImage(
                image,
                srcOffset = IntOffset(sx, sy),
                srcSize = IntSize(side, side),
                dstOffset = IntOffset(x.toInt(), 0),
                dstSize = IntSize(loupe.toInt(), loupe.toInt()),
            )
            drawRect(
                color,
                Offset(x, 0f),
                Size(loupe, loupe),
                style = Stroke(2.dp.toPx()),
            )
            // Crosshair position inside the loupe. In the same example, (20 - 0) / 100 puts it a
            // fifth of the way across, off centre because the square was clamped.
            val lx = x +
                ((point.x * bitmap.width - sx) / side) * loupe
            val ly = ((point.y * bitmap.height - sy) / side) * loupe
            drawLine(
                color,
                Offset(lx - 8.dp.toPx(), ly),
                Offset(lx + 8.dp.toPx(), ly),
                1.dp.toPx(),
            )
            drawLine(
                color,
                Offset(lx, ly - 8.dp.toPx()),
                Offset(lx, ly + 8.dp.toPx()),
                1.dp.toPx(),
            )
        }
    }
}

// 사진을 비율을 지켜 영역 가운데에 맞춘 사각형을 돌려준다.
private fun fitImage(bmp: android.graphics.Bitmap, width: Float, height: Float): Rect {
    // The smaller ratio keeps the whole photo visible. A 400x200 bitmap in a 300x270 area gets
    // scale min(0.75, 1.35) = 0.75 and is drawn 300x150 at Rect(0, 60, 300, 210).
    val scale = min(width / bmp.width, height / bmp.height)
    val drawW = bmp.width * scale
    val drawH = bmp.height * scale
    return Rect((width - drawW) / 2, (height - drawH) / 2, (width + drawW) / 2, (height + drawH) / 2)
}
