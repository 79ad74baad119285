/*
 * Defines every custom payload exchanged between client and server, each one a record with a
 * namespaced Type id and a StreamCodec that writes and reads its fields by hand. Three flow from
 * server to client (track list, file chunk, playback state) and five from client to server (file
 * request, admin action, mode change, upload start, upload chunk). Each codec's read side must
 * consume fields in exactly the order its write side produced them, and the id strings must match
 * on both ends for packets to route. Byte-array fields carry a VarInt length prefix, which readers
 * check against the remaining bytes before allocating.
 */
package com.ralralix.network.payload;

import com.ralralix.music.TrackInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * All network payload types with manual serialization codecs.
 */
public class Payloads {
    // ───── Identifiers ─────
    public static Identifier id(String path) {
        // All payload ids share the "ralralix" namespace. For example, id("music_state")
        // becomes ralralix:music_state.
        return Identifier.fromNamespaceAndPath("ralralix", path);
    }

    // ═══════════════════════════════ S2C Payloads ═══════════════════════════════

    /** Server → clients: entire track list */
    public record SyncTrackListPayload(List<TrackInfo> tracks) implements CustomPacketPayload {
        /**
         * Type id ralralix:sync_track_list; NetworkHandler registers it for the clientbound
         * direction.
         */
        public static final Type<SyncTrackListPayload> ID = new Type<>(id("sync_track_list"));

        /**
         * ofMember adapts the instance-style writer and the static reader into one codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncTrackListPayload> CODEC =
                StreamCodec.ofMember(SyncTrackListPayload::write, SyncTrackListPayload::read);

        @Override
        public Type<SyncTrackListPayload> type() { return ID; }

        /**
         * After a VarInt count, each track is written as id, fileName, fileSize, sha256 and
         * durationMs; VarLong keeps small sizes and durations short on the wire.
         */
        private static void write(SyncTrackListPayload p, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(p.tracks.size());
            for (TrackInfo t : p.tracks) {
                buf.writeUtf(t.id());
                buf.writeUtf(t.fileName());
                buf.writeVarLong(t.fileSize());
                buf.writeUtf(t.sha256());
                buf.writeVarLong(t.durationMs());
            }
        }

