/*
 * Writes one decoded image to disk as a JPEG on its own thread, so the receiving server can move
 * on to its next client while the file is written.
 */
package com.talvotor.test.server;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class SaveImageThread extends Thread {
    private final BufferedImage imageToSave;
    private String filePath;

    public SaveImageThread(BufferedImage imageToSave, String filePath) {
        this.imageToSave = imageToSave;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        // A null image, or a null or empty path, ends the thread without writing anything.
        if (imageToSave != null && filePath != null && !filePath.isEmpty()) {
            try {
                // The check is case-sensitive, so "photo.png" becomes "photo.png.jpg" and
                // "photo.JPG" becomes "photo.JPG.jpg".
                if (!filePath.endsWith(".jpg"))
                    filePath = filePath + ".jpg";
                File file = new File(filePath);
                // write returns false when no JPEG writer takes the image, e.g. one with alpha.
                if (ImageIO.write(imageToSave, "jpg", file))
                    System.out.println("Saved image at " + filePath);
                else
                    System.out.println("Could not save image at " + filePath);
            } catch (Exception e) {
                // Write errors are only printed, and the thread that started this one is never
                // told.
                e.printStackTrace();
            }
        }
    }
}
