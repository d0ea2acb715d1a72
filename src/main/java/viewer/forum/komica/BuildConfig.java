package viewer.forum.komica;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
