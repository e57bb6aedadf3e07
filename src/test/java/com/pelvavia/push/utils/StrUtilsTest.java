/*
 * Checks that StrUtils regex replacement keeps "$" and backslashes literal, and that finding gives
 * the first match, or "" on no match or null input.
 */
package com.pelvavia.push.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StrUtilsTest {
    @Test
    public void replaceTakesTheReplacementLiterally() {
        assertEquals("Pay $5 \\ now, $5 \\", StrUtils.invokeRegxReplace("Pay %%price%% now, %%price%%", "%%price%%", "$5 \\"));
    }

    @Test
    public void findGivesTheFirstMatchOrEmpty() {
        String regex = "http(s)*://\\w+(\\.\\w+){2,}.*";
        assertEquals("http://www.example.com/a", StrUtils.invokeRegxFindString("see http://www.example.com/a", regex));
        // "localhost" has no ".word" part, while the pattern needs at least two, so nothing
        // matches.
        assertEquals("", StrUtils.invokeRegxFindString("http://localhost/a", regex));
        assertEquals("", StrUtils.invokeRegxFindString(null, regex));
    }
}
