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
        });
    }
}
