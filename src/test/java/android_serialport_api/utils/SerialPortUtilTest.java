/*
 * These tests drive the SerialPortUtil singleton against a socat pseudo-terminal pair that is
 * started once per class. Each test configures the port through the util and sends received frames
 * into a queue. The test then writes to, or reads from, the device end. The After hook closes the
 * port, so every test starts with the shared singleton closed. The tests need socat and stty on
 * the PATH.
 */
package android_serialport_api.utils;

import android_serialport_api.bean.ComBean;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

//socat 的一对虚拟串口代替设备：库打开 port，测试在 device 一端扮演设备
public class SerialPortUtilTest {

    private static Process socat;
    private static String port;
    private static File device;
    /**
     * This is a singleton, so the path, baud rate and callback set in one test persist into the
     * next.
     */
    private final SerialPortUtil util = SerialPortUtil.getInstance();
    /**
     * JUnit creates a new instance for each test, so frames left over from one test never reach
     * another.
     */
    private final BlockingQueue<ComBean> frames = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startPair() throws Exception {
        File dir = Files.createTempDirectory("serial").toFile();
        port = new File(dir, "port").getPath();
        device = new File(dir, "device");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + device).start();
        // Waits up to 100 × 50 ms = 5 s for both links to appear. If they never appear, later
        // opens fail.
        for (int i = 0; i < 100 && !(new File(port).exists() && device.exists()); i++)
            Thread.sleep(50);
    }

    @AfterClass
    public static void stopPair() {
        socat.destroy();
    }

    @After
    public void close() throws Exception {
        util.closeSerialPort();
    }

    private void open(int mode) throws Exception {
        util.setPath(port);
        // The queue is unbounded, so add never blocks the callback.
        util.setSerilaPortResult(frames::add);
        util.startSerialPort(mode);
    }

    private void send(byte... bytes) throws Exception {
        // Each send opens the device end, writes to it and closes it again. Bytes written here
        // arrive at the port side.
        try (FileOutputStream out = new FileOutputStream(device)) {
            out.write(bytes);
        }
    }

    private void assertFrame(byte... expected) throws Exception {
        // Waits up to 5 s for a frame; a null result means no frame arrived.
        ComBean frame = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull("no frame", frame);
        assertEquals(port, frame.port);
        assertArrayEquals(expected, frame.buffer);
    }

    @Test
    public void opensAtPathAndBaudrate() throws Exception {
        util.setBaudrate(19200);
        util.setPath(port);
        util.setPath("");
        util.setPath("null");
        util.startSerialPort(SerialPortUtil.READ_SLEEP_MODE);
        // Changing the baud rate after opening must not affect the open port, which stty still
        // reports at 19200.
        util.setBaudrate(9600);
        assertTrue(util.getIsOpen());
        assertEquals(port, util.getPath());
        Process stty = new ProcessBuilder("stty", "-F", port).start();
        // The "\A" delimiter makes next() return the whole stty output.
        assertTrue(new Scanner(stty.getInputStream()).useDelimiter("\\A").next().contains("speed 19200 baud"));
    }

    @Test
    public void closesAndOpensAgain() throws Exception {
        open(SerialPortUtil.READ_SLEEP_MODE);
        util.closeSerialPort();
        assertFalse(util.getIsOpen());
        open(SerialPortUtil.READ_SLEEP_MODE);
        assertTrue(util.getIsOpen());
    }

    @Test
    public void missingDeviceThrows() throws Exception {
        util.setPath(port + ".missing");
        try {
            util.startSerialPort(SerialPortUtil.READ_SLEEP_MODE);
            fail("opened a missing device");
        } catch (IOException expected) {
        }
        assertFalse(util.getIsOpen());
    }

    @Test
    public void framesBySilence() throws Exception {
        open(SerialPortUtil.READ_SLEEP_MODE);
        send((byte) 0x01, (byte) 0x0D, (byte) 0xAA);
        // A 500 ms pause ends the first frame, while the 0x0D inside that frame does not split it
        // in silence mode.
        Thread.sleep(500);
        send((byte) 0x02);
        assertFrame((byte) 0x01, (byte) 0x0D, (byte) 0xAA);
        assertFrame((byte) 0x02);
    }

    @Test
    public void framesByTrailing0D() throws Exception {
        open(SerialPortUtil.READ_END_0D_MODE);
        send((byte) 0x01, (byte) 0x02, (byte) 0x0D);
        // The trailing 0D ends the frame and is removed from it.
        assertFrame((byte) 0x01, (byte) 0x02);
        send((byte) 0x04, (byte) 0x05);
        // In 0D mode the pause does not split the frame, so 04 05 and 06 join into one frame.
        Thread.sleep(500);
        send((byte) 0x06, (byte) 0x0D);
        assertFrame((byte) 0x04, (byte) 0x05, (byte) 0x06);
        byte[] longFrame = new byte[1101];//超过 1024 字节的一帧
        Arrays.fill(longFrame, (byte) 0x07);
        longFrame[1100] = 0x0D;
        send(longFrame);
        // The expected frame is all 1100 bytes without the 0D, so the frame must not be cut at
        // 1024.
        assertFrame(Arrays.copyOf(longFrame, 1100));
    }

    @Test
    public void closeEndsReader() throws Exception {
        for (int i = 0; i < 5; i++) {
            open(SerialPortUtil.READ_SLEEP_MODE);
            util.closeSerialPort();
        }
        open(SerialPortUtil.READ_SLEEP_MODE);
        // Gives the readers of the closed ports time to exit.
        Thread.sleep(500);
        long readers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("$ReadThread")).count();
        // Exactly one reader should remain, which shows that each of the five closes ended its
        // reader.
        assertEquals(1, readers);
    }

    @Test(timeout = 10000)
    public void sendsHex() throws Exception {
        // The device end is opened before sending so the bytes can be read. The 10 s timeout
        // bounds the blocking read.
        try (FileInputStream in = new FileInputStream(device)) {
            open(SerialPortUtil.READ_SLEEP_MODE);
            // The lowercase "0d" is expected to parse as 0x0D.
            assertTrue(util.sendData("AA0d55"));
            byte[] read = new byte[3];
            // Loops because a single read may return fewer than 3 bytes.
            for (int n = 0; n < 3; )
                n += in.read(read, n, 3 - n);
            assertArrayEquals(new byte[]{(byte) 0xAA, 0x0D, 0x55}, read);
        }
        util.closeSerialPort();
        // Sending after closing is expected to return false.
        assertFalse(util.sendData("AA"));
    }
}
