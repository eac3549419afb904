/*
 * Checks that WithBuilder joins ints and strings with "," for and and "|" for or, and that
 * toString matches build.
 */
package com.meldetia.themoviedbapi.model.discover;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WithBuilderTest {

    @Test
    public void andJoinsWithCommaAndOrWithBar() {
        WithBuilder with = new WithBuilder(12).and(18).or(27).and("a").or("b");
        assertEquals("12,18|27,a|b", with.build());
        assertEquals("x|1,2", new WithBuilder("x").or(1).and(2).toString());
    }
}
