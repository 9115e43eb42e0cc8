/*
 * Stand-in for the native serial port library of the panel's UART, which can't load here.
 * It opens the device node as a plain file for writing and sets no baud rate or flags.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {

    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        outputStream = new FileOutputStream(device);
    }

    public FileOutputStream getOutputStream() {
        return outputStream;
    }

    public void close() throws IOException {
        outputStream.close();
    }
}
