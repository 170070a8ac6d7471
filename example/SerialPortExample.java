/*
 * Opens the serial port named by the first argument at the baud rate given by the second. Each
 * received frame is printed as uppercase hex after its port path. A fourth argument, if present,
 * is sent as hex, and the port is closed once standard input ends.
 */
import android_serialport_api.utils.MyFunc;
import android_serialport_api.utils.SerialPortUtil;

/*
 * 示例：打开串口，打印收到的每一帧，发送给定的十六进制数据，标准输入结束时关闭串口
 * java -cp target/classes -Djava.library.path=target example/SerialPortExample.java <path> <baudrate> <mode: 0 silence, 1 0D> [hex]
 * */
public class SerialPortExample {

    public static void main(String[] args) throws Exception {
        SerialPortUtil util = SerialPortUtil.getInstance();
        util.setPath(args[0]);
        util.setBaudrate(Integer.parseInt(args[1]));
        util.setSerilaPortResult(comBean -> {
            StringBuilder hex = new StringBuilder();
            for (byte b : comBean.buffer)
                hex.append(MyFunc.Byte2Hex(b));
            System.out.println(comBean.port + ": " + hex);
        });
        util.startSerialPort(Integer.parseInt(args[2]));
        if (args.length > 3)
            System.out.println("sendData: " + util.sendData(args[3]));
        // Keeps the port open until standard input reaches end of stream (for example Ctrl-D),
        // while the callback keeps printing frames.
        while (System.in.read() != -1) {
        }
        util.closeSerialPort();
    }
}
