// Stand-in for the Paper API (Bukkit): legacy colour codes.
package org.bukkit;

public final class ChatColor {

    private ChatColor() {
    }

    /** Turns altChar plus a colour or format code into the section-sign form. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altChar)) + "(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
    }
}
