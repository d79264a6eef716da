// Stand-in for NeoForge's ModList (host API; not the real class): the mod from META-INF/neoforge.mods.toml plus marked mods.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModList {
    private static final String DESCRIPTOR = "META-INF/neoforge.mods.toml";
    private static ModList instance;

    private record ModInfo(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }

    private record ModFileInfo(List<IModInfo> getMods, IModFile getFile) implements IModFileInfo {
    }

    private final List<IModFileInfo> files = new ArrayList<>();

    /**
     * NeoForge's loader fills the list before any mod runs, but here the first call scans the
     * classpath for descriptors, and that result stays for the rest of the JVM.
     */
    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
            instance.scanClasspath();
        }
        return instance;
    }

    /** Every classpath root holding the descriptor is one mod file (folder or jar), with the mods it lists. */
    private void scanClasspath() {
        try {
            var urls = ModList.class.getClassLoader().getResources(DESCRIPTOR);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                String s = url.toString();
                Path root = s.startsWith("jar:file:")
                    ? Path.of(new URL(s.substring(4, s.indexOf("!/"))).toURI())
                    : Path.of(url.toURI()).getParent().getParent();
                List<IModInfo> mods = new ArrayList<>();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    List<Config> entries = new TomlParser().parse(reader).get("mods");
                    for (Config mod : entries) mods.add(new ModInfo(mod.get("modId"), new DefaultArtifactVersion(mod.getOrElse("version", "0"))));
                }
                files.add(new ModFileInfo(mods, () -> root));
            }
        } catch (Exception e) {
            // A failed read or parse stops the scan with only this message: roots read before it
            // stay listed and later ones are dropped, rather than the game stopping with a loading
            // error.
            System.err.println("[ModList stand-in] Failed to read " + DESCRIPTOR + ": " + e);
        }
    }

    public List<IModInfo> getMods() {
        List<IModInfo> mods = new ArrayList<>();
        for (IModFileInfo file : files) mods.addAll(file.getMods());
        return mods;
    }

    public List<IModFileInfo> getModFiles() { return files; }

    public IModFileInfo getModFileById(String modId) {
        for (IModFileInfo file : files) for (IModInfo mod : file.getMods()) if (mod.getModId().equals(modId)) return file;
        return null;
    }

    public boolean isLoaded(String modId) { return getModFileById(modId) != null; }

    /** Stand-in: lists a mod (e.g. a claim mod) as loaded, with version 0 and no file. */
    public static void markLoaded(String modId) {
        if (!get().isLoaded(modId)) get().files.add(new ModFileInfo(List.of(new ModInfo(modId, new DefaultArtifactVersion("0"))), null));
    }

    /** Stand-in: takes a marked mod off the list again (tests). */
    public static void unmarkLoaded(String modId) {
        get().files.removeIf(f -> f.getFile() == null && f.getMods().get(0).getModId().equals(modId));
    }
}
