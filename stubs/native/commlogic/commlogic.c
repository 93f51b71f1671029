/*
 * Stand-in for the native port library "commlogic" (not here), which ru.torteza.io.NativeLoader
 * loads from /ru/torteza/io/libs/commlogic-<model>.so: the natives of ru.torteza.io.BasePort,
 * serial.SerialPort, parallel.ParallelPort, usb.UsbPort and PortScanner, on Linux (termios).
 * A port that is the system console (/sys/class/tty/console/active) is not opened: it is busy.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>
#include <linux/lp.h>
#include <linux/serial.h>

static void throwNew(JNIEnv *env, const char *cls, const char *msg, const char *name) {
    char buf[512];
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) return;
    snprintf(buf, sizeof buf, "%s%s%s", msg, name ? ": " : "", name ? name : "");
    (*env)->ThrowNew(env, c, buf);
}

static void throwIo(JNIEnv *env, const char *what) {
    char buf[256];
    snprintf(buf, sizeof buf, "%s: %s", what, strerror(errno));
    throwNew(env, "java/io/IOException", buf, NULL);
}

static jint getFd(JNIEnv *env, jobject port) {
    jclass c = (*env)->FindClass(env, "ru/torteza/io/BasePort");
    return (*env)->GetIntField(env, port, (*env)->GetFieldID(env, c, "fd", "I"));
}

static void setFd(JNIEnv *env, jobject port, jint fd) {
    jclass c = (*env)->FindClass(env, "ru/torteza/io/BasePort");
    (*env)->SetIntField(env, port, (*env)->GetFieldID(env, c, "fd", "I"), fd);
}

static jint getTimeout(JNIEnv *env, jobject port) {
    jclass c = (*env)->FindClass(env, "ru/torteza/io/BasePort");
    return (*env)->GetIntField(env, port, (*env)->GetFieldID(env, c, "timeout", "I"));
}

static int openFd(JNIEnv *env, jobject port, int fd) {
    if (fd < 0) {
        throwNew(env, "java/io/IOException", "Port is not open", NULL);
        return 0;
    }
    return 1;
}

/* A tty that the kernel uses as its console is taken: it is reported busy. */
static int isConsole(const char *path) {
    char active[256];
    const char *base = strrchr(path, '/');
    base = base ? base + 1 : path;
    FILE *f = fopen("/sys/class/tty/console/active", "r");
    if (f == NULL) return 0;
    size_t n = fread(active, 1, sizeof active - 1, f);
    fclose(f);
    active[n] = 0;
    for (char *tok = strtok(active, " \n"); tok; tok = strtok(NULL, " \n")) {
        if (strcmp(tok, base) == 0) return 1;
    }
    return 0;
}

/* Opens a device for the port; serial ports must be ttys and are set raw. */
static void openPort(JNIEnv *env, jobject port, jstring jname, int serial) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int fd;
    if (isConsole(name)) {
        throwNew(env, "ru/torteza/io/PortBusyException", "Port is the system console", name);
        goto out;
    }
    fd = open(name, O_RDWR | O_NOCTTY | O_NONBLOCK);
    if (fd < 0) {
        if (errno == ENOENT || errno == ENXIO || errno == ENODEV) {
            throwNew(env, "ru/torteza/io/PortNotExistException", "Port does not exist", name);
        } else if (errno == EBUSY || errno == EACCES) {
            throwNew(env, "ru/torteza/io/PortBusyException", "Port is busy", name);
        } else {
            throwIo(env, name);
        }
        goto out;
    }
    if (flock(fd, LOCK_EX | LOCK_NB) != 0) {
        close(fd);
        throwNew(env, "ru/torteza/io/PortBusyException", "Port is busy", name);
        goto out;
    }
    if (serial) {
        struct termios t;
        if (!isatty(fd) || tcgetattr(fd, &t) != 0) {
            close(fd);
            throwNew(env, "ru/torteza/io/WrongTypePortException", "Port is not a serial port", name);
            goto out;
        }
        cfmakeraw(&t);
        t.c_cflag |= CLOCAL | CREAD;
        t.c_cc[VMIN] = 0;
        t.c_cc[VTIME] = 0;
        tcsetattr(fd, TCSANOW, &t);
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    setFd(env, port, fd);
out:
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

/* Waits up to ms for input; 1 when there is some. */
static int waitInput(int fd, int ms) {
    struct pollfd p = { fd, POLLIN, 0 };
    int r;
    do {
        r = poll(&p, 1, ms);
    } while (r < 0 && errno == EINTR);
    return r > 0 ? 1 : r;
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *buf, int n) {
    jbyteArray res = (*env)->NewByteArray(env, n);
    if (res != NULL && n > 0) (*env)->SetByteArrayRegion(env, res, 0, n, (const jbyte *) buf);
    return res;
}

/* Reads what is there now, at most max bytes (max < 0: all), without blocking. */
static jbyteArray readAvailable(JNIEnv *env, jobject port, int max) {
    int fd = getFd(env, port), n = 0;
    if (!openFd(env, port, fd)) return NULL;
    if (ioctl(fd, FIONREAD, &n) != 0) {
        throwIo(env, "FIONREAD");
        return NULL;
    }
    if (max >= 0 && n > max) n = max;
    unsigned char *buf = malloc(n > 0 ? n : 1);
    int got = n > 0 ? read(fd, buf, n) : 0;
    if (got < 0) {
        free(buf);
        throwIo(env, "read");
        return NULL;
    }
    jbyteArray res = toArray(env, buf, got);
    free(buf);
    return res;
}

JNIEXPORT jstring JNICALL Java_ru_torteza_io_BasePort_getVersionNative(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "stub");
}

