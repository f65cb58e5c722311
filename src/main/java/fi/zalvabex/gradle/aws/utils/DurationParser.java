package fi.zalvabex.gradle.aws.utils;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a duration written as a whole number followed by a unit: ms, s, m, h or d, such as 500ms,
 * 30s or 2m.
 */
public final class DurationParser {

    private static final Pattern DURATION = Pattern.compile("(\\d+)(ms|s|m|h|d)");

    private static final Map<String, ChronoUnit> UNITS = Map.of(
            "ms", ChronoUnit.MILLIS,
            "s", ChronoUnit.SECONDS,
            "m", ChronoUnit.MINUTES,
            "h", ChronoUnit.HOURS,
            "d", ChronoUnit.DAYS
    );

    private DurationParser() {
    }

    /**
     * Parses a duration.
     *
     * @param value The text, such as 30s.
     * @return The duration.
     * @throws IllegalArgumentException when the text is not a whole number followed by a unit.
     */
    public static Duration parse(String value) {
        final Matcher matcher = DURATION.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid duration '" + value
                    + "': expected a whole number followed by ms, s, m, h or d, such as 30s");
        }
        return Duration.of(Long.parseLong(matcher.group(1)), UNITS.get(matcher.group(2)));
    }
}
