/*
 * Finds and reads mod resource files for the dashboard through NeoForge's mod list. Each mod id is
 * mapped once to a Source, either the mod's directory or a file system opened over the mod file,
 * and cached in a concurrent map; failures are cached too, as a shared empty Source, so they are
 * not retried. modIdForNamespace and readAsset both go through that cache, and release closes
 * every opened file system and empties the map, after which lookups open sources again.
 */
package com.elrezo.economy.neoforge;

import com.elrezo.economy.dashboard.ModAssetResolver;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public class NeoModAssetResolver implements ModAssetResolver {

    /**
     * Marker for mods with no readable location; its null root makes readAsset return null and
     * hasAssets return false, and release skips it because its file system is null.
     */
    private static final Source UNAVAILABLE = new Source(null, null);

    private final Map<String, Source> sources = new ConcurrentHashMap<>();

    @Override
    public List<String> loadedModDescriptors() {
        final List<String> descriptors = new ArrayList<>();
        for (final IModInfo modInfo : ModList.get().getMods()) {
            descriptors.add(modInfo.getModId() + "@" + modInfo.getVersion().toString());
        }
        return descriptors;
    }

    @Override
    public String modIdForNamespace(final String namespace) {
        // The namespace is first tried as a mod id; failing that, every mod in every mod file is
        // checked in list order, the first with assets/<namespace> wins, and null means none
        // matched.
        if (hasAssets(namespace, namespace)) {
            return namespace;
        }
        for (final IModFileInfo fileInfo : ModList.get().getModFiles()) {
            for (final IModInfo modInfo : fileInfo.getMods()) {
                if (hasAssets(modInfo.getModId(), namespace)) {
                    return modInfo.getModId();
                }
            }
        }
        return null;
    }

    @Override
    public byte[] readAsset(final String modId, final String assetPath) {
        final Path root = source(modId).root();
        if (root == null) {
            return null;
        }
        try {
            // Any exception here, such as an invalid path string or a read error, yields null just
            // as a missing file does.
            final Path file = root.resolve(assetPath);
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void release() {
        // Closing a jar's file system invalidates the root path cached beside it, which is why the
        // map is cleared in the same call.
        for (final Source source : sources.values()) {
            if (source.fileSystem() != null) {
                try {
                    source.fileSystem().close();
                } catch (final IOException ignored) {
                }
            }
        }
        sources.clear();
    }

    private boolean hasAssets(final String modId, final String namespace) {
        final Path root = source(modId).root();
        if (root == null) {
            return false;
        }
        try {
            // The direct directory check is tried first; the listing below is a fallback for when
            // it fails.
            final Path assets = root.resolve("assets/" + namespace);
            if (Files.isDirectory(assets)) {
                return true;
            }
            final Path assetsRoot = root.resolve("assets");
            if (!Files.isDirectory(assetsRoot)) {
                return false;
            }
            // try-with-resources closes the directory stream that Files.list opens.
            try (Stream<Path> children = Files.list(assetsRoot)) {
                // Slashes are stripped from each child name so a name returned with a trailing
                // slash still equals the namespace.
                return children.anyMatch(child -> namespace.equals(child.getFileName().toString().replace("/", "")));
            }
        } catch (Exception e) {
            return false;
        }
    }

    private Source source(final String modId) {
        // computeIfAbsent runs openSource at most once per id while its entry is present, so
        // concurrent lookups for one mod share a single file system.
        return sources.computeIfAbsent(modId, NeoModAssetResolver::openSource);
    }

    private static Source openSource(final String modId) {
        try {
            final IModFileInfo fileInfo = ModList.get().getModFileById(modId);
            if (fileInfo == null || fileInfo.getFile() == null) {
                return UNAVAILABLE;
            }
            final Path filePath = fileInfo.getFile().getFilePath();
            if (filePath == null) {
                return UNAVAILABLE;
            }
            if (Files.isDirectory(filePath)) {
                return new Source(filePath, null);
            }
            if (!Files.isRegularFile(filePath)) {
                return UNAVAILABLE;
            }
            // A null class loader limits the search to installed file system providers.
            final FileSystem fileSystem = FileSystems.newFileSystem(filePath, (ClassLoader) null);
            return new Source(fileSystem.getPath("/"), fileSystem);
        } catch (Exception e) {
            return UNAVAILABLE;
        }
    }

    /**
     * fileSystem is non-null only for sources opened from a regular file; directory sources and
     * UNAVAILABLE hold null, so release closes only what openSource opened.
     */
    private record Source(Path root, FileSystem fileSystem) {
    }
}
