// Stand-in for Minecraft's ResourceManager: finds a resource in the packs.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceManager {
    /** The resource from the highest pack that has it. */
    Optional<Resource> m_213713_(ResourceLocation location);
}
