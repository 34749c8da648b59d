package kr.evberix.app.ui

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

import java.io.File

/** Deletes the temporary camera photo when the screen leaves composition, unless a capture is still running or the activity is only being recreated. */
@Composable
internal fun CameraFileCleanup(context: Context, cameraInFlight: MutableState<Boolean>, cameraPath: MutableState<String>) {
    DisposableEffect(Unit) {
        onDispose {
            // The file is kept while a capture runs or during a configuration change. A context
            // that is not an Activity counts as not changing.
            if (!cameraInFlight.value && (context as? Activity)?.isChangingConfigurations != true && cameraPath.value.isNotBlank()) File(cameraPath.value).delete()
        }
    }
}
