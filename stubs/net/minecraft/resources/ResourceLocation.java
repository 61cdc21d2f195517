// Stand-in for Minecraft's ResourceLocation: a namespaced path.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /** Reads "namespace:path", the form toString writes. */
    public static ResourceLocation parse(String location) {
        int colon = location.indexOf(':');
        return new ResourceLocation(location.substring(0, colon), location.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
