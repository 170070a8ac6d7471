/*
 * Drives one serial port through a shared singleton: startSerialPort opens the device at the
 * configured path and baud rate and, only if a result callback was registered beforehand, starts a
 * polling thread that gathers incoming bytes into frames and hands each to that callback as a
 * ComBean. sendData writes to the port while it is open, and closeSerialPort stops the thread,
 * drops the callback and closes the streams and port. Path and baud rate are read only when a port
 * is opened.
 */
package android_serialport_api.utils;

import android_serialport_api.SerialPort;
import android_serialport_api.bean.ComBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class SerialPortUtil {

    private SerialPortUtil() {
    }

    private static final SerialPortUtil mInstance = new SerialPortUtil();

    public static SerialPortUtil getInstance() {
        return mInstance;
    }

    private SerialPort mSerialPort;//基础串口
    private OutputStream mOutputStream;//输出
    private InputStream mInputStream;//输入
    private ReadThread mReadThread;//读取数据线程

    /**
     * Overwritten by the two-argument startSerialPort; in sleep mode the reader sleeps half of
     * this value between polls.
     */
    private Long sleepTime = 40L;//读取完整数据等待时间
    private String command = "/system/bin/su";//授权串口权限命令
    private int readMode;//接收串口数据的方式
    public static final int READ_SLEEP_MODE = 0;//追尾模式：以 sleepTime 为时间界定接收的数据
    public static final int READ_END_0D_MODE = 1;//追尾模式：以结尾为0D为一帧

    public Long getSleepTime() {
        return sleepTime;
    }

    private boolean isOpen = false;//是否开启串口
    private String path = "/dev/ttymxc1";//串口路径
    private int baudrate = 9600;//波特率

    public boolean getIsOpen() {
        return isOpen;
    }

    //设置波特率
    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    //设置串口路径
    public void setPath(String path) {
        // Empty strings, null and the literal text "null" are ignored, keeping the previous path.
        if (!isEmpty(path))
            this.path = path;
    }

    //设置串口权限命令
    private void setPermissionCommand(String command) {
        this.command = command;
    }

    /**
     * A String is empty when zero-length or equal to "null"; an array is empty when every element
     * is empty, so a zero-length array is empty; a List when it has no items; anything else only
     * when null.
     */
    private boolean isEmpty(Object obj) {
        if (obj instanceof String)
            return obj == null || ((String) obj).length() == 0 || "null".equals(obj);
        if (obj instanceof Object[]) {
            Object[] temp = (Object[]) obj;
            for (int i = 0; i < temp.length; i++) {
                if (!isEmpty(temp[i]))
                    return false;
            }
            return true;
        }
        if (obj instanceof List) {
            return (obj == null) || (((List) obj).isEmpty());
        } else
            return obj == null;
    }

    public String getPath() {
        return this.path;
    }

    //开启串口，默认等待时间 40 毫秒
    public void startSerialPort(int READ_MODE) throws Exception {
        startSerialPort(READ_MODE, 40L);
    }

    /*
     * 开启串口
     * @param   READ_MODE：
     *              读取数据的方式
     *              READ_SLEEP_MODE ：
     *                  （追尾模式）以 sleepTime 为时间界定接收的数据
     *              READ_END_0D_MODE:
     *                  （追尾模式）以结尾为0D为一帧
     * @param   sleepTime：以 sleepTime 为时间界定接收的数据（单位 毫秒）
     * */
    public void startSerialPort(int READ_MODE, Long sleepTime) throws Exception {
        // While a port is held this does nothing, so read mode, sleep time, path and baud rate
        // change only after closeSerialPort has cleared mSerialPort.
        if (mSerialPort == null) {
            mSerialPort = new SerialPort(new File(path), baudrate, 0);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            // Without a callback set first, no reader runs and incoming bytes are never consumed,
            // though sendData still works because isOpen is set.
            if (mSerilaPortResult != null) {
                this.readMode = READ_MODE;
                this.sleepTime = sleepTime;
                mReadThread = new ReadThread();
                mReadThread.start();
            }

            isOpen = true;
        }
    }

    private iSerilaPortResult mSerilaPortResult;

    public void setSerilaPortResult(iSerilaPortResult mSerilaPortResult) {
        this.mSerilaPortResult = mSerilaPortResult;
    }

    public interface iSerilaPortResult {
        void SerilaPortResult(ComBean comBean);
    }

    /*
     *
     * 关闭串口
     *
     * */
    public void closeSerialPort() throws Exception {
        // Clearing isOpen first makes sendData refuse writes during teardown; the callback is
        // dropped too, so it must be set again before a restart.
        if (mInstance != null && isOpen) {
            isOpen = false;
            //关闭读取数据
            if (mReadThread != null) {
                // The thread ends through the InterruptedException in its sleep or through its
                // isInterrupted loop test.
                mReadThread.interrupt();
                mReadThread = null;
            }
            //关闭结果接口
            if (mSerilaPortResult != null) {
                mSerilaPortResult = null;
            }
            if (mOutputStream != null)
                mOutputStream.close();
            if (mInputStream != null)
                mInputStream.close();
            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }
        }
    }

    /*
     * 发送数据到serialPortPath
     *
     * @param writeBytes 需要发送的数据
     * @return 发送是否成功
     * */
    public boolean sendData(String writeBytes) {
        boolean result = true;
        if (mInstance != null && isOpen) {
            byte[] mBuffer = MyFunc.HexToByteArr(writeBytes);
            try {
                if (mOutputStream != null) {
                    mOutputStream.write(mBuffer);
                } else {
                    result = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        } else {
            result = false;
        }
        // False when the port is not open, has no output stream, or the write throws IOException.
        return result;
    }

    //数据接收
    private class ReadThread extends Thread {

        public ReadThread() {
        }

        private boolean isOldstart = false;//上轮记录 是否开启
        private int sum = 0;
        private byte[] read = new byte[1024];//数据接收
        private int readSize = 0;//数据接收偏移量

        /**
         * Fresh array afterwards means the next frame never writes into the array just handed
         * over.
         */
        private void resultData() {
            ComBean ComRecData = new ComBean(path, read, readSize);
            if (mSerilaPortResult != null) {
                mSerilaPortResult.SerilaPortResult(ComRecData);
            }
            readSize = 0;
            read = new byte[1024];
        }

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    if (mInputStream == null)
                        return;
                    int available = mInputStream.available();
                    if (available > 0) {
                        byte[] buffer = new byte[1024];
                        // At most 1024 bytes per poll; a larger burst is collected over later
                        // polls.
                        int size = mInputStream.read(buffer);
                        if (size > 0) {
                            // A frame longer than read grows it (at least doubling), so no byte (nor the 0D) is lost.
                            if (readSize + size > read.length) {
                                read = Arrays.copyOf(read, Math.max(read.length * 2, readSize + size));
                            }
                            for (int i = 0; i < size; i++) {
                                read[readSize + i] = buffer[i];
                            }
                            readSize += size;

                        }
                        isOldstart = false;
                        // Any data restarts the silence count: idle passes take sum 3→2→1→0 and
                        // the fourth idle pass sees 0 and emits. With the default 40 ms, sleep
                        // mode polls every 20 ms, so about 80 ms of silence ends a frame.
                        sum = 3;
                    } else {
                        // In 0D mode a buffer not ending in 0x0D is kept and sum keeps falling
                        // below zero, so it is not tested again until new bytes reset sum to 3 and
                        // extend the partial frame.
                        if (readSize > 0 && sum == 0) {
                            if (readMode == READ_SLEEP_MODE) {//以 sleepTime 为时间界定接收的数据
                                resultData();
                            } else if (readMode == READ_END_0D_MODE) {//以结尾为0D为一帧
                                if ("0D".equals(MyFunc.Byte2Hex(read[readSize - 1]))) {
                                    // The trailing 0D is not passed on in the frame.
                                    readSize -= 1;
                                    resultData();
                                }
                            }
                        }
                        isOldstart = true;
                        sum--;
                    }

                    try {
                        if (readMode == READ_SLEEP_MODE) {//以 sleepTime 为时间界定接收的数据
                            Thread.sleep((long) (sleepTime * 0.5));
                        } else if (readMode == READ_END_0D_MODE) {//以结尾为0D为一帧
                            // 0D mode polls every 20 ms whatever sleepTime is.
                            Thread.sleep(20);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;//关闭串口时中断，结束读取线程
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }
}
