/*
 * streamer.c - plain stand-in for libstreamer.so, the vendor's native
 * streaming/decoding library (DVR stream demuxer and video/audio decoder,
 * RTSP client, NAT/relay connector and LAN device search).
 *
 * This stand-in decodes no real video and opens no connections. It only
 * exports every `native` method declared in src/main/java, with the exact
 * JNI names and signatures, so that no call ends in UnsatisfiedLinkError.
 * At this step every function is a no-op that returns a harmless default.
 *
 * Interface reference: /work/shared/notes/protocols.md §6
 * ("Native library interface"). None of the native methods is overloaded,
 * so no "__<sig>" suffixes are used.
 *
 * Build:
 *   gcc -shared -fPIC -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libstreamer.so streamer.c
 */

#include <jni.h>

/* Library load: nothing to cache yet. A later step may look up the
 * callback method IDs (DVRStreamer, ChannelView, AudioPlayer,
 * DeviceSearchThread) here and keep the JavaVM for AttachCurrentThread. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm;
    (void)reserved;
    return JNI_VERSION_1_6;
}

/* ======================================================================
 * com.jalsaria.view.ChannelView (static methods: jclass)
 *
 * Global decoder setup/teardown. InitDecoder receives "" or the STUN host
 * (for NAT); UninitDecoder is followed by System.exit(0) and its result is
 * ignored by the callers, 0 means success. Later: keep the STUN host for
 * the NAT code; free the per-site state.
 * ====================================================================== */

/* static void InitDecoder(String LibPath)  (Ljava/lang/String;)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_view_ChannelView_InitDecoder(JNIEnv *env, jclass clazz,
                                               jstring libPath)
{
    (void)env; (void)clazz; (void)libPath;
}

/* static int UninitDecoder()  ()I */
JNIEXPORT jint JNICALL
Java_com_jalsaria_view_ChannelView_UninitDecoder(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    return 0; /* success */
}

/* ======================================================================
 * com.jalsaria.utils.DVRStreamer (instance methods: jobject, except
 * startNATService which is static: jclass)
 *
 * Stream input side of the DVR path. Later: initStreamHandler allocates a
 * per-site buffer (site, channel count, status); onGetStream copies each
 * HTTP chunk (<= 10240 bytes, the Java buffer is reused) into it for the
 * decode thread; destroyStreamHandler is the only stop signal and must
 * make startDecode return; setInPB/setAudioCH record the playback mode and
 * the audio channel (called as (site, channel)).
 * NAT/relay: initNATConnect is called as (site, THREAD_ID, relayAddress),
 * addSessionInfo stores RELAY_SESSION/RELAY_ORIGIN, startNATConnect
 * returning false makes Java fall back to HTTP streaming at once (true
 * means native will later call onNATSuccess/onNATFailed from its own
 * thread). startNATService starts the background NAT service (OEM 3/4).
 * ====================================================================== */

/* void setInPB(int index, boolean bInPB)  (IZ)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_setInPB(JNIEnv *env, jobject thiz,
                                            jint index, jboolean bInPB)
{
    (void)env; (void)thiz; (void)index; (void)bInPB;
}

/* void destroyStreamHandler(int index)  (I)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_destroyStreamHandler(JNIEnv *env,
                                                         jobject thiz,
                                                         jint index)
{
    (void)env; (void)thiz; (void)index;
}

/* void initStreamHandler(int index, int size, int status)  (III)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_initStreamHandler(JNIEnv *env,
                                                      jobject thiz,
                                                      jint index, jint size,
                                                      jint status)
{
    (void)env; (void)thiz; (void)index; (void)size; (void)status;
}

/* void onGetStream(int size, byte[] data, int index)  (I[BI)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_onGetStream(JNIEnv *env, jobject thiz,
                                                jint size, jbyteArray data,
                                                jint index)
{
    (void)env; (void)thiz; (void)size; (void)data; (void)index;
}

/* void setAudioCH(int channel, int index)  (II)V
 * Note: called as (site, channel), see protocols.md §6. */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_setAudioCH(JNIEnv *env, jobject thiz,
                                               jint channel, jint index)
{
    (void)env; (void)thiz; (void)channel; (void)index;
}

/* void initNATConnect(int index, String host, String id)
 * (ILjava/lang/String;Ljava/lang/String;)V
 * Note: called as (site, THREAD_ID, relayAddress). */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_initNATConnect(JNIEnv *env, jobject thiz,
                                                   jint index, jstring host,
                                                   jstring id)
{
    (void)env; (void)thiz; (void)index; (void)host; (void)id;
}

