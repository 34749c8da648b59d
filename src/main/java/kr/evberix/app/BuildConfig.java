package kr.evberix.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "kr.evberix.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "0.19.0";
    public static final String DEFAULT_API_URL = "https://api.service.example";
}
