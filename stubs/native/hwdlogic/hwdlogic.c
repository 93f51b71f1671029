/*
 * Stand-in for the native library hwdlogic that ru.torteza.system.util.hardware.LinuxSerialExtractor
 * loads: it answers the serial number of the disk it is asked for from the kernel's
 * /sys/class/block/<disk>/device/serial (empty when the kernel has none).
 * Built by stubs/native/hwdlogic/build.sh (gcc) into target/native; run with -Djava.library.path=target/native.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jstring serial(JNIEnv *env, jstring drive) {
    char path[512], buf[256] = "";
    const char *dev = (*env)->GetStringUTFChars(env, drive, NULL);
    const char *name = strrchr(dev, '/');
    snprintf(path, sizeof path, "/sys/class/block/%s/device/serial", name ? name + 1 : dev);
    (*env)->ReleaseStringUTFChars(env, drive, dev);
    FILE *f = fopen(path, "r");
    if (f) {
        if (!fgets(buf, sizeof buf, f))
            buf[0] = 0;
        fclose(f);
    }
    buf[strcspn(buf, "\n")] = 0;
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_ru_torteza_system_util_hardware_LinuxSerialExtractor_getIdeSerialNative(
        JNIEnv *env, jobject self, jstring drive) {
    return serial(env, drive);
}

JNIEXPORT jstring JNICALL Java_ru_torteza_system_util_hardware_LinuxSerialExtractor_getScsiSerialNative(
        JNIEnv *env, jobject self, jstring drive) {
    return serial(env, drive);
}
