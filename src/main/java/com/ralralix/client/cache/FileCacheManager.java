/*
 * Stores audio files under the game directory's music-together/cache folder, each named by a
 * SHA-256 string plus an extension. The constructor creates that folder. hasFile and getFile probe
 * the same three extensions in a fixed order and stop at the first file that exists. saveFile
 * writes bytes under whatever extension it is given.
 */
package com.ralralix.client.cache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public class FileCacheManager {

    /**
     * Probe order for lookups: if a hash exists as both .ogg and .mp3, getFile returns the .ogg
     * path.
     */
    private static final String[] EXTENSIONS = {".ogg", ".wav", ".mp3"};

    private final Path cacheDir;

    public FileCacheManager() {
        this.cacheDir = FabricLoader.getInstance().getGameDir()
                .resolve("music-together")
                .resolve("cache");
        try {
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            // A failure is only logged, so the manager still builds and later saveFile calls
            // surface their own IOException.
            System.err.println("[RalraLix] 创建缓存目录失败: " + e.getMessage());
        }
    }

    public Path getCacheDir() {
        return cacheDir;
    }

    /**
     * 判断缓存中是否已有该 SHA-256 对应的文件。
     */
    public boolean hasFile(String sha256) {
        for (String ext : EXTENSIONS) {
            if (Files.exists(cacheDir.resolve(sha256 + ext))) return true;
        }
        return false;
    }

    /**
     * 获取缓存中的文件路径，如果不存在返回 null。
     */
    public Path getFile(String sha256) {
        for (String ext : EXTENSIONS) {
            Path p = cacheDir.resolve(sha256 + ext);
            if (Files.exists(p)) return p;
        }
        return null;
    }

    /**
     * 保存文件数据到缓存。
     */
    public void saveFile(String sha256, byte[] data, String extension) throws IOException {
        // The extension must carry its leading dot, e.g. "abc" + ".ogg" gives abc.ogg, and only
        // the three EXTENSIONS are ever found again by hasFile/getFile.
        Path file = cacheDir.resolve(sha256 + extension);
        // With no open options, Files.write creates the file or truncates and overwrites an
        // existing one.
        Files.write(file, data);
    }
}
