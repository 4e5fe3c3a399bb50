// The host's language (what the game's client language does): the en_us language files on the class path.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects en_us translations from class path files into one table that get reads, finding "key":
 * "value" string pairs with a regular expression instead of a full JSON parse.
 */
public final class Languages {
    private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static volatile Map<String, String> table = Map.of();

    private Languages() {}

    /** Reads assets/<namespace>/lang/en_us.json of each namespace from every class path root that holds one. */
    static void load(ClassLoader loader, Collection<String> namespaces) {
        Map<String, String> read = new HashMap<>();
        for (String namespace : namespaces) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        Matcher entry = ENTRY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        while (entry.find()) read.put(unescape(entry.group(1)), unescape(entry.group(2)));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        table = Map.copyOf(read);
    }

    /** The text of a translation key, or the key itself where no language file holds it. */
    public static String get(String key) { return table.getOrDefault(key, key); }

    private static String unescape(String json) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c != '\\' || i + 1 == json.length()) {
                out.append(c);
                continue;
            }
            char e = json.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'u' -> {
                    out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                // Escapes \b, \f and \r come out here as the plain letters, unlike JSON, which
                // decodes them to control characters.
                default -> out.append(e);
            }
        }
        return out.toString();
    }
}
