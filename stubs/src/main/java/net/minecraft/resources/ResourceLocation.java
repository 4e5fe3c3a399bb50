// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation, written from the mod's calls.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            // This stub throws IllegalArgumentException, while Minecraft throws its own
            // ResourceLocationException, so code that catches that type will not catch this.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean validNamespace(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    /** tryParse(text): null when invalid; no namespace means minecraft. */
    public static ResourceLocation m_135820_(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        String ns = colon >= 0 ? text.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        if (ns.isEmpty()) ns = "minecraft";
        if (!validNamespace(ns) || !validPath(path)) return null;
        return new ResourceLocation(ns, path);
    }

    /** getNamespace(). */
    public String m_135827_() { return namespace; }

    /** getPath(). */
    public String m_135815_() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
