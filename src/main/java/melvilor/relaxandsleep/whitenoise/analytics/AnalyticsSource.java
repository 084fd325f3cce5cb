package melvilor.relaxandsleep.whitenoise.analytics;

/**
 * Where the user came from, for the premium and download events.
 */
public class AnalyticsSource {

    /** Screen that led to the premium or unlock offer: 1 = the Mix page, 0 = not set. */
    private static int premiumSource;

    /** Download page entry: 1 = open the player after the download. */
    private static int from;

    public static void setPremiumSource(int source) {
        premiumSource = source;
    }

    /**
     * The premium source as an event-name prefix.
     */
    public static String getSource() {
        // Any other value is written as its number: 0 gives "0-".
        return premiumSource == 1 ? "Mix-" : premiumSource + "-";
    }

    public static int getFrom() {
        return from;
    }

    /**
     * The value is static, so it holds across screens until set again.
     */
    public static void setFrom(int value) {
        from = value;
    }
}
