package com.torvavik.mixin;

import com.torvavik.ClientMusic;

import net.minecraft.client.sounds.SoundManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A resource reload ends in apply, which clears registry and soundCache, so the cached songs are
 * registered again once it returns.
 */
@Mixin(value = SoundManager.class, remap = false)
public abstract class SoundManagerMixin {
    @Inject(method = "m_5787_", at = @At("TAIL"))
    private void torvavik$installAll(CallbackInfo ci) {
        ClientMusic.installAll();
    }
}
