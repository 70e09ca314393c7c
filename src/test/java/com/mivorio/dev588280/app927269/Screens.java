package com.mivorio.dev588280.app927269;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

/**
 * The screens in the build; every test over screens runs over each.
 */
final class Screens {

    /** Screens whose track info shows no tags of a file, only its title and description. */
    static final Set<String> IGNORING_TAGS = new HashSet<String>(Arrays.asList(
            "Audio492645", "Audio492646", "Audio492647", "Audio492659"));

    /** The row of the first track of that type. */
    static int first(Playlist playlist, AudioSource type) {
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    /** The titles a screen's list shows: an expandable entry shows the tracks its list names. */
    static List<String> titles(android.content.Context context, String screen) {
        final android.content.res.Resources resources = context.getResources();
        final String[] titles = resources.getStringArray(resources.getIdentifier(screen + "_track_titles", "array", context.getPackageName()));
        final String[] types = resources.getStringArray(resources.getIdentifier(screen + "_track_types", "array", context.getPackageName()));
        final List<String> shown = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            if ("playlist".equals(types[i])) {
                shown.addAll(Arrays.asList("tone.wav", "tune.wav"));
            } else {
                shown.add(titles[i]);
            }
        }
        return shown;
    }

    static List<Object[]> all() {
        return Arrays.asList(new Object[][] {
                {"Audio492642"},
                {"Audio492645"},
                {"Audio492646"},
                {"Audio492647"},
                {"Audio492649"},
                {"Audio492656"},
                {"Audio492658"},
                {"Audio492659"},
                {"Audio492660"},
                {"Audio492661"},
                {"Audio492662"},
                {"Audio492668"},
                {"Audio492669"},
                {"Audio492670"},
                {"Audio492671"},
                {"Audio492672"},
                {"Audio492673"},
                {"Audio492674"},
                {"Audio492677"},
        });
    }
}
