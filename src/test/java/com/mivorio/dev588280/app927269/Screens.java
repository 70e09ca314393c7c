package com.mivorio.dev588280.app927269;

import java.util.Arrays;
import java.util.List;

/**
 * The screens in the build; every test over screens runs over each.
 */
final class Screens {

    static List<Object[]> all() {
        return Arrays.asList(new Object[][] {
                {"Audio492642"},
                // issue 8
                // issue 9
                // issue 10
                {"Audio492659"},
                {"Audio492660"},
                {"Audio492661"},
                // issue 11
                // issue 12
                // issue 13
        });
    }
}
