/*
 * Loads the current weather for a city key from a remote service, refreshes it every ten minutes,
 * maps its numeric code to an icon and shows a dialog for choosing among fixed cities. The keys of
 * weatherCities are what rememberWeather fetches and what the dialog hands to choose, and the
 * values are the labels shown. The produced state returns to null whenever the city or reload
 * changes, and after any failed fetch.
 */
package kr.evberix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AcUnit
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material.icons.outlined.Grain
import androidx.compose.material.icons.outlined.NightsStay
import androidx.compose.material.icons.outlined.Thunderstorm
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kr.evberix.app.data.RemoteClient

/**
 * linkedMapOf keeps insertion order, so the dialog lists cities in this order, and its index-based
 * lookup depends on that.
 */
val weatherCities = linkedMapOf(
    "seoul" to "서울",
    "busan" to "부산",
    "incheon" to "인천",
    "daegu" to "대구",
    "daejeon" to "대전",
    "gwangju" to "광주",
    "ulsan" to "울산",
    "sejong" to "세종",
    "suwon" to "수원",
    "jeju" to "제주",
    "gangneung" to "강릉",
    "jeonju" to "전주",
)

/**
 * The branches are checked from top to bottom and the first match wins. A null weather matches
 * none of them and gets the cloud icon, as do unlisted codes. For example, 81 fails the first
 * three tests, falls in 80..82 and gives Grain.
 */
fun weatherIcon(weather: WeatherInfo?): ImageVector = when {
    weather?.code == 0 -> if (weather.isDay) Icons.Outlined.WbSunny else Icons.Outlined.NightsStay
    weather?.code in listOf(45, 48) -> Icons.Outlined.Air
    weather?.code in 51..67 || weather?.code in 80..82 -> Icons.Outlined.Grain
    weather?.code in 71..77 || weather?.code == 85 || weather?.code == 86 -> Icons.Outlined.AcUnit
    weather?.code in 95..99 -> Icons.Outlined.Thunderstorm
    else -> Icons.Outlined.CloudQueue
}

/**
 * produceState cancels and restarts this loop whenever city or reload changes, so bumping reload
 * forces an immediate refetch.
 */
@Composable
fun rememberWeather(city: String, reload: Int): State<WeatherInfo?> = produceState<WeatherInfo?>(null, city, reload) {
    // This keeps the previous city's reading from showing while the new one loads.
    value = null
    while (true) {
        value = try {
            val json = withContext(Dispatchers.IO) {
                RemoteClient("https://api.weather-service.example").request("GET", "/v1/weather?city=$city")
            }
            // Only stale is read with an opt accessor. A failure reading any other field is caught
            // below and yields null.
            WeatherInfo(city, json.getString("cityName"), json.getDouble("temperature"), json.getInt("weatherCode"), json.getBoolean("isDay"), json.getString("observedAt"), json.optBoolean("stale"))
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        // 10 × 60,000 ms is ten minutes, and the wait applies after failures too.
        delay(10 * 60_000L)
    }
}

@Composable
fun WeatherCityDialog(city: String, choose: (String) -> Unit, dismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(dismiss) { Text("닫기") } },
        title = { Text("날씨 지역") },
        text = {
            LazyColumn {
                item { Text("지역을 선택하세요.") }
                // elementAt walks the entries up to the index on every row, so row order follows
                // weatherCities.
                items(weatherCities.size) { index ->
                    val item = weatherCities.entries.elementAt(index)
                    // choose receives the key, not the label. The dialog stays open unless the
                    // caller dismisses it.
                    TextButton({ choose(item.key) }) {
                        Text((if (item.key == city) "✓  " else "") + item.value)
                    }
                }
                item {
                    Text(
                        "선택 지역의 모델 기반 예보기온을 표시합니다.",
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Both buttons open the page through ACTION_VIEW on the context captured
                    // above.
                    TextButton({
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.met.no/en/free-meteorological-data")))
                    }) { Text("MET Norway Weather") }
                    TextButton({
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://creativecommons.org/licenses/by/4.0/")))
                    }) { Text("CC BY 4.0") }
                }
            }
        },
    )
}
