/*
 * Checks DurationParser on one example for each unit, and on text outside its number-plus-unit
 * form; the error message for such text must contain the rejected text.
 */
package fi.zalvabex.gradle.aws.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import org.junit.jupiter.api.Test;

class DurationParserTest {

  @Test
  void parsesEachUnit() {
    assertEquals(Duration.ofMillis(500), DurationParser.parse("500ms"));
    assertEquals(Duration.ofSeconds(30), DurationParser.parse("30s"));
    assertEquals(Duration.ofMinutes(2), DurationParser.parse("2m"));
    assertEquals(Duration.ofHours(1), DurationParser.parse("1h"));
    assertEquals(Duration.ofDays(3), DurationParser.parse("3d"));
  }

  @Test
  void rejectsOtherText() {
    // The pattern refuses each of these: an ISO form, a number with no unit, a fraction, a space
    // before the unit and a minus sign.
    for (String text : new String[] {"PT5S", "5", "1.5s", "10 s", "-1s"}) {
      IllegalArgumentException e =
          assertThrows(IllegalArgumentException.class, () -> DurationParser.parse(text));
      assertTrue(e.getMessage().contains(text));
    }
  }
}
