/*
 * A frame record that copies only the first size bytes, so later reuse of the caller's buffer does
 * not change it.
 */
package android_serialport_api.bean;

//串口接收到的一帧数据
public class ComBean {

    public String port;//串口路径
    public byte[] buffer;//一帧的数据

    public ComBean(String port, byte[] buffer, int size) {
        this.port = port;
        this.buffer = java.util.Arrays.copyOf(buffer, size);
    }
}
