package com.talvotor.test.server;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.imageio.ImageIO;

/**
 * Receives connections from clients and transmits an image
 * (stored on this server) to these
 */
public class TransmittingServer extends Thread {
    private ServerSocket transmittingSocket;

    public TransmittingServer(int txPort) throws Exception {
        transmittingSocket = new ServerSocket(txPort);
    }

    @Override
    public void run() {

        while (true) {
            try (Socket client = transmittingSocket.accept()) {

                System.out.println("Accepted " + client.getInetAddress().getHostAddress());

                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));

                // A closed connection with no line gives null, which becomes the name "null"
                // below.
                String nextLine = in.readLine();//first line resembles file name
                System.out.println(nextLine);

                // only the plain file name is used, so no file outside the image directory is served
                File file = new File(System.getProperty("image.dir", "/home/jdoe/Desktop/ImageTest/") + new File(String.valueOf(nextLine)).getName());

                // For a missing file nothing is sent; the connection is just closed.
                if (file.exists()) {
                    try {
                        // read returns null for an unreadable file, and write then throws. The
                        // exception is caught here, so the loop keeps serving.
                        BufferedImage image = ImageIO.read(file);
                        // The stored file is re-encoded as JPEG whatever its own format.
                        ImageIO.write(image, "JPG", client.getOutputStream());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    // Closing the reader closes the socket, which marks the end of the image for
                    // the client.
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
                if (transmittingSocket.isClosed())
                    break;
            } catch (Exception ex) {
                System.out.println("Error: " + ex);
            }
        }
    }

}