        /**
         * The count sizes the list up front; a negative count from a corrupt buffer makes the
         * ArrayList constructor throw.
         */
        private static SyncTrackListPayload read(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            List<TrackInfo> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Java evaluates arguments left to right, so the five reads happen in write order
                // and reach the constructor in the same order they were written.
                list.add(new TrackInfo(
                        buf.readUtf(), buf.readUtf(), buf.readVarLong(),
                        buf.readUtf(), buf.readVarLong()));
            }
            return new SyncTrackListPayload(list);
        }
    }

    /** Server → single client: file chunk */
    public record FileChunkPayload(String trackId, int chunkIndex, int totalChunks,
                                   byte[] data) implements CustomPacketPayload {
        public static final Type<FileChunkPayload> ID = new Type<>(id("file_chunk"));

        /**
         * Layout: trackId, chunkIndex, totalChunks, the data length, then the raw bytes. The
         * length passed to readByteArray is read after the two VarInts because arguments are
         * evaluated left to right.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FileChunkPayload> CODEC =
                StreamCodec.ofMember((p, buf) -> {
                    buf.writeUtf(p.trackId);
                    buf.writeVarInt(p.chunkIndex);
                    buf.writeVarInt(p.totalChunks);
                    buf.writeVarInt(p.data.length);
                    buf.writeBytes(p.data);
                }, buf -> new FileChunkPayload(
                        buf.readUtf(), buf.readVarInt(), buf.readVarInt(),
                        readByteArray(buf, buf.readVarInt())));

        @Override
        public Type<FileChunkPayload> type() { return ID; }

        /**
         * Checks the length before allocating: a negative value, or one above the readable bytes
         * left (e.g. 5000 with 3000 left), throws instead of creating the array.
         */
        private static byte[] readByteArray(RegistryFriendlyByteBuf buf, int len) {
            if (len < 0 || len > buf.readableBytes()) {
                throw new IndexOutOfBoundsException("Invalid byte array length: " + len);
            }
            byte[] data = new byte[len];
            buf.readBytes(data);
            return data;
        }
    }

    /** Server → clients: music state update */
    public record MusicStatePayload(
            int state,             // 0=stopped, 1=playing, 2=paused
            String trackId,        // track id (empty if none)
            String fileName,       // filename for display
            float volume,
            int playMode,          // ordinal of PlayMode enum
            long elapsedMs,        // elapsed ms from server
            boolean isAdmin        // tell client if this player may control playback
    ) implements CustomPacketPayload {
        public static final Type<MusicStatePayload> ID = new Type<>(id("music_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, MusicStatePayload> CODEC =
                StreamCodec.ofMember((p, buf) -> {
                    // state is written as a single byte; codes 0 to 2 fit, and readByte returns it
                    // signed, widened back to int.
                    buf.writeByte(p.state);
                    buf.writeUtf(p.trackId);
                    buf.writeUtf(p.fileName);
                    // volume goes as a 4-byte float and elapsedMs as a VarLong, matching the read
                    // calls below.
                    buf.writeFloat(p.volume);
                    buf.writeVarInt(p.playMode);
                    buf.writeVarLong(p.elapsedMs);
                    buf.writeBoolean(p.isAdmin);
                }, buf -> new MusicStatePayload(
                        buf.readByte(), buf.readUtf(), buf.readUtf(),
                        buf.readFloat(), buf.readVarInt(), buf.readVarLong(),
                        buf.readBoolean()));

        @Override
        public Type<MusicStatePayload> type() { return ID; }
    }

    // ═══════════════════════════════ C2S Payloads ═══════════════════════════════

    /** Client → server: request file */
    public record RequestFilePayload(String trackId) implements CustomPacketPayload {
        public static final Type<RequestFilePayload> ID = new Type<>(id("request_file"));

        /**
         * The payload is only the track id string, which the server matches exactly against track
         * ids.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestFilePayload> CODEC =
                StreamCodec.ofMember((p, buf) -> { buf.writeUtf(p.trackId); },
                        buf -> new RequestFilePayload(buf.readUtf()));

        @Override
        public Type<RequestFilePayload> type() { return ID; }
    }

    /** Client → server: admin action */
    public record AdminActionPayload(
            int action,            // 0=play, 1=stop, 2=pause, 3=resume, 4=skip, 5=volume, 6=skip, 7=seek, 8=rescan, 9=delete
            int trackIndex,        // index into track list (for play and delete)
            float volume,          // for play and set volume
            long seekMs            // for seek requests
    ) implements CustomPacketPayload {
        public static final Type<AdminActionPayload> ID = new Type<>(id("admin_action"));

        /**
         * All four fields are always sent, even for actions that ignore some of them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminActionPayload> CODEC =
                StreamCodec.ofMember((p, buf) -> {
                    buf.writeVarInt(p.action);
                    buf.writeVarInt(p.trackIndex);
                    buf.writeFloat(p.volume);
                    buf.writeVarLong(p.seekMs);
                }, buf -> new AdminActionPayload(
                        buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readVarLong()));

        @Override
        public Type<AdminActionPayload> type() { return ID; }
    }

    /** Client → server: change play mode */
    public record ChangeModePayload() implements CustomPacketPayload {
        public static final Type<ChangeModePayload> ID = new Type<>(id("change_mode"));

        /**
         * Nothing is written: the packet's type alone asks the server to advance the play mode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ChangeModePayload> CODEC =
                StreamCodec.ofMember((p, buf) -> {}, buf -> new ChangeModePayload());

        @Override
        public Type<ChangeModePayload> type() { return ID; }
    }

    /** Client → server: upload start (file metadata) */
    public record UploadStartPayload(String fileName, long totalSize,
                                     int totalChunks) implements CustomPacketPayload {
        public static final Type<UploadStartPayload> ID = new Type<>(id("upload_start"));

        public static final StreamCodec<RegistryFriendlyByteBuf, UploadStartPayload> CODEC =
                StreamCodec.ofMember((p, buf) -> {
                    buf.writeUtf(p.fileName);
                    buf.writeVarLong(p.totalSize);
                    // totalChunks is what the server stores as the expected chunk count for
                    // fileName.
                    buf.writeVarInt(p.totalChunks);
                }, buf -> new UploadStartPayload(
                        buf.readUtf(), buf.readVarLong(), buf.readVarInt()));

        @Override
        public Type<UploadStartPayload> type() { return ID; }
    }

    /** Client → server: upload file chunk */
    public record UploadChunkPayload(String fileName, int chunkIndex,
                                     byte[] data) implements CustomPacketPayload {
        public static final Type<UploadChunkPayload> ID = new Type<>(id("upload_chunk"));

        /**
         * Same length-prefixed byte layout as FileChunkPayload, read inline with the same bounds
         * check.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, UploadChunkPayload> CODEC =
                StreamCodec.ofMember((p, buf) -> {
                    buf.writeUtf(p.fileName);
                    buf.writeVarInt(p.chunkIndex);
                    buf.writeVarInt(p.data.length);
                    buf.writeBytes(p.data);
                }, buf -> {
                    // Local variables fix the read order explicitly before the length is checked.
                    String fn = buf.readUtf();
                    int ci = buf.readVarInt();
                    int len = buf.readVarInt();
                    // A negative or too-large length throws before allocation, so a malformed
                    // chunk fails at decode time and never reaches the upload handler's size
                    // check.
                    if (len < 0 || len > buf.readableBytes()) {
                        throw new IndexOutOfBoundsException("Invalid byte array length: " + len);
                    }
                    byte[] d = new byte[len];
                    buf.readBytes(d);
                    return new UploadChunkPayload(fn, ci, d);
                });

        @Override
        public Type<UploadChunkPayload> type() { return ID; }
    }
}
