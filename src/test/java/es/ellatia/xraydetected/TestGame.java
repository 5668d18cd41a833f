package es.ellatia.xraydetected;

import static org.junit.jupiter.api.Assertions.assertTrue;

import es.ellatia.xraydetected.example.SinglePlayerGame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Starts the game as the example does, and makes packs. */
final class TestGame {

    /**
     * One buffer shared by every start in the JVM and never cleared, so output() also holds lines
     * printed by earlier tests. Check with contains, not equality.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    /** Starts the example's game in the folder, keeping what the stand-in prints. */
    static SinglePlayerGame start(Path gameDir, String playerName) {
        // Autoflush makes each println reach OUT at once. The console gets nothing while a test
        // runs.
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        return SinglePlayerGame.start(gameDir, playerName);
    }

    /** What the stand-in printed: chat lines, disconnects and bans. */
    static String output() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /**
     * The condition is checked at least once, then every 20 ms. The test fails with "timed out"
     * after 10 seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** A 16x16 PNG of one ARGB colour. */
    static byte[] png(int argb) throws IOException {
        // TYPE_INT_ARGB keeps the alpha byte, so translucent colours such as 0x31FFFFFF reach the
        // PNG unchanged.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static byte[] bytes(Object content) {
        // byte[] is used as it is. Anything else goes through toString as UTF-8, so null content
        // throws.
        return content instanceof byte[] b ? b : content.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A zip of entry names and contents (String or byte[]), in order. */
    static Path zip(Path file, Object... entries) throws IOException {
        // An existing file is overwritten. The parent folders are made first so nested pack paths
        // work.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Entries come in pairs of name and content. An odd count throws on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(bytes(entries[i + 1]));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A folder pack of file names and contents. */
    static Path folder(Path dir, Object... files) throws IOException {
        // The folder is created only through its files, so a call with no files makes no folder.
        for (int i = 0; i < files.length; i += 2) {
            Path file = dir.resolve((String) files[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, bytes(files[i + 1]));
        }
        return dir;
    }
}
