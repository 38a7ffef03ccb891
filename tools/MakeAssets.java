import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes the blank placeholder images and the silent sounds into src/main/resources.
 * Run from the project root: java tools/MakeAssets.java
 */
public class MakeAssets {
    static final Path OUT = Paths.get("src/main/resources");

    // A fully transparent w x h PNG, padded with zeros after IEND to size bytes when size > 0.
    static byte[] png(int w, int h, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        byte[] b = out.toByteArray();
        if (size == 0) return b;
        if (b.length > size) throw new IOException(w + "x" + h + " needs " + b.length + " bytes, more than " + size);
        return Arrays.copyOf(b, size);
    }

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        // png.dat: the five images loadResources decodes, back to back at the sizes it lists
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        dat.write(png(128, 24, 225));   // splash, below the title
        dat.write(png(176, 56, 5369));  // splash title
        dat.write(png(13, 13, 132));    // sound-on icon
        dat.write(png(196, 217, 746));  // maze, 28x31 tiles of 7 pixels
        dat.write(png(196, 217, 746));  // maze, second palette
        Files.write(OUT.resolve("png.dat"), dat.toByteArray());
        Files.write(OUT.resolve("menu.png"), png(128, 32, 0));  // menu logo
        Files.write(OUT.resolve("sp.png"), png(256, 96, 0));    // 16x16 sprites 0..95, 16 per row
        Files.write(OUT.resolve("bg.png"), png(128, 104, 0));   // 7x7 tiles 0..207, 16 per row, 8-pixel pitch

        // Standard MIDI file, format 0, one track holding only End of Track: a silent sound
        byte[] mid = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
        for (int i : new int[] { 0, 3, 4, 5, 6, 7 }) {
            Files.write(OUT.resolve("s" + i + ".mid"), mid);
        }
    }
}
