// Stand-in for Minecraft's Resource: a resource and the pack it came from.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.server.packs.PackResources;

public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> stream;

    public Resource(PackResources source, IoSupplier<InputStream> stream) {
        this.source = source;
        this.stream = stream;
    }

    public PackResources m_247173_() {
        return source;
    }

    public InputStream open() throws IOException {
        return stream.get();
    }
}
