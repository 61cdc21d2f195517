// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final Vec3 position;
    private final int permission;
    /** The players on the server, for selectors. */
    public final List<ServerPlayer> players;

    public CommandSourceStack(ServerPlayer player, Vec3 position, int permission, List<ServerPlayer> players) {
        this.player = player;
        this.position = position;
        this.permission = permission;
        this.players = players;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** The player, or null when the source is none (the server console, a command block). */
    public ServerPlayer m_230896_() {
        return player;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public boolean m_6761_(int level) {
        return permission >= level;
    }

    public void m_81352_(Component message) {
        System.out.println("[failure] " + message.text());
    }
}
