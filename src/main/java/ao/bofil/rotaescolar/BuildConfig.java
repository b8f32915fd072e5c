package ao.bofil.rotaescolar;

/** As the Android build writes it for the debug variant. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "ao.bofil.rotaescolar";
    public static final String BUILD_TYPE = "debug";
}
