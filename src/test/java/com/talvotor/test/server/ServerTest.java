/*
 * Tests the running program end to end over loopback sockets. One port takes a file name line and
 * replies with that stored image as JPEG. The other takes a name line plus image bytes and stores
 * a JPEG copy in the image directory. Both tests use the servers started once in startServers and
 * share the temporary imageDir, so each test uses its own file names. Helpers encode images in
 * memory with ImageIO, and assertJpegOfSize checks the JPEG marker and the decoded size.
 */
package com.talvotor.test.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program once, as Main does, with its image directory in a temporary folder
 */
public class ServerTest {
    @TempDir
    static Path imageDir;

    @BeforeAll
    static void startServers() throws Exception {
        // The property must be set before Main.main runs so that the program picks up the
        // temporary folder.
        System.setProperty("image.dir", imageDir.toString() + File.separator);
        Main.main(new String[0]);
    }

    // sends a file name line to the transmitting server and returns all it sends back
    private static byte[] download(String fileName) throws Exception {
        try (Socket client = new Socket("127.0.0.1", 32123)) {
            // readAllBytes blocks until the server closes, so the 10 s timeout makes a hung reply
            // fail the test instead of hanging it.
            client.setSoTimeout(10000);
            client.getOutputStream().write((fileName + "\n").getBytes(StandardCharsets.UTF_8));
            return client.getInputStream().readAllBytes();
        }
    }

    // sends the file name line and the data in one write, then closes
    private static void upload(String fileName, byte[] data) throws Exception {
        // Name and data are joined so they go out in one write. Closing the socket is the only
        // end-of-data mark.
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write((fileName + "\n").getBytes(StandardCharsets.UTF_8));
        request.write(data);
        try (Socket client = new Socket("127.0.0.1", 12321)) {
            client.getOutputStream().write(request.toByteArray());
        }
    }

    private static byte[] encode(int width, int height, String format) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, data);
        return data.toByteArray();
    }

    // saving runs on its own thread, so the file is waited for
    private static byte[] awaitFile(String fileName) throws Exception {
        Path file = imageDir.resolve(fileName);
        // This polls up to 100 × 100 ms = 10 s. The extra 200 ms allows for a file that exists but
        // is still being written. If the file never appears, readAllBytes throws.
        for (int i = 0; i < 100 && !Files.exists(file); i++)
            Thread.sleep(100);
        Thread.sleep(200);
        return Files.readAllBytes(file);
    }

    private static void assertJpegOfSize(byte[] data, int width, int height) throws Exception {
        // a JPEG starts with the marker FF D8
        assertEquals(0xFF, data[0] & 0xFF);
        // Java bytes are signed, so & 0xFF turns -1 into 255 before comparing.
        assertEquals(0xD8, data[1] & 0xFF);
        // ImageIO.read returns null for undecodable data, and getWidth then fails the test.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        assertEquals(width, img.getWidth());
        assertEquals(height, img.getHeight());
    }

    @Test
    void storedImagesAreSentBackAsJpeg() throws Exception {
        // These files are written straight into the folder, so downloads are tested without
        // uploads.
        Files.write(imageDir.resolve("d.jpg"), encode(40, 30, "jpg"));
        Files.write(imageDir.resolve("d.png"), encode(20, 10, "png"));

        assertJpegOfSize(download("d.jpg"), 40, 30);
        assertJpegOfSize(download("d.png"), 20, 10);

        // a missing file gives an empty reply, and the next request is still served
        assertEquals(0, download("missing.jpg").length);
        assertJpegOfSize(download("d.jpg"), 40, 30);

        // a client that resets its connection before its name line does not stop the server
        Socket reset = new Socket("127.0.0.1", 32123);
        // A zero linger makes close send a reset instead of a normal close.
        reset.setSoLinger(true, 0);
        reset.close();
        assertJpegOfSize(download("d.jpg"), 40, 30);
    }

    @Test
    void uploadedImagesAreStoredAsJpeg() throws Exception {
        upload("a.png", encode(24, 16, "png"));
        assertJpegOfSize(awaitFile("a.png.jpg"), 24, 16);
        // The directory part is dropped. A name already ending in .jpg gets no added suffix,
        // unlike a.png.
        upload("sub/b.jpg", encode(12, 8, "jpg"));
        assertJpegOfSize(awaitFile("b.jpg"), 12, 8);

        // data that is no image saves nothing, and the next upload is still stored
        upload("c.png", "no image".getBytes(StandardCharsets.UTF_8));
        // nor does a cut-off image, whose read fails part way
        byte[] png = encode(300, 200, "png");
        // This sends the first half of a 300×200 PNG.
        upload("t.png", Arrays.copyOf(png, png.length / 2));
        upload("e.png", encode(10, 6, "png"));
        assertJpegOfSize(awaitFile("e.png.jpg"), 10, 6);
        // c.png.jpg is checked only after e.png.jpg has appeared.
        assertFalse(Files.exists(imageDir.resolve("c.png.jpg")));

        // an image with alpha, which the JPEG writer refuses, is not reported as saved
        ByteArrayOutputStream alpha = new ByteArrayOutputStream();
        // TYPE_INT_ARGB gives the image an alpha channel.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB), "png", alpha);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped to capture the program's log, with auto-flush on.
        System.setOut(new PrintStream(log, true));
        try {
            upload("f.png", alpha.toByteArray());
            for (int i = 0; i < 100 && !log.toString().contains("f.png.jpg"); i++)
                Thread.sleep(100);
        } finally {
            // Restoring in finally keeps later output going to the console even if the upload
            // throws.
            System.setOut(out);
        }
        // The log is passed as the failure message so it can be seen when the check fails.
        assertFalse(log.toString().contains("Saved image at"), log.toString());
    }
}
