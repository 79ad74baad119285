/*
 * Immutable record of one scanned audio file: id, name, size, hash and duration.
 */
package com.ralralix.music;

public record TrackInfo(
        String id,
        String fileName,
        long fileSize,
        String sha256,
        long durationMs
) {
    public String displayName() {
        int dot = fileName.lastIndexOf('.');
        // The dot > 0 test keeps a name like ".ogg" whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
