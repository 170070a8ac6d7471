/*
 * Static helpers that turn one byte into two hex digits and turn a digit string back into bytes.
 */
package android_serialport_api.utils;

//十六进制字符串与字节的转换
public class MyFunc {

    //一个字节转成两位大写十六进制，如 0x0D 为 "0D"
    public static String Byte2Hex(byte inByte) {
        // Masking with 0xFF keeps negative bytes positive, so (byte) 0xAA prints "AA".
        return String.format("%02X", inByte & 0xFF);
    }

    //十六进制字符串转成字节数组，每两位一个字节，不分大小写
    public static byte[] HexToByteArr(String inHex) {
        // A final odd digit is dropped: "ABC" gives one byte, 0xAB.
        byte[] result = new byte[inHex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // A pair that is not hex makes parseInt throw NumberFormatException.
            result[i] = (byte) Integer.parseInt(inHex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