/* void addSessionInfo(int index, String key, String value)
 * (ILjava/lang/String;Ljava/lang/String;)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_addSessionInfo(JNIEnv *env, jobject thiz,
                                                   jint index, jstring key,
                                                   jstring value)
{
    (void)env; (void)thiz; (void)index; (void)key; (void)value;
}

/* boolean startNATConnect(int index)  (I)Z
 * JNI_FALSE: no NAT, Java falls back to plain HTTP streaming. */
JNIEXPORT jboolean JNICALL
Java_com_jalsaria_utils_DVRStreamer_startNATConnect(JNIEnv *env, jobject thiz,
                                                    jint index)
{
    (void)env; (void)thiz; (void)index;
    return JNI_FALSE;
}

/* static void startNATService()  ()V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_startNATService(JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
}

/* ======================================================================
 * com.jalsaria.utils.DVRDecodeThread (instance methods: jobject)
 *
 * Later: startDecode is the blocking body of the decode thread. It demuxes
 * the bytes queued by onGetStream and, per frame, calls back on the given
 * DVRStreamer: initSizeByChannel/initJPEGSizeByChannel -> fill the returned
 * byte[] (RGB565 LE or JPEG) -> setTimeTextByChannel -> drawImageByChannel,
 * all on this thread (the ChannelView lock is taken and released there),
 * plus audio via getShortFromAudioPlayer/writeShortToAudioPlayer and
 * onGetEndFrame at the end of playback. It returns when
 * destroyStreamHandler(site) is called. stopDecode is never called from
 * Java but should also make startDecode return.
 * Now: startDecode returns at once (the decode thread just ends).
 * ====================================================================== */

/* void startDecode(int siteIndex, DVRStreamer streamer)
 * (ILcom/jalsaria/utils/DVRStreamer;)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRDecodeThread_startDecode(JNIEnv *env, jobject thiz,
                                                    jint siteIndex,
                                                    jobject streamer)
{
    (void)env; (void)thiz; (void)siteIndex; (void)streamer;
}

/* void stopDecode(int siteIndex)  (I)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRDecodeThread_stopDecode(JNIEnv *env, jobject thiz,
                                                   jint siteIndex)
{
    (void)env; (void)thiz; (void)siteIndex;
}

/* ======================================================================
 * com.jalsaria.utils.DeviceSearchThread (instance methods: jobject)
 *
 * LAN search. The real library broadcasts on the LAN; this stand-in sends
 * its datagrams by UDP to 127.0.0.1 only, on the port named by the Java
 * system property "droidguard.search.port" (read through JNI at each
 * call; the code names no port, so the default is 10000). The stand-in
 * cameras (stubs/devices/standin/StandInLan.java) answer there.
 *
 * startSearch (the blocking body of the search thread) sends
 * "JalsaRia,01" and calls this.onGetDeviceResponse(String) with each reply
 * (a 13-field comma-separated record, opcode 02) until SEARCH_MS have
 * passed or stopSearch is called from the UI thread. setSetting sends its
 * string (a 13-field record, opcode 03) the same way and returns at once.
 * ====================================================================== */

#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <time.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>

#define SEARCH_PORT_DEFAULT 10000
#define SEARCH_MS 1500

static volatile int searchStopped;

/* a UDP socket and the address 127.0.0.1:<droidguard.search.port> */
static int searchSocket(JNIEnv *env, struct sockaddr_in *to)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get,
                        (*env)->NewStringUTF(env, "droidguard.search.port"));
    int port = SEARCH_PORT_DEFAULT;
    if (value != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        port = atoi(s);
        (*env)->ReleaseStringUTFChars(env, value, s);
    }
    memset(to, 0, sizeof(*to));
    to->sin_family = AF_INET;
    to->sin_port = htons(port);
    to->sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    return socket(AF_INET, SOCK_DGRAM, 0);
}

