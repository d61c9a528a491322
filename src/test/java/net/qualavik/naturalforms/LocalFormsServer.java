package net.qualavik.naturalforms;

import formsserver.FormsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The forms server stand-in on https://127.0.0.1 (port 443: the client drops any port), started once per
 * JVM and trusted through the trust store surefire passes. Each fresh() gives it a new copy of the sample
 * data (stubs/formsserver-data) in target/formsserver/data.
 */
public final class LocalFormsServer {
    public static final String URL = "https://127.0.0.1";
    public static final String USER = "demo@example.com";
    public static final String PASSWORD = "demo";
    private static final Path SAMPLE = Path.of("stubs/formsserver-data");
    public static final Path DATA = Path.of("target/formsserver/data");
    /** Set once the server runs; a system property, as each Robolectric sandbox has its own statics. */
    private static final String STARTED = "naturalforms.formsserver.started";

    private LocalFormsServer() { }

    public static synchronized Path fresh() throws Exception {
        if (Files.exists(DATA)) {
            try (Stream<Path> files = Files.walk(DATA)) {
                for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
            }
        }
        try (Stream<Path> files = Files.walk(SAMPLE)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (!f.toString().contains("/store")) Files.copy(f, DATA.resolve(SAMPLE.relativize(f).toString()));
            }
        }
        if (System.getProperty(STARTED) == null) {
            new FormsServer(DATA, 443, FormsServer.KEY_STORE);
            System.setProperty(STARTED, "true");
        }
        return DATA;
    }

    /** Replaces a file of the server's data. */
    public static void write(String file, String text) throws IOException {
        Files.writeString(DATA.resolve(file), text);
    }
}
