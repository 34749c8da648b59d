// STAND-IN for https://api.weather-service.example (the weather service named in ui/Weather.kt).
// The real service can't be reached from here, so this small server answers
// GET /v1/weather?city=KEY for the twelve city keys the app offers. It is a plain stand-in: the
// values are not observations but are derived from the city (its usual climate and latitude) and
// the clock (season, time of day, hour), so they change over the day and differ between cities.
// Usage: java -cp classes stub.Weather <server.p12> <password> [host] [port]
package stub;

import com.sun.net.httpserver.HttpExchange;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;

public final class Weather {
    // key -> {Korean name, annual mean temperature, seasonal half-range, latitude}
    private static final Map<String, Object[]> CITIES = new LinkedHashMap<>();
    static {
        city("seoul", "서울", 12.8, 14.5, 37.57); city("busan", "부산", 15.0, 10.5, 35.18);
        city("incheon", "인천", 12.5, 13.5, 37.46); city("daegu", "대구", 14.5, 13.5, 35.87);
        city("daejeon", "대전", 13.3, 14.0, 36.35); city("gwangju", "광주", 14.2, 13.0, 35.16);
        city("ulsan", "울산", 14.6, 11.5, 35.54); city("sejong", "세종", 12.6, 14.5, 36.48);
        city("suwon", "수원", 12.5, 14.5, 37.26); city("jeju", "제주", 16.2, 9.5, 33.50);
        city("gangneung", "강릉", 13.6, 11.5, 37.75); city("jeonju", "전주", 13.8, 13.5, 35.82);
    }
    private static void city(String key, String name, double mean, double range, double lat) {
        CITIES.put(key, new Object[]{name, mean, range, lat});
    }
    // WMO weather code groups: clear, partly cloudy, overcast, fog, drizzle, rain, showers, thunder.
    private static final int[] CODES = {0, 1, 2, 3, 45, 51, 61, 80, 95};

    public static void main(String[] args) throws Exception {
        String host = args.length > 2 ? args[2] : "127.0.0.2";
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        Https.start(host, port, args[0], args[1], Weather::handle);
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.equals("/v1/weather")) throw new Https.Fail(404, "없는 주소예요: " + path);
            if (!ex.getRequestMethod().equals("GET")) throw new Https.Fail(405, "GET만 지원해요.");
            String key = Https.query(ex.getRequestURI().getRawQuery()).getOrDefault("city", "");
            Object[] c = CITIES.get(key);
            if (c == null) throw new Https.Fail(404, "지원하지 않는 지역이에요: " + key);
            Https.send(ex, 200, observe(key, c, ZonedDateTime.now(ZoneId.of("Asia/Seoul"))));
        } catch (Https.Fail f) {
            Https.send(ex, f.status, Json.obj("detail", f.getMessage()));
        } catch (RuntimeException e) {
            Https.send(ex, 500, Json.obj("detail", "날씨를 계산하지 못했어요: " + e));
        }
    }

    static Map<String, Object> observe(String key, Object[] c, ZonedDateTime now) {
        ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        double mean = (Double) c[1], range = (Double) c[2], lat = (Double) c[3];
        // Coldest around mid January, warmest around mid July; warmest hour about 15:00.
        double season = -Math.cos(2 * Math.PI * (now.getDayOfYear() - 15) / 365.0);
        double hours = now.getHour() + now.getMinute() / 60.0;
        double daily = 4.0 * Math.cos(2 * Math.PI * (hours - 15) / 24.0);
        // A per-city, per-hour wobble so neighbouring cities don't look identical.
        Random r = new Random(Objects.hash(key, hour.toEpochSecond()));
        double temp = Math.round((mean + range * season + daily + r.nextGaussian() * 0.8) * 10) / 10.0;
        // Weather changes every three hours; summer is wetter, cold hours turn precipitation to snow.
        Random w = new Random(Objects.hash(key, hour.toEpochSecond() / 10800));
        int code = CODES[Math.min(CODES.length - 1, (int) Math.floor(Math.pow(w.nextDouble(), 1.6 - 0.5 * Math.max(0, season)) * CODES.length))];
        if (code == 95 && temp < 15) code = 61; // thunderstorms need warm air
        if (temp <= 1.0 && code >= 51 && code <= 82) code = code == 80 ? 85 : 71;
        // Day length from a simple declination estimate at the city's latitude.
        double decl = 23.44 * Math.sin(2 * Math.PI * (284 + now.getDayOfYear()) / 365.0);
        double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(decl));
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15.0;
        double solarNoon = 12.5; // Korea's clock runs about half an hour ahead of the sun
        boolean isDay = Math.abs(hours - solarNoon) < halfDay;
        return Json.obj("city", key, "cityName", c[0], "temperature", temp, "weatherCode", code, "isDay", isDay,
                "observedAt", hour.toInstant().toString(), "stale", false, "source", "stand-in (derived from city and clock)");
    }
}