JNIEXPORT void JNICALL Java_ru_torteza_io_BasePort_closeNative(JNIEnv *env, jobject port) {
    int fd = getFd(env, port);
    if (fd >= 0) close(fd);
}

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_BasePort_isOpenNative(JNIEnv *env, jobject port) {
    int fd = getFd(env, port);
    return fd >= 0 && fcntl(fd, F_GETFD) != -1;
}

JNIEXPORT jint JNICALL Java_ru_torteza_io_BasePort_avaliableNative(JNIEnv *env, jobject port) {
    int fd = getFd(env, port), n = 0;
    if (!openFd(env, port, fd)) return 0;
    if (ioctl(fd, FIONREAD, &n) != 0) throwIo(env, "FIONREAD");
    return n;
}

JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_tryReadNative__(JNIEnv *env, jobject port) {
    return readAvailable(env, port, -1);
}

JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_tryReadNative__I(JNIEnv *env, jobject port, jint max) {
    return readAvailable(env, port, max);
}

/* Waits up to the port's timeout for input, then reads all that is there. */
JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_readNative__(JNIEnv *env, jobject port) {
    int fd = getFd(env, port);
    if (!openFd(env, port, fd)) return NULL;
    if (waitInput(fd, getTimeout(env, port)) <= 0) {
        throwNew(env, "java/io/IOException", "Read timeout", NULL);
        return NULL;
    }
    return readAvailable(env, port, -1);
}

/* Reads exactly needs bytes; each wait for more lasts up to the port's timeout. */
JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_readNative__I(JNIEnv *env, jobject port, jint needs) {
    int fd = getFd(env, port), got = 0, timeout = getTimeout(env, port);
    if (!openFd(env, port, fd)) return NULL;
    unsigned char *buf = malloc(needs);
    while (got < needs) {
        if (waitInput(fd, timeout) <= 0) {
            free(buf);
            throwNew(env, "java/io/IOException", "Read timeout", NULL);
            return NULL;
        }
        int r = read(fd, buf + got, needs - got);
        if (r < 0 && errno != EINTR && errno != EAGAIN) {
            free(buf);
            throwIo(env, "read");
            return NULL;
        }
        if (r == 0) {
            free(buf);
            throwNew(env, "java/io/IOException", "Port closed", NULL);
            return NULL;
        }
        if (r > 0) got += r;
    }
    jbyteArray res = toArray(env, buf, got);
    free(buf);
    return res;
}

static void writeAll(JNIEnv *env, jobject port, const unsigned char *buf, int n) {
    int fd = getFd(env, port), done = 0;
    if (!openFd(env, port, fd)) return;
    while (done < n) {
        int r = write(fd, buf + done, n - done);
        if (r < 0) {
            if (errno == EINTR || errno == EAGAIN) continue;
            throwIo(env, "write");
            return;
        }
        done += r;
    }
}

