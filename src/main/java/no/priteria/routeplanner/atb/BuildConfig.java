package no.priteria.routeplanner.atb;

public final class BuildConfig {
    public static final String APPLICATION_ID = "no.priteria.routeplanner.atb";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 270009;
    public static final String VERSION_NAME = "2.7.0";
}
