/*
 * Collects the song library from disk: scan walks the songs folder under the game directory, keeps
 * each .ogg file that passes the id, size, count and header checks, and returns its bytes keyed by
 * a lowercase id in sorted order, while hash gives the SHA-256 hex string the network code
 * compares to decide what to resend. Every caller rescans the disk, so nothing is kept between
 * calls.
 */
package com.torvavik;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Reads .ogg files under the game directory's torvavik/songs folder and keys them by id.
 */
final class Library {
    /**
     * Per-file cap of 16 MiB; at 24 KiB per chunk a file of this size needs at most 683 chunks.
     */
    static final int MAX_FILE = 16 * 1024 * 1024;
    static final int MAX_TRACKS = 256;
    static final long MAX_TOTAL = 128L * 1024 * 1024;
    static final int CHUNK = 24 * 1024;
    static final Pattern ID = Pattern.compile("[a-z0-9_./-]{1,100}");

    static Path serverDir() {
        return FMLPaths.GAMEDIR.get().resolve("torvavik").resolve("songs");
    }

    /**
     * The 32-byte digest becomes 64 lowercase hex characters, which is the length limit the
     * packets use for every hash field.
     */
    static String hash(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            return HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, byte[]> scan() throws IOException {
        Path root = serverDir();
        Files.createDirectories(root);
        Map<String, byte[]> songs = new TreeMap<>();
        long total = 0;
        try (Stream<Path> stream = Files.walk(root)) {
            for (Path file : stream.filter(Files::isRegularFile).toList()) {
                if (!file.toString().toLowerCase(Locale.ROOT).endsWith(".ogg") || Files.isSymbolicLink(file)) continue;
                // The id is the path relative to root with forward slashes, cut by four characters
                // for the extension and lowercased, e.g. Rock\Intro.OGG becomes rock/intro.
                String id = root.relativize(file).toString().replace('\\', '/');
                id = id.substring(0, id.length() - 4).toLowerCase(Locale.ROOT);
                if (!ID.matcher(id).matches() || Files.size(file) > MAX_FILE) continue;
                // This is a break rather than a continue: once 256 songs are kept, or the next
                // file would push the total past 128 MiB, no later file is considered at all.
                if (songs.size() >= MAX_TRACKS || total + Files.size(file) > MAX_TOTAL) break;
                byte[] bytes = Files.readAllBytes(file);
                // Ogg files start with the "OggS" capture pattern
                if (bytes.length < 4 || bytes[0] != 'O' || bytes[1] != 'g' || bytes[2] != 'g' || bytes[3] != 'S') continue;
                songs.put(id, bytes);
                total += bytes.length;
            }
        }
        return songs;
    }
}
