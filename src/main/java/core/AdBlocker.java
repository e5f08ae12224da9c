package core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;

/**
 * Holds a list chosen by kind: the block list's host names (a HashSet of lower-case hosts, from
 * load) or, for kind 5, the asset loader's path rules.
 */
public final class AdBlocker {
    public final int kind;
    public final Object entries;

    public AdBlocker(int kind, Object entries) {
        this.kind = kind;
        this.entries = entries;
    }

    /**
     * Reads a hosts-format block list ("0.0.0.0 ads.example.com"). Comments after '#' and the
     * entries for the machine itself are skipped; a line with one field counts as a bare host.
     */
    public static AdBlocker load(InputStream in) throws IOException {
        HashSet<String> hosts = new HashSet<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            String[] parts = line.trim().split("\\s+");
            String host = parts.length >= 2 ? parts[1] : parts[0];
            host = host.toLowerCase(Locale.ROOT);
            if (host.isEmpty() || host.equals("localhost") || host.equals("0.0.0.0")
                    || host.equals("127.0.0.1") || host.endsWith(".localdomain")) continue;
            hosts.add(host);
        }
        return new AdBlocker(0, hosts);
    }
}
