package app.user;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "lt.lanlelin.luminor";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googleProd";
    public static final String FLAVOR_STORE = "google";
    public static final String FLAVOR_ENV = "prod";
    public static final int VERSION_CODE = 75;
    public static final String VERSION_NAME = "7.1";
    public static final int CONFIG_NUMBER = 1;
    public static final Boolean CONFIG_FLAG = Boolean.FALSE;
    public static final Boolean CONFIG_FLAG_ALIAS = BuildConfig.CONFIG_FLAG;

}
