// Stand-in for NeoForge's IModFile (host API; not the real interface): where a mod's jar or folder lies.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();
}
