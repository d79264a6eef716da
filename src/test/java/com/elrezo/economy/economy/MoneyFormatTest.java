/*
 * Tests the amount parser, the display formatter and the input filter for amount fields. Parsing
 * yields an Ok with the value, or an Err that carries the error kind and the text it was given.
 * Display shortens large values with a suffix from a threshold, and it truncates rather than
 * rounds.
 */
package com.elrezo.economy.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.economy.MoneyFormat.Error;
import com.elrezo.economy.economy.MoneyFormat.ParseResult.Err;
import com.elrezo.economy.economy.MoneyFormat.ParseResult.Ok;

import org.junit.jupiter.api.Test;

class MoneyFormatTest {
    @Test
    void parseReadsSuffixesSeparatorsAndBounds() {
        // A suffix multiplies the decimal (1.5 times 1,000 is 1,500); surrounding spaces are
        // trimmed and thousands separators are accepted.
        assertEquals(new Ok(1500), MoneyFormat.parse("1.5K"));
        assertEquals(new Ok(2_000_000), MoneyFormat.parse(" 2,000,000 "));
        assertEquals(new Ok(3_000_000_000L), MoneyFormat.parse("3b"));
        // The one-argument form accepts 0; a command's lower bound of 1 turns it away.
        assertEquals(new Ok(0), MoneyFormat.parse("0"));
        assertEquals(new Err(Error.OUT_OF_RANGE, "0"), MoneyFormat.parse("0", 1, Long.MAX_VALUE));
        assertEquals(new Err(Error.OUT_OF_RANGE, "11"), MoneyFormat.parse("11", 1, 10));
        assertEquals(new Ok(Long.MAX_VALUE), MoneyFormat.parse("9223372036854775807"));
        // One past the largest long is reported as out of range rather than wrapping to a
        // negative.
        assertEquals(new Err(Error.OUT_OF_RANGE, "9223372036854775808"), MoneyFormat.parse("9223372036854775808"));
        // 10,000,000 trillion is 1e19, beyond a long, so a suffixed value can overflow into out of
        // range too.
        assertEquals(new Err(Error.OUT_OF_RANGE, "10000000t"), MoneyFormat.parse("10000000t"));
        // 1.2345 thousand is 1,234.5, which is not a whole amount.
        assertEquals(new Err(Error.NOT_WHOLE, "1.2345k"), MoneyFormat.parse("1.2345k"));
        // A minus sign and exponent notation are invalid input, not range errors.
        assertEquals(new Err(Error.INVALID, "-5"), MoneyFormat.parse("-5"));
        assertEquals(new Err(Error.INVALID, "1e3"), MoneyFormat.parse("1e3"));
        assertEquals(new Err(Error.EMPTY, " "), MoneyFormat.parse(" "));
    }

    @Test
    void displayShortensFromTheThresholdAndNeverRoundsUp() {
        // Shortening on, from 10,000 upwards, with two decimals.
        MoneyFormat.Style style = new MoneyFormat.Style(true, 10_000, 2);
        assertEquals("9,999", MoneyFormat.display(9_999, style));
        // 999,999 is 999.999k, which is cut to 999.99k rather than rounded up to 1000k.
        assertEquals("999.99k", MoneyFormat.display(999_999, style));
        assertEquals("1.5m", MoneyFormat.display(1_500_000, style));
        // The most negative long is about -9,223,372.036 trillion, and truncation gives .03.
        assertEquals("-9,223,372.03t", MoneyFormat.display(Long.MIN_VALUE, style));
        // With shortening off, values print in full with thousands separators.
        assertEquals("1,234,567", MoneyFormat.display(1_234_567, new MoneyFormat.Style(false, 0, 2)));
        assertEquals("1,234,567", MoneyFormat.exact(1_234_567));
    }

    @Test
    void fieldFilterLetsOnlyAmountCharactersThrough() {
        assertTrue(MoneyFormat.FIELD_FILTER.test("1,250.5k"));
        // Digits, commas, a point and a suffix pass the filter, while a minus sign and the letter
        // x do not.
        assertFalse(MoneyFormat.FIELD_FILTER.test("-5"));
        assertFalse(MoneyFormat.FIELD_FILTER.test("5x"));
    }
}
