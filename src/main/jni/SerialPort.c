/*
 * android_serialport_api.SerialPort 的本地部分
 * 打开串口设备，设为原始模式（不回显、不按行缓冲、不转换 CR/LF）和波特率，返回其文件描述符
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass cls, jstring path,
                                                                        jint baudrate, jint flags) {
    const char *device = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(device, O_RDWR | flags);
    (*env)->ReleaseStringUTFChars(env, path, device);

    struct termios cfg;
    // glibc 的 cfsetspeed 接受波特率数值（如 9600），没有对应速度时返回错误
    if (fd >= 0 && tcgetattr(fd, &cfg) == 0 && cfsetspeed(&cfg, baudrate) == 0) {
        cfmakeraw(&cfg);
        cfg.c_cflag |= CLOCAL | CREAD;
        if (tcsetattr(fd, TCSANOW, &cfg) == 0) {
            jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
            jobject fileDescriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
            (*env)->SetIntField(env, fileDescriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
            return fileDescriptor;
        }
    }
    //打开或设置失败：释放设备，抛出 IOException
    int error = errno;
    if (fd >= 0)
        close(fd);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(error));
    return NULL;
}
