// Stand-in for the host (Minecraft): a namespaced id such as "minecraft:fern", with the game's
// character rules, so a malformed id is refused.
package net.minecraft.resources;

/**
 * There is no toString here, so an id joined into a message shows the default object text. The
 * game prints namespace:path.
 */
public final class Identifier {
    private static final String NAMESPACE = "[a-z0-9_.-]*";
    private static final String PATH = "[a-z0-9_./-]*";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!namespace.matches(NAMESPACE) || !path.matches(PATH)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    /** "path" and ":path" fall in the minecraft namespace; null when a part breaks the rules. */
    public static Identifier tryParse(String id) {
        int colon = id.indexOf(':');
        String namespace = colon > 0 ? id.substring(0, colon) : "minecraft";
        String path = id.substring(colon + 1);
        return namespace.matches(NAMESPACE) && path.matches(PATH) ? new Identifier(namespace, path) : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }
}
