// The console host's game side, loaded beside the game and the mod: a singleplayer game with one player,
// the mod loaded as Forge loads it, and the typed lines run against them.
package console;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public final class Session {
    private static final ServerPlayer player = new ServerPlayer("Dev", new Vec3(0, 64, 0));
    private static final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private static Minecraft client;
    private static CommandSourceStack source;

    public static void start(Path gameDir, int op) throws Exception {
        FMLPaths.GAMEDIR.set(gameDir);
        PackResources vanilla = new PackResources() {};
        var soundsJson = new ResourceLocation("minecraft", "sounds.json");
        client = new Minecraft(location -> location.equals(soundsJson)
                ? Optional.of(new Resource(vanilla, () -> new ByteArrayInputStream("{}".getBytes()))) : Optional.empty());
        join();
        source = new CommandSourceStack(player, player.position, op, List.of(player));
        loadMod();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** Builds the @Mod class and registers the client's @Mod.EventBusSubscriber classes, found by their annotations in the mod's folder. */
    private static void loadMod() throws Exception {
        var loader = Session.class.getClassLoader();
        var root = Path.of(loader.getResource("META-INF/mods.toml").toURI()).getParent().getParent();
        List<Path> files;
        try (var walk = Files.walk(root)) {
            files = walk.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (var file : files) {
            var node = new ClassNode();
            new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
            if (node.visibleAnnotations == null) continue;
            for (var annotation : node.visibleAnnotations) {
                var name = node.name.replace('/', '.');
                if (annotation.desc.equals(Type.getDescriptor(Mod.class))) {
                    Class.forName(name, true, loader).getConstructor().newInstance();
                    System.out.println("[host] built mod " + name);
                } else if (annotation.desc.equals(Type.getDescriptor(Mod.EventBusSubscriber.class))) {
                    var type = Class.forName(name, true, loader);
                    if (!List.of(type.getAnnotation(Mod.EventBusSubscriber.class).value()).contains(Dist.CLIENT)) continue;
                    // Each subscriber is registered on MinecraftForge.EVENT_BUS whatever its bus
                    // setting, unlike Forge, which puts Bus.MOD subscribers on the mod's own event
                    // bus.
                    MinecraftForge.EVENT_BUS.register(type);
                    System.out.println("[host] registered " + name);
                }
            }
        }
    }

    public static void loop(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            try {
                run(line.stripLeading());
            } catch (CommandSyntaxException e) {
                System.out.println("[error] " + e.getMessage());
            } catch (Exception e) {
                System.out.println("[error] " + e);
            }
        }
    }

    private static void run(String line) throws Exception {
        var words = line.split(" +");
        var sounds = client.m_91106_();
        if (line.startsWith("/")) {
            if (client.f_91073_ == null) join();
            System.out.println("-> " + dispatcher.execute(line.substring(1), source));
        } else if (line.startsWith("?")) {
            System.out.println(dispatcher.getCompletionSuggestions(line.substring(1).replaceFirst("^/", ""), source).list());
        } else switch (words[0]) {
            case "server" -> {
                // the server console: no player, the spawn point, every permission
                var console = new CommandSourceStack(null, new Vec3(0, 64, 0), 4, source.players);
                System.out.println("-> " + dispatcher.execute(line.substring(6).strip().replaceFirst("^/", ""), console));
            }
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
                }
            }
            case "finish" -> sounds.finish();
            case "volume" -> {
                var slider = SoundSource.valueOf(words[1].toUpperCase(Locale.ROOT));
                var volume = Float.parseFloat(words[2]);
                client.f_91066_.volumes.put(slider, volume);
                // a source at 0 falls silent; master at 0 silences them all
                if (volume <= 0) sounds.m_120386_(null, slider == SoundSource.MASTER ? null : slider);
            }
            case "reload" -> {
                sounds.m_5787_();
                System.out.println("[sound] reloaded, registered: " + sounds.events());
            }
            case "leave" -> {
                client.f_91073_ = null;
                client.f_91074_ = null;
                client.connection = null;
                System.out.println("[host] " + player.name + " left the world");
            }
            case "" -> {}
            default -> System.out.println("[error] unknown line: " + line);
        }
    }

    /** Commands are typed in the world, so a command after leave joins it again. */
    private static void join() {
        client.f_91073_ = new ClientLevel();
        client.f_91074_ = new LocalPlayer(player.position);
        client.connection = player;
        System.out.println("[host] " + player.name + " joined the world");
    }
}
