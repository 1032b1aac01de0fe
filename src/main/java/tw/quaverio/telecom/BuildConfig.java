package tw.quaverio.telecom;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tw.quaverio.telecom";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.9.5";
    public static final int VERSION_CODE = 297;
    public static final String APP_BUILD_TIME = "2026/11/09 23:15";
}
