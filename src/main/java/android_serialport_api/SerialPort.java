/*
 * The native open returns one file descriptor for the device, set up with the given baud rate and
 * flags. The constructor wraps that descriptor in an input stream and an output stream, so reads
 * and writes go to the same device. Close closes both streams.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//串口：以原始模式和给定波特率打开设备，提供其输入输出流（本地部分见 src/main/jni）
public class SerialPort {

    static {
        // Runs when the class is initialised, so the native library is loaded before any
        // constructor can call open. If the library is not found, this throws
        // UnsatisfiedLinkError.
        System.loadLibrary("serial_port");
    }

    private FileInputStream mFileInputStream;//输入
    private FileOutputStream mFileOutputStream;//输出

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        // If open throws, the constructor fails and no streams are created.
        FileDescriptor mFd = open(device.getAbsolutePath(), baudrate, flags);
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    //关闭串口：两个流共用一个文件描述符，关闭即释放设备
    public void close() throws IOException {
        mFileInputStream.close();
        mFileOutputStream.close();
    }

    private static native FileDescriptor open(String path, int baudrate, int flags) throws IOException;
}
