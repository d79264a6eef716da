// Stand-in for NeoForge's IModFileInfo (host API; not the real interface): a mod file and the mods it declares.
package net.neoforged.neoforgespi.language;

import java.util.List;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    List<IModInfo> getMods();
    /** Null when the mod has no file (stand-in mods marked loaded). */
    IModFile getFile();
}
