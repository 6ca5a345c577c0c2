/*
 * Starts the image-receiving server on port 12321 and the image-sending server on port 32123, each
 * as its own thread.
 */
package com.talvotor.test.server;

public class Main {
    /**
     * Main program: starts two threads
     */
    public static void main(String[] args) throws Exception {
        final Thread rxThread = new ReceivingServer(12321);
        rxThread.start();

        final Thread txThread = new TransmittingServer(32123);
        txThread.start();
    }
}
