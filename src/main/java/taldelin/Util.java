package taldelin;

/**
 * Small helpers shared by the library.
 */
public final class Util {

    private Util() {
    }

    /**
     * True for a string that is not null and not blank.
     */
    public static boolean isPresent(String value) {
        // Whitespace-only counts as absent, so "  " gives false.
        return value != null && ! value.isBlank();
    }
}
