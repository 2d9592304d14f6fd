/*
 * Accepts a notification path only if the whole path matches a fixed set of salon routes, then
 * builds a load URL that ends in a timestamp query parameter.
 */
package tortavio.hair.salon.management.software;

import androidx.annotation.Nullable;

final class NotificationDeepLink {
    private static final String ID = "[A-Za-z0-9_-]{1,128}";
    private static final String DAY = "[0-9]{4}-[0-9]{2}-[0-9]{2}";
    private static final String MONTH = "[0-9]{4}-[0-9]{2}";
    private static final String REPORT_QUERY =
            "(?:(?:day|week):" + DAY + "&granularity=day|month:" + MONTH +
            "&granularity=week|range:" + DAY + "," + DAY + "&granularity=month)";
    private static final String PATH =
            "/salons/" + ID + "/(?:appointments(?:/" + ID + ")?|" +
            "reports/appointments\\?when=" + REPORT_QUERY + "|" +
            "reminders\\?action=watch-tutorial)";

    private NotificationDeepLink() {
    }

    static String normalizePath(@Nullable String path) {
        // String.matches needs the entire path to match, so "/salons/a1/appointments" passes but
        // "/salons/a1/appointments/x/y" or a null path yields null.
        return path != null && path.matches(PATH) ? path : null;
    }

    static String buildUrl(String baseUrl, @Nullable String path) {
        String safePath = normalizePath(path);
        // A rejected or null path leaves only the base URL.
        String result = baseUrl + (safePath != null ? safePath : "");
        // A path such as "/salons/a1/reminders?action=watch-tutorial" already holds "?", so "t="
        // is joined with "&".
        result += result.contains("?") ? "&" : "?";
        return result + "t=" + System.currentTimeMillis();
    }
}
