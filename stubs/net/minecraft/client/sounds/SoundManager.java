// Stand-in for Minecraft's SoundManager and its engine: plays nothing aloud, but prints what it plays and stops.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Map<ResourceLocation, Resource> soundCache = new HashMap<>();
    private final List<SimpleSoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance instance) {
        // Any other SoundInstance throws ClassCastException here, unlike Minecraft, which plays
        // every kind of instance.
        var sound = (SimpleSoundInstance) instance;
        var options = Minecraft.m_91087_().f_91066_;
        if (options.m_92147_(sound.source) <= 0 || options.m_92147_(SoundSource.MASTER) <= 0) {
            System.out.println("[sound] volume is 0, not playing " + sound.m_7904_());
            return;
        }
        var event = registry.get(sound.m_7904_());
        if (event == null) {
            System.out.println("[sound] unknown sound event " + sound.m_7904_());
            return;
        }
        var file = ResourceLocation.parse(event.pick().location());
        var path = new ResourceLocation(file.namespace(), "sounds/" + file.path() + ".ogg");
        var audio = soundCache.get(path);
        if (audio == null) {
            System.out.println("[sound] missing audio " + path);
            return;
        }
        int size;
        try (var in = audio.open()) {
            size = in.readAllBytes().length;
        } catch (IOException e) {
            System.out.println("[sound] cannot read " + path + ": " + e.getMessage());
            return;
        }
        playing.add(sound);
        System.out.printf(Locale.ROOT, "[sound] play %s (%d bytes) volume %.2f pitch %.2f at %.1f %.1f %.1f%n",
                sound.m_7904_(), size, sound.volume, sound.pitch, sound.x, sound.y, sound.z);
    }

    /** Stops the sounds with that location and source; null matches any. */
    public void m_120386_(ResourceLocation location, SoundSource source) {
        playing.removeIf(s -> (location == null || location.equals(s.m_7904_())) && (source == null || source == s.source) && ended(s, "stop"));
    }

    public void m_120399_(SoundInstance sound) {
        playing.removeIf(s -> s == sound && ended(s, "stop"));
    }

    public boolean m_120403_(SoundInstance sound) {
        return playing.stream().anyMatch(s -> s == sound);
    }

    /** The end of a resource reload. */
    public void m_5787_() {
        // This stub only empties the registry and the audio cache, so no event is registered after
        // a reload, unlike Minecraft, whose reload refills both from the packs.
        registry.clear();
        soundCache.clear();
    }

    /** Every sound playing reaches its end. */
    public void finish() {
        playing.removeIf(s -> ended(s, "end"));
    }

    public TreeSet<String> events() {
        var names = new TreeSet<String>();
        registry.keySet().forEach(location -> names.add(location.toString()));
        return names;
    }

    private static boolean ended(SimpleSoundInstance sound, String how) {
        System.out.println("[sound] " + how + " " + sound.m_7904_());
        return true;
    }
}