JNIEXPORT void JNICALL Java_ru_torteza_io_BasePort_writeNative___3B(JNIEnv *env, jobject port, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
    writeAll(env, port, (const unsigned char *) buf, n);
    (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_BasePort_writeNative__B(JNIEnv *env, jobject port, jbyte data) {
    unsigned char b = (unsigned char) data;
    writeAll(env, port, &b, 1);
}

/* ---- serial ---- */

JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_openNative(JNIEnv *env, jobject port, jstring name) {
    openPort(env, port, name, 1);
}

static int getAttr(JNIEnv *env, jobject port, struct termios *t) {
    int fd = getFd(env, port);
    if (!openFd(env, port, fd)) return -1;
    if (tcgetattr(fd, t) != 0) {
        throwIo(env, "tcgetattr");
        return -1;
    }
    return fd;
}

static void setAttr(JNIEnv *env, int fd, struct termios *t) {
    if (tcsetattr(fd, TCSANOW, t) != 0) throwIo(env, "tcsetattr");
}

/* Flow codes: 0 none, 1 RTS/CTS, 2 XON/XOFF, 3..5 hardware lines (RTS/CTS here). */
JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_setFlowNative(JNIEnv *env, jobject port, jint flow) {
    struct termios t;
    int fd = getAttr(env, port, &t);
    if (fd < 0) return;
    t.c_cflag &= ~CRTSCTS;
    t.c_iflag &= ~(IXON | IXOFF | IXANY);
    if (flow == 2) {
        t.c_iflag |= IXON | IXOFF;
    } else if (flow != 0) {
        t.c_cflag |= CRTSCTS;
    }
    setAttr(env, fd, &t);
}

static speed_t toSpeed(int speed) {
    switch (speed) {
    case 300: return B300;
    case 600: return B600;
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return 0;
    }
}

/* Data bits 5..8, stop bits 10/15/20 (1, 1.5, 2), parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_setParamsNative(JNIEnv *env, jobject port,
        jint speed, jint dataBits, jint stopBits, jint parity) {
    struct termios t;
    speed_t sp = toSpeed(speed);
    if (sp == 0) {
        errno = EINVAL;
        throwIo(env, "speed");
        return;
    }
    int fd = getAttr(env, port, &t);
    if (fd < 0) return;
    cfsetispeed(&t, sp);
    cfsetospeed(&t, sp);
    t.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CMSPAR);
    t.c_cflag |= dataBits == 5 ? CS5 : dataBits == 6 ? CS6 : dataBits == 7 ? CS7 : CS8;
    if (stopBits > 10) t.c_cflag |= CSTOPB;
    if (parity == 1) t.c_cflag |= PARENB | PARODD;
    else if (parity == 2) t.c_cflag |= PARENB;
    else if (parity == 3) t.c_cflag |= PARENB | CMSPAR | PARODD;
    else if (parity == 4) t.c_cflag |= PARENB | CMSPAR;
    setAttr(env, fd, &t);
}

static void setLine(JNIEnv *env, jobject port, int line, jboolean on) {
    int fd = getFd(env, port);
    if (!openFd(env, port, fd)) return;
    /* A tty without modem lines (a pseudo-terminal) refuses with ENOTTY: nothing to set. */
    if (ioctl(fd, on ? TIOCMBIS : TIOCMBIC, &line) != 0 && errno != ENOTTY) throwIo(env, "TIOCM");
}

static jboolean getLine(JNIEnv *env, jobject port, int line) {
    int fd = getFd(env, port), lines = 0;
    if (!openFd(env, port, fd)) return JNI_FALSE;
    if (ioctl(fd, TIOCMGET, &lines) != 0) {
        if (errno == ENOTTY) return JNI_FALSE;
        throwIo(env, "TIOCMGET");
        return JNI_FALSE;
    }
    return (lines & line) != 0;
}

JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_setRtsNative(JNIEnv *env, jobject port, jboolean on) {
    setLine(env, port, TIOCM_RTS, on);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_setDtrNative(JNIEnv *env, jobject port, jboolean on) {
    setLine(env, port, TIOCM_DTR, on);
}

/* Flush codes: 0 input, 1 output, 2 both. */
JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_flushNative(JNIEnv *env, jobject port, jint what) {
    int fd = getFd(env, port);
    if (!openFd(env, port, fd)) return;
    if (tcflush(fd, what == 0 ? TCIFLUSH : what == 1 ? TCOFLUSH : TCIOFLUSH) != 0) throwIo(env, "tcflush");
}

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_serial_SerialPort_isCtsNative(JNIEnv *env, jobject port) {
    return getLine(env, port, TIOCM_CTS);
}

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_serial_SerialPort_isRngNative(JNIEnv *env, jobject port) {
    return getLine(env, port, TIOCM_RNG);
}

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_serial_SerialPort_isDsrNative(JNIEnv *env, jobject port) {
    return getLine(env, port, TIOCM_DSR);
}

/* ---- parallel and USB printer ports ---- */

JNIEXPORT void JNICALL Java_ru_torteza_io_parallel_ParallelPort_openNative(JNIEnv *env, jobject port, jstring name) {
    openPort(env, port, name, 0);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_usb_UsbPort_openNative(JNIEnv *env, jobject port, jstring name) {
    openPort(env, port, name, 0);
}

static int lpStatus(JNIEnv *env, jobject port) {
    int fd = getFd(env, port), status = 0;
    if (!openFd(env, port, fd)) return 0;
    if (ioctl(fd, LPGETSTATUS, &status) != 0) throwIo(env, "LPGETSTATUS");
    return status;
}

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_parallel_ParallelPort_isSelectedNative(JNIEnv *env, jobject port) {
    return (lpStatus(env, port) & LP_PSELECD) != 0;
}

/* The error line is active low. */
JNIEXPORT jboolean JNICALL Java_ru_torteza_io_parallel_ParallelPort_isErrorNative(JNIEnv *env, jobject port) {
    return (lpStatus(env, port) & LP_PERRORP) == 0;
}

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_parallel_ParallelPort_isPaperOutNative(JNIEnv *env, jobject port) {
    return (lpStatus(env, port) & LP_POUTPA) != 0;
}

/* ---- port lists ---- */

/* A ttyS entry counts when the kernel knows a UART behind it. */
static int isPort(const char *path, int uart) {
    if (!uart) return 1;
    int fd = open(path, O_RDONLY | O_NOCTTY | O_NONBLOCK);
    if (fd < 0) return 0;
    struct serial_struct ss;
    int ok = ioctl(fd, TIOCGSERIAL, &ss) == 0 && ss.type != PORT_UNKNOWN;
    close(fd);
    return ok;
}

static int matches(const char *name, const char **prefixes) {
    for (; *prefixes; prefixes++) {
        size_t n = strlen(*prefixes);
        if (strncmp(name, *prefixes, n) == 0 && name[n] >= '0' && name[n] <= '9') return 1;
    }
    return 0;
}

/* The device files of dir whose names start with one of prefixes and a digit, sorted. */
static jobjectArray list(JNIEnv *env, const char *dir, const char **prefixes, const char *uartPrefix) {
    struct dirent **entries;
    char names[64][300];
    int count = 0, n = scandir(dir, &entries, NULL, alphasort);
    for (int i = 0; i < n; i++) {
        char path[300];
        snprintf(path, sizeof path, "%s/%s", dir, entries[i]->d_name);
        if (count < 64 && matches(entries[i]->d_name, prefixes)
                && isPort(path, uartPrefix && strncmp(entries[i]->d_name, uartPrefix, strlen(uartPrefix)) == 0)) {
            strcpy(names[count++], path);
        }
        free(entries[i]);
    }
    if (n >= 0) free(entries);
    jobjectArray res = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; res != NULL && i < count; i++) {
        (*env)->SetObjectArrayElement(env, res, i, (*env)->NewStringUTF(env, names[i]));
    }
    return res;
}

JNIEXPORT jobjectArray JNICALL Java_ru_torteza_io_PortScanner_scanSerialNative(JNIEnv *env, jclass c) {
    static const char *prefixes[] = { "ttyS", "ttyUSB", "ttyACM", NULL };
    return list(env, "/dev", prefixes, "ttyS");
}

JNIEXPORT jobjectArray JNICALL Java_ru_torteza_io_PortScanner_scanParallelNative(JNIEnv *env, jclass c) {
    static const char *prefixes[] = { "lp", NULL };
    return list(env, "/dev", prefixes, NULL);
}

JNIEXPORT jobjectArray JNICALL Java_ru_torteza_io_PortScanner_scanUsbNative(JNIEnv *env, jclass c) {
    static const char *prefixes[] = { "lp", NULL };
    return list(env, "/dev/usb", prefixes, NULL);
}

JNIEXPORT jstring JNICALL Java_ru_torteza_io_PortScanner_serialNameNative(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "/dev/ttyS0");
}

JNIEXPORT jstring JNICALL Java_ru_torteza_io_PortScanner_parallelNameNative(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "/dev/lp0");
}
