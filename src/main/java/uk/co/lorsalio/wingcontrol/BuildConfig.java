package uk.co.lorsalio.wingcontrol;

public final class BuildConfig {

    public static final String APPLICATION_ID = "uk.co.lorsalio.wingcontrol";
    public static final String VERSION_NAME = "0.43.1";
    public static final int VERSION_CODE = 43001;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
