/*
 * Defines the packets between server and client and the server side of song syncing. The client
 * sends a SyncRequest with the hash it holds for each id; sync rescans the library, streams every
 * song whose hash is missing or different as SongChunk packets, then sends one SyncDone with the
 * changed count, the song total and the full id-to-hash map. Play, Stop, Playlist and Navigate are
 * sent by the commands and carry only ids, hashes and settings, not song bytes. init must run
 * before any packet is sent, since it binds each record to its index and handler.
 */
package com.torvavik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

final class Network {
    /**
     * Protocol version "2" is offered and both sides accept only "2", so a peer with any other
     * version string is refused on this channel.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("torvavik", "main"), () -> "2", "2"::equals, "2"::equals);

    /**
     * Indexes 0 to 6 identify the messages on the wire, so they must stay stable and distinct;
     * only SyncRequest travels client to server, and every handler runs on the main thread.
     */
    static void init() {
        CHANNEL.messageBuilder(SyncRequest.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SyncRequest::write).decoder(SyncRequest::new).consumerMainThread(Network::sync).add();
        CHANNEL.messageBuilder(SongChunk.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SongChunk::write).decoder(SongChunk::new).consumerMainThread((m, c) -> ClientMusic.chunk(m)).add();
        CHANNEL.messageBuilder(SyncDone.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncDone::write).decoder(SyncDone::new).consumerMainThread((m, c) -> ClientMusic.done(m)).add();
        CHANNEL.messageBuilder(Play.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Play::write).decoder(Play::new).consumerMainThread((m, c) -> ClientMusic.play(m)).add();
        CHANNEL.messageBuilder(Stop.class, 4, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Stop::write).decoder(Stop::new).consumerMainThread((m, c) -> ClientMusic.stop(m)).add();
        CHANNEL.messageBuilder(Playlist.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Playlist::write).decoder(Playlist::new).consumerMainThread((m, c) -> ClientMusic.playlist(m)).add();
        // Navigate has no write method or buffer constructor, so its single boolean is encoded and
        // decoded inline here.
        CHANNEL.messageBuilder(Navigate.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, b) -> b.writeBoolean(m.next)).decoder(b -> new Navigate(b.readBoolean())).consumerMainThread((m, c) -> ClientMusic.navigate(m)).add();
    }

    record SyncRequest(Map<String, String> hashes) {
        SyncRequest(FriendlyByteBuf b) { this(readHashes(b)); }
        /**
         * Writes the count, then each id (up to 100 characters) followed by its hash (up to 64);
         * readHashes consumes exactly this layout.
         */
        void write(FriendlyByteBuf b) {
            b.m_130130_(hashes.size());
            hashes.forEach((id, sha) -> { b.m_130072_(id, 100); b.m_130072_(sha, 64); });
        }
        private static Map<String, String> readHashes(FriendlyByteBuf b) {
            int n = b.m_130242_();
            // The count is checked against the library's track cap before any entry is read, so a
            // bad count cannot drive an unbounded read loop.
            if (n < 0 || n > Library.MAX_TRACKS) throw new IllegalArgumentException("Too many hashes");
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < n; i++) map.put(b.m_130136_(100), b.m_130136_(64));
            return map;
        }
    }

    /**
     * total is the whole song length and offset is where data starts within it, so the receiver
     * can place each part; decoding refuses more than CHUNK bytes of data.
     */
    record SongChunk(String id, String sha, int total, int offset, byte[] data) {
        SongChunk(FriendlyByteBuf b) { this(b.m_130136_(100), b.m_130136_(64), b.m_130242_(), b.m_130242_(), b.m_130101_(Library.CHUNK)); }
        void write(FriendlyByteBuf b) {
            b.m_130072_(id, 100); b.m_130072_(sha, 64); b.m_130130_(total); b.m_130130_(offset); b.m_130087_(data);
        }
    }

    record SyncDone(int changed, int total, Map<String, String> hashes) {
        /**
         * The hash map uses the same layout as SyncRequest, so both share readHashes and its
         * 256-entry limit.
         */
        SyncDone(FriendlyByteBuf b) { this(b.m_130242_(), b.m_130242_(), SyncRequest.readHashes(b)); }
        void write(FriendlyByteBuf b) {
            b.m_130130_(changed); b.m_130130_(total); b.m_130130_(hashes.size());
            hashes.forEach((id, sha) -> { b.m_130072_(id, 100); b.m_130072_(sha, 64); });
        }
    }

    record Play(String id, String sha, double x, double y, double z, float volume, float pitch, float minimum) {
        Play(FriendlyByteBuf b) { this(b.m_130136_(100), b.m_130136_(64), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(), b.readFloat()); }
        void write(FriendlyByteBuf b) {
            b.m_130072_(id, 100); b.m_130072_(sha, 64); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z);
            b.writeFloat(volume); b.writeFloat(pitch); b.writeFloat(minimum);
        }
    }

    record Stop(String id) {
        Stop(FriendlyByteBuf b) { this(b.m_130136_(100)); }
        void write(FriendlyByteBuf b) { b.m_130072_(id, 100); }
    }

    record Playlist(List<String> ids, List<String> hashes, boolean shuffle, boolean repeat) {
        Playlist(FriendlyByteBuf b) { this(readList(b), readList(b), b.readBoolean(), b.readBoolean()); }
        void write(FriendlyByteBuf b) { writeList(b, ids); writeList(b, hashes); b.writeBoolean(shuffle); b.writeBoolean(repeat); }
        private static List<String> readList(FriendlyByteBuf b) {
            int n = b.m_130242_();
            // ids and hashes travel as two separate lists read in that order, and callers build
            // them so index i of each describes the same song.
            if (n < 0 || n > Library.MAX_TRACKS) throw new IllegalArgumentException("Playlist too large");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < n; i++) out.add(b.m_130136_(100));
            return out;
        }
        private static void writeList(FriendlyByteBuf b, List<String> values) {
            b.m_130130_(values.size());
            for (String value : values) b.m_130072_(value, 100);
        }
    }

    record Navigate(boolean next) {}

    /**
     * Runs once per request on the server thread; a null sender means the packet did not come from
     * a player, and it is ignored.
     */
    private static void sync(SyncRequest message, Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player == null) return;
        try {
            Map<String, byte[]> songs = Library.scan();
            int changed = 0;
            Map<String, String> server = new TreeMap<>();
            for (var entry : songs.entrySet()) {
                byte[] data = entry.getValue();
                String sha = Library.hash(data);
                server.put(entry.getKey(), sha);
                // A song the client does not list gives null here, which never equals the hash, so
                // new songs are sent as well as changed ones.
                if (sha.equals(message.hashes.get(entry.getKey()))) continue;
                changed++;
                // Splits the song into CHUNK slices, e.g. a 60000-byte file goes out at offsets 0,
                // 24576 and 49152, the last slice 10848 bytes long.
                for (int offset = 0; offset < data.length; offset += Library.CHUNK) {
                    byte[] part = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + Library.CHUNK));
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new SongChunk(entry.getKey(), sha, data.length, offset, part));
                }
            }
            // Sent after every chunk for this player; the map lists every scanned song, not only
            // the changed ones.
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncDone(changed, songs.size(), server));
        } catch (Exception e) {
            // Any scan or hash failure ends the sync with no SyncDone, and the exception message
            // is passed to the player.
            player.m_213846_(Component.m_237113_("LC Music: falha ao ler musicas: " + e.getMessage()));
        }
    }
}
