package com.torvavik.mixin;

import java.util.Map;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Opens SoundManager's private maps, so cached songs can be registered as sound events without a
 * resource pack.
 */
@Mixin(value = SoundManager.class, remap = false)
public interface SoundManagerAccessor {
    @Accessor("registry")
    Map<ResourceLocation, WeighedSoundEvents> torvavik$registry();

    @Accessor("soundCache")
    Map<ResourceLocation, Resource> torvavik$soundCache();
}
