/*
 * Records one mono AAC clip at a time into the .m4a file that VoiceCaptureStore names, and marks
 * it as the store's pending capture. start refuses while a recording is running or an earlier
 * capture is still pending. stop finishes the file, stores its duration and returns it. release
 * stops a running recording and ignores any failure.
 */
package kr.evberix.app.data

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import kr.evberix.app.domain.newId

class VoiceCapture(
    private val context: Context,
    private val store: VoiceCaptureStore,
) {
    private var recorder: MediaRecorder? = null
    private var started: Long = 0
    var id: String = ""
        private set
    /**
     * Uses the monotonic clock from the moment recording started and gives 0 when idle.
     */
    val elapsed: Long get() = if (recorder == null) 0 else SystemClock.elapsedRealtime() - started
    val isRecording: Boolean get() = recorder != null
    fun start(onLimit: () -> Unit) {
        check(recorder == null && store.pending() == null) { "이전 녹음을 먼저 처리하거나 삭제해 주세요." }
        val identifier = newId(); id = identifier
        val next = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC); next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioChannels(1); next.setAudioSamplingRate(44_100); next.setAudioEncodingBitRate(64_000); next.setOutputFile(store.file(identifier).absolutePath)
            // The limits are 30 minutes (1,800,000 ms) and 23,000,000 bytes; the listener only
            // reports them through onLimit, so the caller still has to call stop.
            next.setMaxDuration(1_800_000); next.setMaxFileSize(23_000_000)
            next.setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) onLimit() }
            // A duration of 0 is stored at once, so a capture is already pending if the app dies
            // during recording.
            next.prepare(); next.start(); recorder = next; started = SystemClock.elapsedRealtime(); store.write(identifier, 0)
        } catch (exception: Exception) { recorder = null; next.release(); store.clear(identifier); throw exception }
    }
    fun stop(): Long {
        // When idle, this returns the stored duration of the pending capture, or 0 if there is
        // none.
        val active = recorder ?: return store.pending()?.optLong("durationMs") ?: 0
        // recorder is cleared before stopping, so a failed stop never leaves it set; the cap holds
        // the duration at 30 minutes even if stop comes late.
        val duration = elapsed.coerceAtMost(1_800_000); recorder = null
        try { active.stop(); store.write(id, duration) }
        catch (exception: Exception) { store.clear(id); throw IllegalStateException("녹음이 너무 짧거나 마이크가 중단됐어요. 다시 녹음해 주세요.", exception) }
        finally { active.release() }
        return duration
    }
    // Ends an active recording when its owner goes away; the capture stays stored as pending.
    fun release() { if (isRecording) runCatching { stop() } }
}
