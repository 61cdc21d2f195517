package com.torvavik;

import console.Console;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Each command through the console host, then the rules the commands rest on. */
class TorvaVikTest {
    @TempDir Path dir;

    @BeforeEach
    void songs() throws IOException {
        song(dir, "one", "1");
        song(dir, "rock/a", "a".repeat(50_000));
        song(dir, "rock/b", "b");
    }

    static Path song(Path game, String id, String body) throws IOException {
        var file = game.resolve("torvavik/songs/" + id + ".ogg");
        Files.createDirectories(file.getParent());
        return Files.writeString(file, "OggS" + body);
    }

    static Path cached(Path game, String id) {
        return game.resolve("torvavik/cache/" + Library.hash("singleplayer".getBytes()).substring(0, 16) + "/" + id + ".ogg");
    }

    static String printed(Executable code) throws Throwable {
        var buffer = new ByteArrayOutputStream();
        var out = System.out;
        System.setOut(new PrintStream(buffer, true));
        try {
            code.execute();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    static void has(String out, String... parts) {
        for (var part : parts) assertTrue(out.contains(part), () -> "no '" + part + "' in:\n" + out);
    }

    static List<String> played(String out) {
        return out.lines().filter(l -> l.startsWith("[sound] play ")).map(l -> l.split(" ")[2].substring("torvavik:".length())).toList();
    }

    String run(int op, String... lines) throws Throwable {
        return printed(() -> Console.run(dir, op, new BufferedReader(new StringReader(String.join("\n", lines)))));
    }

    @Test
    void modLoads() throws Throwable {
        has(run(4, "?torvavik "), "[host] mixin configs: torvavik.mixins.json", "[host] built mod com.torvavik.TorvaVik",
                "[host] registered com.torvavik.ClientMusic$TickHandler", "[sync, stop, playlist, play]");
    }

    @Test
    void syncSendsChangedSongsAndPrunes() throws Throwable {
        var stale = cached(dir, "old");
        Files.createDirectories(stale.getParent());
        Files.writeString(stale, "OggSold");
        has(run(4, "/torvavik sync", "/torvavik sync"),
                "sincronizacao concluida. 3 nova(s) ou alterada(s), 1 removida(s).", "sincronizacao concluida. 0 nova(s) ou alterada(s), 0 removida(s).");
        assertEquals(Files.readString(dir.resolve("torvavik/songs/rock/a.ogg")), Files.readString(cached(dir, "rock/a")));
        assertFalse(Files.exists(stale));
    }

    @Test
    void playWithValuesOrNotCachedOrUnknown() throws Throwable {
        has(run(4, "/torvavik play one @s", "/torvavik sync", "/torvavik play one @s 1 64 2 0.5 1.5", "/torvavik play nope @s", "/torvavik play Bad!Id @s", "server /torvavik play one @a"),
                "[chat] LC Music: musica 'one' nao baixada. Use /torvavik sync.",
                "[sound] play torvavik:one (5 bytes) volume 0.50 pitch 1.50 at 1.0 64.0 2.0\n-> 1\n-> 0\n-> 0\n[sound] play torvavik:one (5 bytes) volume 1.00 pitch 1.00 at 0.0 64.0 0.0\n-> 1");
    }

    @Test
    void outOfRangeIsSkippedOrPlayedAtMinimum() throws Throwable {
        has(run(4, "/torvavik sync", "/torvavik play one @s 20 64 0", "/torvavik play one @s 20 64 0 2", "/torvavik play one @s 40 64 0 1 1 0.25"),
                "-> 1\n-> 1\n[sound] play torvavik:one (5 bytes) volume 2.00", "volume 0.25 pitch 1.00 at 40.0 64.0 0.0");
    }

    @Test
    void stopOneSongOrAllAndThePlaylist() throws Throwable {
        has(run(4, "/torvavik sync", "/torvavik playlist play @s rock", "/torvavik play one @s", "/torvavik stop @s one", "/torvavik stop", "/torvavik playlist next @s"),
                "[sound] stop torvavik:one\n-> 1\n[sound] stop torvavik:rock/a\n-> 1\n[chat] LC Music: nenhuma playlist em reproducao.");
    }

    @Test
    void playlistPlaysTheFolderOnceInOrder() throws Throwable {
        var out = run(4, "/torvavik sync", "/torvavik playlist play @s rock", "finish", "tick 11", "finish", "tick 11");
        assertEquals(List.of("rock/a", "rock/b"), played(out));
        song(dir, "rock/c", "c");
        out = run(4, "/torvavik play one @s", "/torvavik playlist play @s rock", "/torvavik playlist play @s nope");
        has(out, "[chat] LC Music: playlist requer sincronizacao. Use /torvavik sync.", "[failure] LC Music: playlist vazia ou inexistente: nope");
        assertFalse(out.contains("[sound] stop"), out);
    }

    @Test
    void nextAndPrevWalkTheHistory() throws Throwable {
        var out = run(4, "/torvavik playlist next @s", "/torvavik sync", "/torvavik playlist play @s rock false true",
                "/torvavik playlist next @s", "/torvavik playlist next @s", "/torvavik playlist prev @s",
                "/torvavik playlist prev @s", "/torvavik playlist prev @s", "/torvavik playlist next @s");
        has(out, "[chat] LC Music: nenhuma playlist em reproducao.");
        assertEquals(List.of("rock/a", "rock/b", "rock/a", "rock/b", "rock/a", "rock/a", "rock/b"), played(out));
    }

    @Test
    void clientTicksAdvanceMuteResumeAndReset() throws Throwable {
        var out = run(4, "/torvavik sync", "/torvavik playlist play @s rock", "finish", "tick 10", "tick",
                "volume master 0", "tick", "volume master 1", "tick", "leave", "tick", "/torvavik playlist next @s");
        assertEquals(List.of("rock/a", "rock/b", "rock/b"), played(out));
        has(out, "[sound] end torvavik:rock/a\n[sound] play torvavik:rock/b", "[sound] stop torvavik:rock/b", "nenhuma playlist em reproducao.");
    }

    @Test
    void suggestsSongIdsAndPlaylistNames() throws Throwable {
        has(run(4, "?torvavik play ", "?/torvavik stop @s r", "?torvavik playlist play @s "), "[one, rock/a, rock/b]\n[rock/a, rock/b]\n[rock]");
    }

    @Test
    void belowOpLevelTwoOnlySyncRuns() throws Throwable {
        var out = run(1, "?torvavik ", "/torvavik sync", "/torvavik play one @s", "/torvavik stop", "/torvavik playlist next @s");
        has(out, "[sync]\n", "sincronizacao concluida");
        assertEquals(3, out.lines().filter(l -> l.startsWith("[error] Unknown or incomplete command")).count(), out);
    }

    @Test
    void reloadRegistersCachedSongsAgain() throws Throwable {
        has(run(4, "/torvavik sync", "reload"), "registered: [torvavik:one, torvavik:rock/a, torvavik:rock/b]");
    }

    @Test
    void scanKeepsValidOggFilesUpToTheCap() throws Exception {
        FMLPaths.GAMEDIR.set(dir);
        song(dir, "Loud/Song", "x");
        song(dir, "bad name", "x");
        Files.writeString(song(dir, "fake", ""), "RIFF");
        Files.createSymbolicLink(dir.resolve("torvavik/songs/link.ogg"), dir.resolve("torvavik/songs/one.ogg"));
        assertEquals(Set.of("one", "rock/a", "rock/b", "loud/song"), Library.scan().keySet());
        for (int i = 0; i < Library.MAX_TRACKS; i++) song(dir, "many/" + i, "");
        assertEquals(Library.MAX_TRACKS, Library.scan().size());
    }

    static FriendlyByteBuf wrote(Consumer<FriendlyByteBuf> write) {
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        write.accept(buffer);
        return buffer;
    }

    @Test
    void messagesReadBackAsWrittenWithinLimits() throws Exception {
        var sha = "f".repeat(64);
        for (Record message : List.of(new Network.SyncRequest(Map.of("rock/a", sha)), new Network.SyncDone(-1, 0, Map.of()),
                new Network.Play("one", sha, 1, 2, 3, 0.5f, 1.5f, 0.25f), new Network.Stop("one"),
                new Network.Playlist(List.of("rock/a"), List.of(sha), true, false))) {
            var buffer = wrote(b -> assertDoesNotThrow(() -> message.getClass().getDeclaredMethod("write", FriendlyByteBuf.class).invoke(message, b)));
            assertEquals(message, message.getClass().getDeclaredConstructor(FriendlyByteBuf.class).newInstance(buffer));
        }
        var chunk = new Network.SongChunk("one", sha, 10, 4, new byte[] {1, 2});
        var back = new Network.SongChunk(wrote(chunk::write));
        assertEquals(List.of("one", sha, 10, 4), List.of(back.id(), back.sha(), back.total(), back.offset()));
        assertArrayEquals(chunk.data(), back.data());

        var many = new HashMap<String, String>();
        for (int i = 0; i <= Library.MAX_TRACKS; i++) many.put("s" + i, sha);
        assertThrows(IllegalArgumentException.class, () -> new Network.SyncRequest(wrote(new Network.SyncRequest(many)::write)));
        var big = new Network.SongChunk("one", sha, Library.CHUNK + 1, 0, new byte[Library.CHUNK + 1]);
        assertThrows(IllegalArgumentException.class, () -> new Network.SongChunk(wrote(big::write)));
    }

    @Test
    @ExtendWith(InGame.class)
    void chunksOutOfOrderOrMismatchedDropTheDownload() throws Throwable {
        var game = FMLPaths.GAMEDIR.get();
        var data = ("OggS" + "x".repeat(96)).getBytes();
        var sha = Library.hash(data);
        var head = new Network.SongChunk("s", sha, 100, 0, Arrays.copyOfRange(data, 0, 60));
        var tail = new Network.SongChunk("s", sha, 100, 60, Arrays.copyOfRange(data, 60, 100));
        for (var wrong : List.of(new Network.SongChunk("s", sha, 100, 50, tail.data()),
                new Network.SongChunk("s", "0".repeat(64), 100, 60, tail.data()), new Network.SongChunk("s", sha, 120, 60, tail.data()))) {
            ClientMusic.chunk(head);
            ClientMusic.chunk(wrong);
            ClientMusic.chunk(tail);
            assertFalse(Files.exists(cached(game, "s")));
        }
        ClientMusic.chunk(head);
        ClientMusic.chunk(tail);
        assertArrayEquals(data, Files.readAllBytes(cached(game, "s")));

        has(printed(() -> ClientMusic.chunk(new Network.SongChunk("t", sha, 4, 0, "OggS".getBytes()))), "[chat] LC Music: hash invalido para t");
        assertFalse(Files.exists(cached(game, "t")));
    }

    @Test
    @ExtendWith(InGame.class)
    void unfinishedOrUnverifiedSyncDeletesNothing() throws Throwable {
        var game = FMLPaths.GAMEDIR.get();
        var kept = cached(game, "kept");
        Files.createDirectories(kept.getParent());
        Files.writeString(kept, "OggSk");
        Files.writeString(cached(game, "one"), "OggS1");
        var catalog = Map.of("one", Library.hash("OggS1".getBytes()));
        ClientMusic.chunk(new Network.SongChunk("two", catalog.get("one"), 10, 0, new byte[4]));
        var out = printed(() -> {
            ClientMusic.done(new Network.SyncDone(0, 1, catalog));
            ClientMusic.done(new Network.SyncDone(0, 2, catalog));
            ClientMusic.done(new Network.SyncDone(0, 1, Map.of("one", "0".repeat(64))));
            ClientMusic.done(new Network.SyncDone(0, 1, Map.of("gone", "0".repeat(64))));
        });
        assertEquals(2, out.lines().filter(l -> l.contains("sincronizacao incompleta; cache preservado.")).count(), out);
        has(out, "falha ao concluir a limpeza do cache: musica ausente: one", "musica ausente: gone");
        assertTrue(Files.exists(kept));
    }

    /** Runs the test in the console host's class loader, once the host has set up the game, so the mod's code runs with its mixins. */
    static final class InGame implements InvocationInterceptor {
        @Override
        public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call, ExtensionContext context) throws Throwable {
            invocation.skip();
            var type = Console.start(Files.createTempDirectory(Path.of("target"), "game"), 4).loadClass(call.getTargetClass().getName());
            var test = type.getDeclaredMethod(call.getExecutable().getName());
            var constructor = type.getDeclaredConstructor();
            test.setAccessible(true);
            constructor.setAccessible(true);
            try {
                test.invoke(constructor.newInstance());
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
