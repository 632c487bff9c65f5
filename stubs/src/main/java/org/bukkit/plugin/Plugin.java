// Stand-in for the Paper API (Bukkit): a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {
}
