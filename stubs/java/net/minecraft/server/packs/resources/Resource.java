// Stand-in for Minecraft 1.20.1's Resource: only what cinematic_subtitles calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A resource found on the classpath. */
public class Resource {
    private final URL url;

    Resource(URL url) {
        this.url = url;
    }

    /** Opens the resource. */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }
}
