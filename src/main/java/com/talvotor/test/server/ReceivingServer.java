package com.talvotor.test.server;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.imageio.ImageIO;

/**
 * Receives connections from clients, receives images they want to send and stores these on the server
 */
public class ReceivingServer extends Thread {
    private ServerSocket receiveImageSocket;

    public ReceivingServer(int rxPort) throws Exception {
        receiveImageSocket = new ServerSocket(rxPort);
    }

    @Override
    public void run() {
        while (true) {
            try (Socket client = receiveImageSocket.accept()) {

                System.out.println("Accepted " + client.getInetAddress().getHostAddress());

                // DataInputStream.readLine takes nothing past the line end, so the image's bytes
                // stay in the stream for ImageIO.
                DataInputStream in = new DataInputStream(client.getInputStream());

                // readLine returns null if the client closes before sending a line; String.valueOf
                // then turns that into the file name "null".
                String nextLine = in.readLine();//first line resembles file name
                System.out.println(nextLine);

                BufferedImage img = ImageIO.read(ImageIO.createImageInputStream(in));

                // img is null when no reader recognises the data. The resulting exception is
                // caught below, and the loop keeps accepting.
                System.out.println("Got image of "+img.getWidth() +"x"+img.getHeight());

                // only the plain file name is used, so the image stays inside the image directory
                SaveImageThread saveImageThread = new SaveImageThread(img, System.getProperty("image.dir", "/home/jdoe/Desktop/ImageTest/") + new File(String.valueOf(nextLine)).getName());
                // Saving runs on its own thread, so the accept loop does not wait for the disk
                // write.
                saveImageThread.start();

                try {
                    // Closing the stream also closes the socket.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (SocketTimeoutException st) {
                System.out.println("Socket timed out!");
                break;
            } catch (IOException e) {
                // A failed client ends only its own connection; the loop ends once the server
                // socket is closed.
                e.printStackTrace();
                if (receiveImageSocket.isClosed())
                    break;
            } catch (Exception ex) {
                System.out.println("Error: " + ex);
            }
        }
    }

}
