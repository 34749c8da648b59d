package kr.evberix.app.ui

import java.io.File
import kr.evberix.app.IeumViewModel
import org.json.JSONObject
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 4 counts the trailing Continuation in the signature string, not just the three visible
 * parameters.
 */
internal class TranscribeRecordingRef(receiver: Any?) : FunctionReferenceImpl(
    4, receiver, IeumViewModel::class.java, "transcribeRecording", "transcribeRecording(Ljava/lang/String;Ljava/io/File;JLkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0
), suspend (String, File, Long) -> JSONObject {
    override suspend fun invoke(p1: String, p2: File, p3: Long): JSONObject =
        (receiver as IeumViewModel).transcribeRecording(p1, p2, p3)
}
