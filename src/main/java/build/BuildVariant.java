package build;

/** Facts of this build of the app (set for the build, e.g. -Dcylerel.build.demo=true). */
public final class BuildVariant {

    private BuildVariant() {
    }

    /** A demo build (no real accounts). */
    public static boolean isDemo() {
        return Boolean.getBoolean("cylerel.build.demo");
    }
}
