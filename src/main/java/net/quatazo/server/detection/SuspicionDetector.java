/*
 * Matches reported client mods and resource pack names against keyword lists from the
 * configuration and returns the entries that hit. Both public methods lower-case the candidate
 * text and each keyword with the root locale and test for substring containment, so matching
 * ignores case and a keyword hits any name that contains it. Keywords are reread from the config
 * on every call.
 */
package net.quatazo.server.detection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.quatazo.server.config.QuataZoConfig;
import net.quatazo.server.network.ByteIO;

public final class SuspicionDetector {

    private final QuataZoConfig config;

    public SuspicionDetector(QuataZoConfig config) {
        this.config = config;
    }

    public List<String> flagSuspiciousMods(List<ByteIO.ModEntry> mods) {
        List<String> keywords = config.suspiciousModKeywords();
        // With no keywords nothing can match, so an immutable empty list is returned.
        if (keywords.isEmpty()) return List.of();

        List<String> flagged = new ArrayList<>();
        for (ByteIO.ModEntry mod : mods) {
            // Id and name are joined with a space so that one keyword can hit either of them.
            String haystack = (mod.id() + " " + mod.name()).toLowerCase(Locale.ROOT);
            if (matchesAny(haystack, keywords)) {
                flagged.add(mod.id() + " (" + mod.name() + ")");
            }
        }
        return flagged;
    }

    public List<String> flagSuspiciousResourcePacks(List<String> resourcePacks) {
        List<String> keywords = config.suspiciousResourcePackKeywords();
        if (keywords.isEmpty()) return List.of();

        List<String> flagged = new ArrayList<>();
        for (String pack : resourcePacks) {
            String haystack = pack.toLowerCase(Locale.ROOT);
            if (matchesAny(haystack, keywords)) flagged.add(pack);
        }
        return flagged;
    }

    private static boolean matchesAny(String haystack, List<String> keywords) {
        for (String keyword : keywords) {
            // Blank entries are skipped; an empty keyword would otherwise be contained in every
            // name.
            if (!keyword.isBlank() && haystack.contains(keyword.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

}
