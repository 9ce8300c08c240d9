package de.branotor.proxychat.tab;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;

// Settings of the global tab list, from tab.properties in the data directory.
public record TabConfig(String header, String footer, String format) {

    private static final String HEADER = "&6Progression &8| &f%online% online";
    private static final String FOOTER = "&7Server: &f%server%";
    private static final String FORMAT = "%prefix%&f%player% &7[%server%]";

    public static TabConfig load(Path dataDir, Logger logger) {
        Properties props = new Properties();
        try {
            // The default file is written only when none exists, as for config.properties.
            Files.createDirectories(dataDir);
            Path file = dataDir.resolve("tab.properties");

            if (!Files.exists(file)) {
                String defaults =
                        "# ProgressionProxyChat tab list (legacy & color codes)\n" +
                        "# %online% = players on the proxy, %server% = the viewer's backend\n" +
                        "header=" + HEADER + "\n" +
                        "footer=" + FOOTER + "\n\n" +
                        "# Each player's name: %player%, %server% (that player's backend), %rank%, %prefix%, %suffix%\n" +
                        "format=" + FORMAT + "\n";

                Files.writeString(file, defaults);
            }

            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }

        } catch (Exception ex) {
            logger.warn("[ProgressionProxyChat] Could not load tab.properties, using defaults.", ex);
        }

        return new TabConfig(
                props.getProperty("header", HEADER),
                props.getProperty("footer", FOOTER),
                props.getProperty("format", FORMAT));
    }
}
