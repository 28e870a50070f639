// Stand-in for Minecraft 1.20.1's ResourceLocation: only what cinematic_subtitles calls.
package net.minecraft.resources;

/** A namespace and a path, written namespace:path. */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // No character check is made here. The real constructor throws for an invalid namespace or
        // path.
        this.namespace = namespace;
        this.path = path;
    }

    /** The path. */
    public String m_135815_() {
        return path;
    }

    /** The namespace. */
    public String namespace() {
        return namespace;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location
                && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
