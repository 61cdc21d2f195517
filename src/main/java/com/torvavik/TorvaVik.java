/*
 * Forge mod entry point that wires up networking and registers the /torvavik command tree. Each
 * command branch parses its arguments, then a private handler validates ids against Library.ID,
 * rescans the library where it needs bytes or hashes, and sends one packet per target player.
 * Handlers return the number of targets as the command result, or 0 when validation, lookup or the
 * scan fails. Tab suggestions for song ids and playlist names also come from a fresh scan, so they
 * reflect files added to the songs folder without a restart.
 */
package com.torvavik;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod("torvavik")
public class TorvaVik {
    /**
     * Network.init runs in the constructor so the channel's messages are registered before any
     * command can send one.
     */
    public TorvaVik() {
        Network.init();
        MinecraftForge.EVENT_BUS.addListener(this::commands);
    }

    private void commands(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("torvavik");
        // sync has no requires clause, unlike the other branches, and sends a SyncDone with
        // changed set to -1 and an empty map straight to the caller without scanning; a real sync
        // never reports a negative count.
        root.then(Commands.m_82127_("sync")
                .executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Network.SyncDone(-1, 0, Map.of()));
                    return 1;
                }));
        // With no targets the caller alone is stopped; when no id argument is given an empty id is
        // passed.
        root.then(Commands.m_82127_("stop")
                .requires(s -> s.m_6761_(2))
                .executes(c -> stop(List.of(c.getSource().m_81375_()), ""))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(c -> stop(EntityArgument.m_91477_(c, "targets"), ""))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests((c,b) -> SharedSuggestionProvider.m_82970_(songIds(), b))
                                .executes(c -> stop(EntityArgument.m_91477_(c, "targets"), StringArgumentType.getString(c, "id"))))));
        // playlist play takes optional shuffle and then repeat, each false when omitted; next and
        // prev send only a direction flag.
        root.then(Commands.m_82127_("playlist").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("next").then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(c -> navigate(EntityArgument.m_91477_(c, "targets"), true))))
                .then(Commands.m_82127_("prev").then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(c -> navigate(EntityArgument.m_91477_(c, "targets"), false))))
                .then(Commands.m_82127_("play").then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("name", StringArgumentType.word()).suggests((c,b) -> SharedSuggestionProvider.m_82970_(playlistNames(), b))
                                .executes(c -> playlist(c.getSource(), EntityArgument.m_91477_(c, "targets"), StringArgumentType.getString(c, "name"), false, false))
                                .then(Commands.m_82129_("shuffle", BoolArgumentType.bool())
                                        .executes(c -> playlist(c.getSource(), EntityArgument.m_91477_(c, "targets"), StringArgumentType.getString(c, "name"), BoolArgumentType.getBool(c, "shuffle"), false))
                                        .then(Commands.m_82129_("repeat", BoolArgumentType.bool())
                                                .executes(c -> playlist(c.getSource(), EntityArgument.m_91477_(c, "targets"), StringArgumentType.getString(c, "name"), BoolArgumentType.getBool(c, "shuffle"), BoolArgumentType.getBool(c, "repeat")))))))));
        // Without pos the sound is placed at the source's own position; each further optional
        // argument fills one more parameter, with volume and pitch defaulting to 1 and minimum
        // volume to 0. Pitch is limited to 0.5 to 2 and minimum volume to 0 to 1.
        root.then(Commands.m_82127_("play").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((c,b) -> SharedSuggestionProvider.m_82970_(songIds(), b))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(c -> play(c.getSource().m_81371_(), c.getSource().m_230896_(), StringArgumentType.getString(c, "id"),
                                        EntityArgument.m_91477_(c, "targets"), 1f, 1f, 0f))
                                .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                                        .executes(c -> play(Vec3Argument.m_120844_(c, "pos"), null, StringArgumentType.getString(c, "id"),
                                                EntityArgument.m_91477_(c, "targets"), 1f, 1f, 0f))
                                        .then(Commands.m_82129_("volume", FloatArgumentType.floatArg(0f))
                                                .executes(c -> play(Vec3Argument.m_120844_(c, "pos"), null, StringArgumentType.getString(c, "id"),
                                                        EntityArgument.m_91477_(c, "targets"), FloatArgumentType.getFloat(c, "volume"), 1f, 0f))
                                                .then(Commands.m_82129_("pitch", FloatArgumentType.floatArg(0.5f, 2f))
                                                        .executes(c -> play(Vec3Argument.m_120844_(c, "pos"), null, StringArgumentType.getString(c, "id"),
                                                                EntityArgument.m_91477_(c, "targets"), FloatArgumentType.getFloat(c, "volume"), FloatArgumentType.getFloat(c, "pitch"), 0f))
                                                        .then(Commands.m_82129_("minimumVolume", FloatArgumentType.floatArg(0f, 1f))
                                                                .executes(c -> play(Vec3Argument.m_120844_(c, "pos"), null, StringArgumentType.getString(c, "id"),
                                                                        EntityArgument.m_91477_(c, "targets"), FloatArgumentType.getFloat(c, "volume"), FloatArgumentType.getFloat(c, "pitch"), FloatArgumentType.getFloat(c, "minimumVolume"))))))))));
        event.getDispatcher().register(root);
    }

    /**
     * Finds a single id by scanning the whole library, so the cost grows with the folder size;
     * invalid ids, unknown ids and read failures all return 0 with no message.
     */
    private int play(Vec3 pos, ServerPlayer actor, String id, Collection<ServerPlayer> targets, float volume, float pitch, float minimum) {
        if (!Library.ID.matcher(id).matches()) return 0;
        byte[] data;
        String sha;
        try {
            data = Library.scan().get(id);
            if (data == null) return 0;
            sha = Library.hash(data);
        } catch (Exception e) {
            return 0;
        }
        // Every target gets the same packet, with the position taken from the three components of
        // pos.
        for (ServerPlayer target : targets) {
            Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new Network.Play(id, sha,
                    pos.f_82479_, pos.f_82480_, pos.f_82481_, volume, pitch, minimum));
        }
        return targets.size();
    }

    private int stop(Collection<ServerPlayer> targets, String id) {
        // An empty id skips the pattern check and is sent as is; any other id must match
        // Library.ID.
        if (!id.isEmpty() && !Library.ID.matcher(id).matches()) return 0;
        for (ServerPlayer target : targets) {
            Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new Network.Stop(id));
        }
        return targets.size();
    }

    private int playlist(CommandSourceStack source, Collection<ServerPlayer> targets, String name, boolean shuffle, boolean repeat) {
        // Names containing a slash are refused, so a playlist can only be a top-level folder of
        // the songs directory.
        if (!Library.ID.matcher(name).matches() || name.contains("/")) return 0;
        try {
            Map<String, byte[]> songs = Library.scan();
            // Keeps only ids exactly one level under the folder: for name rock, rock/intro is
            // kept, rock/live/a is dropped because another slash follows, and rockabilly/x fails
            // the rock/ prefix.
            List<String> ids = songs.keySet().stream()
                    .filter(id -> id.startsWith(name + "/") && id.indexOf('/', name.length() + 1) < 0)
                    .sorted().toList();
            // An empty result means the folder is missing or holds no accepted songs; the source
            // gets an error and no packet is sent.
            if (ids.isEmpty()) {
                source.m_81352_(Component.m_237113_("LC Music: playlist vazia ou inexistente: " + name));
                return 0;
            }
            // Hashes are mapped from the sorted ids in the same order, which keeps the two lists
            // aligned index by index.
            List<String> hashes = ids.stream().map(id -> Library.hash(songs.get(id))).toList();
            for (ServerPlayer target : targets) {
                Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new Network.Playlist(ids, hashes, shuffle, repeat));
            }
            return targets.size();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("LC Music: falha na playlist: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Sends the flag to each target; true comes from the next branch and false from prev.
     */
    private int navigate(Collection<ServerPlayer> targets, boolean next) {
        for (ServerPlayer target : targets) Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new Network.Navigate(next));
        return targets.size();
    }

    /**
     * Copies the sorted keys for suggestions; a failed scan yields no suggestions instead of an
     * error.
     */
    private List<String> songIds() {
        try { return List.copyOf(Library.scan().keySet()); } catch (Exception e) { return List.of(); }
    }

    /**
     * Takes the first path segment of every nested id, deduplicated and sorted, e.g. rock/intro
     * and rock/live/a both give rock.
     */
    private List<String> playlistNames() {
        try {
            return Library.scan().keySet().stream()
                    .filter(id -> id.contains("/"))
                    .map(id -> id.substring(0, id.indexOf('/')))
                    .distinct().sorted().toList();
        } catch (Exception e) {
            return List.of();
        }
    }
}
