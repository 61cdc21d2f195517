/*
 * Keeps a per-server cache of OGG tracks sent by the server and plays them as client sounds. The
 * sync starts when `done` receives a `changed` of -1: `request` sends the hashes of cached tracks
 * to the server. `chunk` then rebuilds each track in order, checks its SHA-256 hex, writes it to
 * the cache and registers it with the sound manager, and a final `done` checks the whole catalogue
 * before `prune` deletes stale files. `play`, `stop`, `playlist` and `navigate` share the static
 * maps and playlist fields below. `TickHandler` ages those sounds each tick, replays them after a
 * mute and moves the playlist on when a track ends.
 */
package com.torvavik;

import com.torvavik.mixin.SoundManagerAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ClientMusic {
    /**
     * In-progress downloads keyed by track id. An entry is created on the first accepted chunk and
     * removed when it completes, when a chunk does not fit, or when a sync ends.
     */
    private static final Map<String, Download> downloads = new HashMap<>();
    /**
     * Reassigned as a side effect of every `cache()` call.
     */
    private static String currentServer = "";
    /**
     * Time in milliseconds of the last missing-track warning, so `play` prints at most one warning
     * per 3 seconds.
     */
    private static long lastWarning;
    /**
     * Ids started since the last full stop, so that a full stop can silence each of them by id.
     */
    private static final Set<String> played = new HashSet<>();
    /**
     * Identity maps, because each sound instance is its own key. The value keeps the original
     * packet so the sound can be replayed after a mute.
     */
    private static final Map<SimpleSoundInstance, Network.Play> active = new IdentityHashMap<>();
    /**
     * Ticks since each instance started. It holds the same keys as `active`.
     */
    private static final Map<SimpleSoundInstance, Integer> ages = new IdentityHashMap<>();
    private static boolean muted;
    private static PlaylistState playlist;
    /**
     * The sound instance of the playlist track now playing. The tick handler watches it to detect
     * the end of the track.
     */
    private static SimpleSoundInstance currentTrack;
    private static int trackTicks;

    /**
     * The server field, or "singleplayer" when there is no server data, is hashed and cut to 16
     * hex characters, so each server gets its own cache directory. The path is recomputed on every
     * call.
     */
    private static Path cache() {
        var mc = Minecraft.m_91087_();
        var key = mc.m_91089_() == null ? "singleplayer" : mc.m_91089_().f_105363_;
        currentServer = Library.hash(key.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        return FMLPaths.GAMEDIR.get().resolve("torvavik/cache").resolve(currentServer);
    }

    /**
     * A `changed` of -1 starts a sync. Any other value marks the end of one. If the count of
     * hashes differs from `total`, or a download is still pending, partial downloads are dropped
     * and the cache is left untouched.
     */
    static void done(Network.SyncDone p) {
        if (p.changed() == -1) {
            request();
            return;
        }
        if (p.total() != p.hashes().size() || !downloads.isEmpty()) {
            downloads.clear();
            message("LC Music: sincronizacao incompleta; cache preservado. Tente /torvavik sync novamente.");
            return;
        }
        var root = cache();
        try {
            for (var entry : p.hashes().entrySet()) {
                // Every listed entry must have a valid id and a 64-character lowercase hex hash.
                // Its cached file must exist and hash to that value, otherwise the IOException
                // skips pruning, so nothing is deleted after a failed sync.
                if (!Library.ID.matcher(entry.getKey()).matches() || !entry.getValue().matches("[0-9a-f]{64}"))
                    throw new IOException("catalogo invalido");
                // The normalize and `startsWith` check rejects any id that would resolve outside
                // the cache root.
                var file = root.resolve(entry.getKey() + ".ogg").normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)
                        || !Library.hash(Files.readAllBytes(file)).equals(entry.getValue()))
                    throw new IOException("musica ausente: " + entry.getKey());
            }
            var removed = prune(root, p.hashes().keySet());
            message("LC Music: sincronizacao concluida. " + p.changed() + " nova(s) ou alterada(s), "
                    + removed + " removida(s).");
        } catch (IOException e) {
            message("LC Music: falha ao concluir a limpeza do cache: " + e.getMessage());
        }
        // Reached after both success and failure inside the try.
        downloads.clear();
    }

    /**
     * Deletes cached `.ogg` files whose id is not in `keep`, stops and unregisters each one, then
     * removes empty subdirectories. Returns the number of files deleted.
     */
    private static int prune(Path root, Set<String> keep) throws IOException {
        if (!Files.isDirectory(root)) return 0;
        int removed = 0;
        List<Path> files;
        try (var paths = Files.walk(root)) {
            // The listing is collected first so that files are not deleted while the walk stream
            // is still open.
            files = paths.filter(Files::isRegularFile).toList();
        }
        for (var file : files) {
            // `isRegularFile` follows links, so symbolic links are filtered out here and never
            // deleted.
            if (Files.isSymbolicLink(file) || !file.getFileName().toString().endsWith(".ogg")) continue;
            // Ids are relative paths with forward slashes and no extension. For example,
            // root/a/b.ogg becomes "a/b".
            var id = root.relativize(file).toString().replace('\\', '/');
            id = id.substring(0, id.length() - 4);
            if (!Library.ID.matcher(id).matches() || keep.contains(id)) continue;
            // The track is stopped before its file is deleted. Both registry entries that
            // `install` created are then removed.
            stop(new Network.Stop(id));
            Files.delete(file);
            var access = (SoundManagerAccessor) Minecraft.m_91087_().m_91106_();
            access.torvavik$registry().remove(new ResourceLocation("torvavik", id));
            access.torvavik$soundCache().remove(new ResourceLocation("torvavik", "sounds/" + id + ".ogg"));
            removed++;
        }
        List<Path> dirs;
        try (var paths = Files.walk(root)) {
            // Reverse order puts each child directory before its parent, since root/a/b sorts
            // after root/a. A parent emptied by removing its children is therefore deleted in the
            // same pass.
            dirs = paths.filter(Files::isDirectory).sorted(Comparator.reverseOrder()).toList();
        }
        for (var dir : dirs) {
            // The root itself is kept even when it is empty.
            if (!dir.equals(root)) {
                try (var contents = Files.list(dir)) {
                    if (contents.findAny().isEmpty()) Files.delete(dir);
                }
            }
        }
        return removed;
    }

    private static void request() {
        var hashes = new HashMap<String, String>();
        var dir = cache();
        try {
            if (Files.isDirectory(dir)) {
                try (var paths = Files.walk(dir)) {
                    // At most MAX_TRACKS files are reported. Files over MAX_FILE (16 MiB) are left
                    // out of the report.
                    for (var path : paths.filter(Files::isRegularFile).limit(Library.MAX_TRACKS).toList()) {
                        var id = dir.relativize(path).toString().replace('\\', '/');
                        if (!id.endsWith(".ogg")) continue;
                        id = id.substring(0, id.length() - 4);
                        if (Library.ID.matcher(id).matches() && Files.size(path) <= Library.MAX_FILE)
                            hashes.put(id, Library.hash(Files.readAllBytes(path)));
                    }
                }
            }
        } catch (IOException e) {
            message("LC Music: falha ao verificar cache: " + e.getMessage());
        }
        // Sent even when the map is empty or a read failed midway, so the server still gets
        // whatever was hashed.
        Network.CHANNEL.sendToServer(new Network.SyncRequest(hashes));
    }

    /**
     * Drops a chunk with an invalid id, a total outside 1 to MAX_FILE, a negative offset, empty
     * data, or data that would run past the total.
     */
    static void chunk(Network.SongChunk p) {
        if (!Library.ID.matcher(p.id()).matches() || p.total() <= 0 || p.total() > Library.MAX_FILE
                || p.offset() < 0 || p.offset() + p.data().length > p.total() || p.data().length == 0) return;
        // The first chunk allocates a buffer of the full size.
        var d = downloads.computeIfAbsent(p.id(), k -> new Download(p.total(), p.sha()));
        // Chunks must arrive strictly in order, because the offset must equal `next`. With total
        // 100, after the chunk 0–40 only offset 40 is accepted. Any mismatch discards the
        // download, and it can only restart from offset 0.
        if (d.bytes.length != p.total() || !d.sha.equals(p.sha()) || p.offset() != d.next) {
            downloads.remove(p.id());
            return;
        }
        System.arraycopy(p.data(), 0, d.bytes, p.offset(), p.data().length);
        d.next += p.data().length;
        if (d.next != d.bytes.length) return;
        // The entry is removed before the hash check, so a corrupt download does not linger.
        downloads.remove(p.id());
        if (!Library.hash(d.bytes).equals(d.sha)) {
            message("LC Music: hash invalido para " + p.id());
            return;
        }
        try {
            var root = cache();
            var file = root.resolve(p.id() + ".ogg").normalize();
            if (!file.startsWith(root)) return;
            Files.createDirectories(file.getParent());
            // Write to a temp file first so only complete, verified bytes reach the final path.
            var temp = Files.createTempFile(file.getParent(), "song-", ".tmp");
            try {
                Files.write(temp, d.bytes);
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            } finally { Files.deleteIfExists(temp); }
            // The new file is registered at once, so it can be played without a restart.
            install(p.id(), file);
        } catch (IOException e) {
            message("LC Music: falha ao salvar " + p.id() + ": " + e.getMessage());
        }
    }

    /**
     * The cached file is re-read and re-hashed on every play, so a stale or altered file is
     * treated as not downloaded.
     */
    static void play(Network.Play p) {
        if (!Library.ID.matcher(p.id()).matches()) return;
        var file = cache().resolve(p.id() + ".ogg").normalize();
        boolean available = false;
        try {
            available = file.startsWith(cache()) && Files.isRegularFile(file)
                    && Files.size(file) <= Library.MAX_FILE
                    && Library.hash(Files.readAllBytes(file)).equals(p.sha());
        } catch (IOException ignored) {}
        if (!available) {
            if (System.currentTimeMillis() - lastWarning > 3000L) {
                message("LC Music: musica '" + p.id() + "' nao baixada. Use /torvavik sync.");
                lastWarning = System.currentTimeMillis();
            }
            return;
        }
        install(p.id(), file);
        var mc = Minecraft.m_91087_();
        // Compared against a squared radius below, so this is the squared distance from the
        // player.
        var distance = mc.f_91074_.m_20182_().m_82531_(p.x(), p.y(), p.z());
        var volume = p.volume();
        // The radius is 16 blocks or 16 × volume, whichever is larger. Volume 2 gives 32, so the
        // limit is 1024. Beyond it the sound is skipped, or played at the packet's minimum volume
        // if that is positive.
        if (distance > Math.pow(Math.max(16, 16 * volume), 2)) {
            if (p.minimum() <= 0) return;
            volume = p.minimum();
        }
        var sound = new SimpleSoundInstance(new ResourceLocation("torvavik", p.id()), SoundSource.RECORDS,
                volume, p.pitch(), RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.LINEAR,
                p.x(), p.y(), p.z(), false);
        mc.m_91106_().m_120367_(sound);
        // Each new instance starts at age 0, so the tick handler gives it a grace period before
        // checking it.
        active.put(sound, p);
        ages.put(sound, 0);
        played.add(p.id());
        // Any play of a playlist id, including one sent by the server, becomes the track the tick
        // handler watches.
        if (playlist != null && playlist.ids.contains(p.id())) {
            currentTrack = sound;
            trackTicks = 0;
        }
    }

    static void stop(Network.Stop p) {
        var manager = Minecraft.m_91087_().m_91106_();
        // An empty id means stop everything and end the playlist. A non-empty id that fails the
        // pattern is ignored.
        if (p.id().isEmpty()) {
            playlist = null;
            currentTrack = null;
            for (var id : played) manager.m_120386_(new ResourceLocation("torvavik", id), SoundSource.RECORDS);
            played.clear();
            active.clear();
            ages.clear();
        } else if (Library.ID.matcher(p.id()).matches()) {
            if (playlist != null && playlist.ids.contains(p.id())) {
                // Stopping a playlist track ends the playlist, so the tick handler
                // does not advance to the next track.
                playlist = null;
                currentTrack = null;
            }
            manager.m_120386_(new ResourceLocation("torvavik", p.id()), SoundSource.RECORDS);
            played.remove(p.id());
            // Removes every instance of that id, then trims `ages` so both maps keep the same
            // keys.
            active.keySet().removeIf(s -> s.m_7904_().equals(new ResourceLocation("torvavik", p.id())));
            ages.keySet().retainAll(active.keySet());
        }
    }

    /**
     * Ids and hashes are paired by index. Every track must verify against the cache before
     * anything already playing is stopped. Otherwise the current playback continues and a sync
     * hint is shown.
     */
    static void playlist(Network.Playlist p) {
        if (p.ids().isEmpty() || p.ids().size() != p.hashes().size()) return;
        for (int i = 0; i < p.ids().size(); i++) {
            var id = p.ids().get(i);
            var file = cache().resolve(id + ".ogg").normalize();
            try {
                if (!Library.ID.matcher(id).matches() || !file.startsWith(cache()) || !Files.isRegularFile(file)
                        || !Library.hash(Files.readAllBytes(file)).equals(p.hashes().get(i))) {
                    message("LC Music: playlist requer sincronizacao. Use /torvavik sync.");
                    return;
                }
            } catch (IOException ignored) {
                message("LC Music: playlist requer sincronizacao. Use /torvavik sync.");
                return;
            }
        }
        // The full stop clears the previous playlist and sounds before the new state is installed.
        stop(new Network.Stop(""));
        playlist = new PlaylistState(p.ids(), p.hashes(), p.shuffle(), p.repeat());
        startNext();
    }

    /**
     * Does not move the index. Callers advance it first. When the order is used up, the playlist
     * ends or, with repeat, starts a new cycle. History is capped at 1024 entries by dropping the
     * oldest and shifting the position with it.
     */
    private static void startNext() {
        if (playlist == null) return;
        if (playlist.index >= playlist.order.size()) {
            if (!playlist.repeat) {
                playlist = null;
                currentTrack = null;
                return;
            }
            playlist.newCycle();
        }
        var id = playlist.currentId();
        playlist.history.add(id);
        playlist.historyPosition = playlist.history.size() - 1;
        if (playlist.history.size() > 1024) {
            playlist.history.remove(0);
            playlist.historyPosition--;
        }
        playTrack(id);
    }

    /**
     * With duplicate ids, `indexOf` finds the first, so its hash is used. The track plays at the
     * player's current position.
     */
    private static void playTrack(String id) {
        var sha = playlist.hashes.get(playlist.ids.indexOf(id));
        var mc = Minecraft.m_91087_();
        var pos = mc.f_91074_.m_20182_();
        play(new Network.Play(id, sha, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1f, 1f, 0f));
    }

    /**
     * The current instance is stopped and forgotten first. "Next" replays forward through history
     * if the user had gone back, and otherwise advances the order. "Previous" stays at the first
     * history entry and replays it. Neither replay appends to history.
     */
    static void navigate(Network.Navigate p) {
        if (playlist == null) {
            message("LC Music: nenhuma playlist em reproducao.");
            return;
        }
        if (currentTrack != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(currentTrack);
            active.remove(currentTrack);
            ages.remove(currentTrack);
        }
        currentTrack = null;
        if (p.next()) {
            if (playlist.historyPosition + 1 < playlist.history.size()) {
                playlist.historyPosition++;
                playTrack(playlist.history.get(playlist.historyPosition));
            } else {
                playlist.index++;
                startNext();
            }
        } else {
            if (playlist.historyPosition > 0) playlist.historyPosition--;
            // History is never empty while a playlist exists, because creating one always runs
            // `startNext`, which adds an entry or clears the playlist.
            playTrack(playlist.history.get(playlist.historyPosition));
        }
    }

    private static final class PlaylistState {
        final List<String> ids;
        final List<String> hashes;
        final boolean shuffle;
        final boolean repeat;
        /**
         * The permutation of `ids` for the current cycle. `index` points into it.
         */
        List<String> order;
        int index;
        final List<String> history = new ArrayList<>();
        /**
         * Stays at -1 only until the first track is added.
         */
        int historyPosition = -1;

        PlaylistState(List<String> ids, List<String> hashes, boolean shuffle, boolean repeat) {
            this.ids = List.copyOf(ids);
            this.hashes = List.copyOf(hashes);
            this.shuffle = shuffle;
            this.repeat = repeat;
            newCycle();
        }

        /**
         * With shuffle and repeat, each cycle gets a fresh order.
         */
        void newCycle() {
            order = new ArrayList<>(ids);
            if (shuffle) Collections.shuffle(order);
            index = 0;
        }

        String currentId() {
            return order.get(index);
        }
    }

    @Mod.EventBusSubscriber(modid = "torvavik", value = Dist.CLIENT)
    public static final class TickHandler {
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // Runs once per tick, in the END phase.
            if (event.phase != TickEvent.Phase.END) return;
            var mc = Minecraft.m_91087_();
            // Without a level, all playback state is reset.
            if (mc.f_91073_ == null) {
                active.clear(); ages.clear(); played.clear(); playlist = null; currentTrack = null; muted = false; return;
            }
            boolean off = mc.f_91066_.m_92147_(SoundSource.RECORDS) <= 0f
                    || mc.f_91066_.m_92147_(SoundSource.MASTER) <= 0f;
            // While either volume is zero or below, ages and the playlist are frozen.
            if (off) { muted = true; return; }
            if (muted) {
                muted = false;
                // On unmute, each tracked sound is replayed from its stored packet as a new
                // instance. `play` re-verifies it and sets `currentTrack` again for playlist ids.
                var resume = new ArrayList<>(active.values());
                active.clear();
                ages.clear();
                for (var song : resume) play(song);
                return;
            }
            var manager = mc.m_91106_();
            // Ages grow by one each tick. After 10 ticks, an instance the manager no longer
            // reports is dropped, so a sound that has not started yet is not removed too early.
            active.keySet().removeIf(s -> {
                int age = ages.merge(s, 1, Integer::sum);
                if (age > 10 && !manager.m_120403_(s)) { ages.remove(s); return true; }
                return false;
            });
            if (playlist == null || currentTrack == null) return;
            // The same 10-tick grace applies, then the playlist advances as if "next" were
            // pressed.
            if (++trackTicks > 10 && !manager.m_120403_(currentTrack)) {
                currentTrack = null;
                navigate(new Network.Navigate(true));
            }
        }
    }

    /**
     * Registers up to MAX_TRACKS cached files with valid ids. Read errors are ignored.
     */
    public static void installAll() {
        var dir = cache();
        if (!Files.isDirectory(dir)) return;
        try (var files = Files.walk(dir)) {
            for (var file : files.filter(Files::isRegularFile).limit(Library.MAX_TRACKS).toList()) {
                var id = dir.relativize(file).toString().replace('\\', '/');
                if (!id.endsWith(".ogg")) continue;
                id = id.substring(0, id.length() - 4);
                if (Library.ID.matcher(id).matches()) install(id, file);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Registers the id as a sound event with a single file entry, and adds a resource under
     * sounds/<id>.ogg whose stream opens the cached file on each read. For id "a/b" this gives
     * torvavik:a/b and torvavik:sounds/a/b.ogg. If the minecraft:sounds.json resource is absent,
     * only the registry is updated.
     */
    private static void install(String id, Path file) {
        var mc = Minecraft.m_91087_();
        var access = (SoundManagerAccessor) mc.m_91106_();
        var event = new ResourceLocation("torvavik", id);
        var audio = new ResourceLocation("torvavik", "sounds/" + id + ".ogg");
        var sounds = new WeighedSoundEvents(event, null);
        sounds.m_120451_(new Sound(event.toString(), ConstantFloat.m_146458_(1f), ConstantFloat.m_146458_(1f), 1,
                Sound.Type.FILE, true, false, 16));
        access.torvavik$registry().put(event, sounds);
        mc.m_91098_().m_213713_(new ResourceLocation("minecraft", "sounds.json"))
                .ifPresent(source -> access.torvavik$soundCache()
                        .put(audio, new Resource(source.m_247173_(), () -> Files.newInputStream(file))));
    }

    /**
     * Dropped silently when there is no player.
     */
    private static void message(String s) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_213846_(Component.m_237113_(s));
    }

    private static final class Download {
        final byte[] bytes;
        final String sha;
        /**
         * Bytes received so far, which is also the next offset expected.
         */
        int next;
        Download(int size, String hash) {
            bytes = new byte[size];
            sha = hash;
        }
    }
}