static long nowMs(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

/* void startSearch()  ()V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DeviceSearchThread_startSearch(JNIEnv *env,
                                                       jobject thiz)
{
    struct sockaddr_in to;
    int fd = searchSocket(env, &to);
    struct timeval tv = { 0, 100000 };
    jmethodID onResponse = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
                                               "onGetDeviceResponse", "(Ljava/lang/String;)V");
    char buf[1024];
    long end = nowMs() + SEARCH_MS;

    searchStopped = 0;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    sendto(fd, "JalsaRia,01", 11, 0, (struct sockaddr *)&to, sizeof(to));
    while (!searchStopped && nowMs() < end) {
        ssize_t n = recv(fd, buf, sizeof(buf) - 1, 0);
        if (n <= 0)
            continue;
        buf[n] = 0;
        jstring record = (*env)->NewStringUTF(env, buf);
        (*env)->CallVoidMethod(env, thiz, onResponse, record);
        (*env)->DeleteLocalRef(env, record);
    }
    close(fd);
}

/* void stopSearch()  ()V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DeviceSearchThread_stopSearch(JNIEnv *env,
                                                      jobject thiz)
{
    (void)env; (void)thiz;
    searchStopped = 1;
}

/* void setSetting(String params)  (Ljava/lang/String;)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DeviceSearchThread_setSetting(JNIEnv *env,
                                                      jobject thiz,
                                                      jstring params)
{
    struct sockaddr_in to;
    int fd = searchSocket(env, &to);
    const char *s = (*env)->GetStringUTFChars(env, params, NULL);
    (void)thiz;
    sendto(fd, s, strlen(s), 0, (struct sockaddr *)&to, sizeof(to));
    (*env)->ReleaseStringUTFChars(env, params, s);
    close(fd);
}

/* ======================================================================
 * com.jalsaria.utils.ipcam.RTSPClient (instance methods: jobject)
 *
 * Later: initClient/initClientWithOnvif store the per-site connection
 * parameters (ONVIF stream types 3 H264, 4 MJPEG, 5 MPEG4/other, 6 H265);
 * stream is the blocking body of the RTSP thread and draws directly on the
 * ChannelView (initSize / initSizeWithInterlace / initJPEGWithInterlace ->
 * fill -> setTimeText -> drawImage) and plays audio on the AudioPlayer; it
 * returns when stopStream(site) is called from another thread.
 * twowayAudio sends microphone PCM to the camera; setFullScreen,
 * enableAudio and setSpecificStreamType set per-site flags and
 * getCurrentStreamType reads the type back (constants 0..8 in
 * RTSPClient.java; 0 = STREAM_OTHER).
 * Now: stream returns at once; getCurrentStreamType returns 0.
 * ====================================================================== */

/* void initClient(String ipAddr, String username, String password,
 *                 int rtspPort, int siteIndex)
 * (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_initClient(JNIEnv *env, jobject thiz,
                                                    jstring ipAddr,
                                                    jstring username,
                                                    jstring password,
                                                    jint rtspPort,
                                                    jint siteIndex)
{
    (void)env; (void)thiz; (void)ipAddr; (void)username; (void)password;
    (void)rtspPort; (void)siteIndex;
}

/* void initClientWithOnvif(String streamUri, String username,
 *                          String password, int streamType, int siteIndex)
 * (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_initClientWithOnvif(JNIEnv *env,
                                                             jobject thiz,
                                                             jstring streamUri,
                                                             jstring username,
                                                             jstring password,
                                                             jint streamType,
                                                             jint siteIndex)
{
    (void)env; (void)thiz; (void)streamUri; (void)username; (void)password;
    (void)streamType; (void)siteIndex;
}

/* void stopStream(int siteIndex)  (I)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_stopStream(JNIEnv *env, jobject thiz,
                                                    jint siteIndex)
{
    (void)env; (void)thiz; (void)siteIndex;
}

/* void stream(ChannelView chView, AudioPlayer ap, int siteIndex)
 * (Lcom/jalsaria/view/ChannelView;Lcom/jalsaria/utils/AudioPlayer;I)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_stream(JNIEnv *env, jobject thiz,
                                                jobject chView, jobject ap,
                                                jint siteIndex)
{
    (void)env; (void)thiz; (void)chView; (void)ap; (void)siteIndex;
}

/* void twowayAudio(byte[] buffer, int length)  ([BI)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_twowayAudio(JNIEnv *env, jobject thiz,
                                                     jbyteArray buffer,
                                                     jint length)
{
    (void)env; (void)thiz; (void)buffer; (void)length;
}

/* void setFullScreen(int siteIndex, boolean flag)  (IZ)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_setFullScreen(JNIEnv *env,
                                                       jobject thiz,
                                                       jint siteIndex,
                                                       jboolean flag)
{
    (void)env; (void)thiz; (void)siteIndex; (void)flag;
}

/* void enableAudio(boolean flag, int siteIndex)  (ZI)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_enableAudio(JNIEnv *env, jobject thiz,
                                                     jboolean flag,
                                                     jint siteIndex)
{
    (void)env; (void)thiz; (void)flag; (void)siteIndex;
}

/* void setSpecificStreamType(int siteIndex, int streamType)  (II)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_setSpecificStreamType(JNIEnv *env,
                                                               jobject thiz,
                                                               jint siteIndex,
                                                               jint streamType)
{
    (void)env; (void)thiz; (void)siteIndex; (void)streamType;
}

/* int getCurrentStreamType(int siteIndex)  (I)I */
JNIEXPORT jint JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_getCurrentStreamType(JNIEnv *env,
                                                              jobject thiz,
                                                              jint siteIndex)
{
    (void)env; (void)thiz; (void)siteIndex;
    return 0;
}
