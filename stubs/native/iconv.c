/*
 * iconv.c - plain stand-in for libiconv.so, the native character-set
 * conversion library that the zbar barcode scanner depends on.
 * QRcodeScanActivity loads it with System.loadLibrary("iconv") only so that
 * the load succeeds; the Java code calls nothing in it, so this stand-in
 * exports no conversion functions and converts nothing.
 *
 * Build:
 *   gcc -shared -fPIC -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libiconv.so iconv.c
 */

#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm;
    (void)reserved;
    return JNI_VERSION_1_6;
}
