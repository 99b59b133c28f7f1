/*
 * streamer.c - plain stand-in for libstreamer.so, the vendor's native
 * streaming/decoding library (DVR stream demuxer and video/audio decoder,
 * RTSP client, NAT/relay connector and LAN device search).
 *
 * This stand-in decodes no real video. It exports every `native` method
 * declared in src/main/java, with the exact JNI names and signatures, so
 * that no call ends in UnsatisfiedLinkError. The DVR stream functions hand
 * the frames of the stand-in DVR to the app, and the RTSPClient ones those
 * of the stand-in IP camera (each section gives its format); the LAN search
 * talks to the stand-in LAN; the others (the cloud's NAT relay, two-way
 * audio) are no-ops that return a harmless default.
 *
 * Interface reference: shared/notes/protocols.md §6
 * ("Native library interface"). None of the native methods is overloaded,
 * so no "__<sig>" suffixes are used.
 *
 * Build:
 *   gcc -shared -fPIC -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libstreamer.so streamer.c
 */

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

/* Library load: nothing to cache; each section looks up what it calls. */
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
 * com.jalsaria.utils.DVRStreamer and DVRDecodeThread: the DVR stream
 *
 * setChannelViews (UI thread) calls initStreamHandler and then starts the
 * decode thread, whose body is startDecode(site, streamer). The streamer
 * thread reads the HTTP body of video.vdo and hands each chunk (<= 10240
 * bytes, the Java buffer is reused) to onGetStream, which copies it to the
 * handler's byte queue; the streamer thread calls destroyStreamHandler when
 * it ends, which is the only stop signal: startDecode then returns.
 * A handler belongs to one DVRStreamer object (held as a global ref), so an
 * old streamer that ends late does not stop a new one of the same site.
 *
 * Nothing is decoded: the stand-in DVR (stubs/devices/standin/StandInDvr.java)
 * sends pictures that are decoded already, as records of a 22-byte header,
 * big-endian, then the payload:
 *   offset size
 *    0     4   magic "DVRF"
 *    4     1   channel, 0-based; a record for a channel the site does not
 *              have is dropped (the stand-in DVR's keep-alive while no
 *              channel is shown: channel 255, codec 2, no payload)
 *    5     1   codec: 0 MJPEG (payload: a JPEG file), 2 H264 (payload: the
 *              decoded picture, RGB565 pixels, 2 bytes each, little-endian,
 *              width*height of them); 1 MPEG4 and 3 HEVC would carry RGB565
 *              too; 254 = sound (payload: PCM16 little-endian, mono, 8 kHz;
 *              width = height = 0); 255 = end of the playback data (no
 *              payload)
 *    6     2   width
 *    8     2   height
 *   10     4   payload length
 *   14     8   the frame's time, epoch ms (the DVR's local time as UTC)
 * For each record the decode thread makes the calls a real decoder makes on
 * the DVRStreamer: initSizeByChannel(ch, w, h, codec, false) (or
 * initJPEGSizeByChannel(ch, n, false)) -> fill the returned byte[] ->
 * setTimeTextByChannel -> drawImageByChannel, all on this thread (init*
 * takes the ChannelView's lock and drawImage releases it); for 255,
 * onGetEndFrame. Sound of the channel that setAudioCH named goes to the
 * AudioPlayer, as the RTSP reader's does: getShortFromAudioPlayer(n) ->
 * fill -> writeShortToAudioPlayer(); sound of other channels is dropped.
 * NAT/relay (initNATConnect, addSessionInfo, startNATConnect,
 * startNATService) is not stood in for: startNATConnect returning false makes
 * Java fall back to plain HTTP streaming at once.
 * ====================================================================== */

#define HEADER 22

typedef struct Handler {
    jobject streamer;          /* global ref of the DVRStreamer: the key */
    int site, channels;        /* channels: the ChannelViews the app made */
    unsigned char *data;       /* bytes from onGetStream not yet decoded */
    size_t len, cap;
    int stop, inPB, audioCh;
    pthread_cond_t cond;       /* data came, or stop */
    struct Handler *next;
} Handler;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Handler *handlers = NULL;

/* the handler of this DVRStreamer; call with lock held */
static Handler *find(JNIEnv *env, jobject streamer)
{
    Handler *h = handlers;
    while (h != NULL && !(*env)->IsSameObject(env, h->streamer, streamer))
        h = h->next;
    return h;
}

static unsigned int be(const unsigned char *p, int n)
{
    unsigned int v = 0;
    while (n-- > 0)
        v = v << 8 | *p++;
    return v;
}

/* clears (and prints) an exception a callback threw; 1 if there was one */
static int failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* hands n samples of PCM16 little-endian to a sound sink (an AudioPlayer, or
 * a DVRStreamer's audio callbacks): get(n) gives the short[] to fill, write()
 * plays it */
static void play_pcm(JNIEnv *env, jobject sink, jmethodID get, jmethodID write,
                     const unsigned char *pcm, jint n)
{
    jshortArray buf = (jshortArray)(*env)->CallObjectMethod(env, sink, get, n);
    if (failed(env) || buf == NULL)
        return;
    jshort *samples = (*env)->GetShortArrayElements(env, buf, NULL);
    for (jint i = 0; i < n; i++)
        samples[i] = (jshort)(pcm[2 * i] | pcm[2 * i + 1] << 8);
    (*env)->ReleaseShortArrayElements(env, buf, samples, 0);
    (*env)->CallVoidMethod(env, sink, write);
    failed(env);
    (*env)->DeleteLocalRef(env, buf);
}

/* void setInPB(int index, boolean bInPB)  (IZ)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_setInPB(JNIEnv *env, jobject thiz,
                                            jint index, jboolean bInPB)
{
    (void)index;
    pthread_mutex_lock(&lock);
    Handler *h = find(env, thiz);
    if (h != NULL)
        h->inPB = bInPB;
    pthread_mutex_unlock(&lock);
}

/* void destroyStreamHandler(int index)  (I)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_destroyStreamHandler(JNIEnv *env,
                                                         jobject thiz,
                                                         jint index)
{
    (void)index;
    pthread_mutex_lock(&lock);
    Handler *h = find(env, thiz);
    if (h != NULL) {
        h->stop = 1;
        pthread_cond_signal(&h->cond);
    }
    pthread_mutex_unlock(&lock);
}

/* void initStreamHandler(int index, int size, int status)  (III)V
 * size: the number of channels; status: TOTAL_IPCAM_NUM. */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_initStreamHandler(JNIEnv *env,
                                                      jobject thiz,
                                                      jint index, jint size,
                                                      jint status)
{
    (void)status;
    Handler *h = calloc(1, sizeof *h);
    h->streamer = (*env)->NewGlobalRef(env, thiz);
    h->site = index;
    h->channels = size;
    pthread_cond_init(&h->cond, NULL);
    pthread_mutex_lock(&lock);
    h->next = handlers;
    handlers = h;
    pthread_mutex_unlock(&lock);
}

/* void onGetStream(int size, byte[] data, int index)  (I[BI)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_onGetStream(JNIEnv *env, jobject thiz,
                                                jint size, jbyteArray data,
                                                jint index)
{
    (void)index;
    pthread_mutex_lock(&lock);
    Handler *h = find(env, thiz);
    if (h != NULL && !h->stop && size > 0) {
        if (h->len + size > h->cap) {
            h->cap = (h->len + size) * 2;
            h->data = realloc(h->data, h->cap);
        }
        (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)h->data + h->len);
        h->len += size;
        pthread_cond_signal(&h->cond);
    }
    pthread_mutex_unlock(&lock);
}

/* void setAudioCH(int channel, int index)  (II)V
 * Note: called as (site, channel), see protocols.md §6. */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRStreamer_setAudioCH(JNIEnv *env, jobject thiz,
                                               jint channel, jint index)
{
    (void)channel;
    pthread_mutex_lock(&lock);
    Handler *h = find(env, thiz);
    if (h != NULL)
        h->audioCh = index;
    pthread_mutex_unlock(&lock);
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

/* hands one record to the app, on the decode thread */
static void deliver(JNIEnv *env, jobject streamer, const unsigned char *f,
                    int channels, int audioCh)
{
    jclass cls = (*env)->GetObjectClass(env, streamer);
    int ch = f[4], codec = f[5], w = be(f + 6, 2), h = be(f + 8, 2);
    jint n = be(f + 10, 4);
    jlong time = (jlong)be(f + 14, 4) << 32 | be(f + 18, 4);
    jbyteArray buf;

    if (codec == 255) {
        (*env)->CallVoidMethod(env, streamer, (*env)->GetMethodID(env, cls,
                               "onGetEndFrame", "()V"));
        failed(env);
        return;
    }
    if (codec == 254) {
        if (ch == audioCh)
            play_pcm(env, streamer, (*env)->GetMethodID(env, cls,
                     "getShortFromAudioPlayer", "(I)[S"), (*env)->GetMethodID(env,
                     cls, "writeShortToAudioPlayer", "()V"), f + HEADER, n / 2);
        (*env)->DeleteLocalRef(env, cls);
        return;
    }
    if (ch >= channels)
        return;
    if (codec == 0)
        buf = (*env)->CallObjectMethod(env, streamer, (*env)->GetMethodID(env,
                cls, "initJPEGSizeByChannel", "(IIZ)[B"), ch, n, JNI_FALSE);
    else
        buf = (*env)->CallObjectMethod(env, streamer, (*env)->GetMethodID(env,
                cls, "initSizeByChannel", "(IIIIZ)[B"), ch, w, h, codec,
                JNI_FALSE);
    if (failed(env)) /* thrown before the view's lock was taken */
        return;
    if (buf != NULL) {
        jsize size = (*env)->GetArrayLength(env, buf);
        (*env)->SetByteArrayRegion(env, buf, 0, n < size ? n : size,
                                   (const jbyte *)f + HEADER);
        (*env)->DeleteLocalRef(env, buf);
    }
    (*env)->CallVoidMethod(env, streamer, (*env)->GetMethodID(env, cls,
                           "setTimeTextByChannel", "(IJ)V"), ch, time);
    failed(env);
    (*env)->CallVoidMethod(env, streamer, (*env)->GetMethodID(env, cls,
                           "drawImageByChannel", "(I)V"), ch);
    failed(env);
    (*env)->DeleteLocalRef(env, cls);
}

/* void startDecode(int siteIndex, DVRStreamer streamer)
 * (ILcom/jalsaria/utils/DVRStreamer;)V
 * Blocking: decodes until destroyStreamHandler (or stopDecode). */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRDecodeThread_startDecode(JNIEnv *env, jobject thiz,
                                                    jint siteIndex,
                                                    jobject streamer)
{
    (void)thiz; (void)siteIndex;
    pthread_mutex_lock(&lock);
    Handler *h = find(env, streamer);
    while (h != NULL && !h->stop) {
        if (h->len >= 4 && memcmp(h->data, "DVRF", 4) != 0) {
            memmove(h->data, h->data + 1, --h->len); /* find the next record */
            continue;
        }
        size_t need = h->len < HEADER ? HEADER : HEADER + be(h->data + 10, 4);
        if (h->len < need) {
            pthread_cond_wait(&h->cond, &lock);
            continue;
        }
        int audioCh = h->audioCh;
        unsigned char *frame = malloc(need);
        memcpy(frame, h->data, need);
        h->len -= need;
        memmove(h->data, h->data + need, h->len);
        pthread_mutex_unlock(&lock);
        deliver(env, streamer, frame, h->channels, audioCh);
        free(frame);
        pthread_mutex_lock(&lock);
    }
    if (h != NULL) { /* only this thread frees its handler */
        Handler **p = &handlers;
        while (*p != h)
            p = &(*p)->next;
        *p = h->next;
    }
    pthread_mutex_unlock(&lock);
    if (h != NULL) {
        (*env)->DeleteGlobalRef(env, h->streamer);
        pthread_cond_destroy(&h->cond);
        free(h->data);
        free(h);
    }
}

/* void stopDecode(int siteIndex)  (I)V
 * Never called from Java; stops the decoding of that site too. */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_DVRDecodeThread_stopDecode(JNIEnv *env, jobject thiz,
                                                   jint siteIndex)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&lock);
    for (Handler *h = handlers; h != NULL; h = h->next)
        if (h->site == siteIndex) {
            h->stop = 1;
            pthread_cond_signal(&h->cond);
        }
    pthread_mutex_unlock(&lock);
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
 * No real RTSP. initClientWithOnvif keeps the site's stream URI (the one
 * ONVIF GetStreamUri gave, rtsp://host:port/path) and stream type (3 H264,
 * 4 MJPEG, 5 MPEG4/other, 6 H265); initClient (a camera logged in by CGI)
 * makes it rtsp://ipAddr:rtspPort/ with type STREAM_H264_1. stream(), the
 * blocking body of the RTSP thread, connects by TCP to that host:port (the
 * stand-in camera, stubs/devices/standin/StandInIpCam.java), sends the one
 * line
 *     "PLAY <path>\r\n"
 * (no credentials: the login checked them) and reads records of a 22-byte
 * header, big-endian, then the payload (the layout of the DVR stand-in's):
 *   offset size
 *    0     4   magic "IPCF"
 *    4     1   0
 *    5     1   codec: 0 MJPEG (payload: a JPEG file); 1 MPEG4, 2 H264,
 *              3 HEVC (payload: the decoded picture, RGB565 pixels, 2 bytes
 *              each, little-endian, width*height of them); 254 sound
 *              (payload: PCM16 little-endian, mono, 8 kHz)
 *    6     2   width
 *    8     2   height
 *   10     4   payload length
 *   14     8   the frame's time, epoch ms
 * A picture goes to the ChannelView as a decoder hands it over:
 * initSize(w, h, codec) or initJPEGWithInterlace(n, false) -> fill the
 * returned byte[] -> setTimeText(ms) -> drawImage(), all on this thread
 * (init* takes the view's lock, drawImage releases it). Sound goes to the
 * AudioPlayer (getDataInShort(n) -> fill -> writeDataInShort()) while
 * enableAudio(true) is on for the site. stream() returns when
 * stopStream(site) is called (from another thread) or the camera closes
 * the connection.
 * setFullScreen, enableAudio and setSpecificStreamType keep per-site flags
 * that getCurrentStreamType reads back; twowayAudio (microphone PCM to the
 * camera; off in AppSupport) is dropped.
 * ====================================================================== */

#include <errno.h>
#include <netdb.h>
#include <stdio.h>

#define RTSP_SITES 16
#define RTSP_HEADER 22

static struct {
    char host[256], port[8], path[512];
    int streamType, audio, fullScreen;
    volatile int stops;    /* stopStream calls so far */
    int started;           /* the stops before the last init: a stream ends when they differ */
} rtsp_sites[RTSP_SITES];

/* the site's slot; an index out of range uses the last one */
static int rtsp_site(jint siteIndex)
{
    return siteIndex >= 0 && siteIndex < RTSP_SITES ? siteIndex : RTSP_SITES - 1;
}

/* splits rtsp://host[:port][/path] into the site's slot (port 554, path /) */
static void rtsp_init(JNIEnv *env, int s, jstring uri, int streamType)
{
    const char *u = (*env)->GetStringUTFChars(env, uri, NULL);
    const char *h = strstr(u, "://") ? strstr(u, "://") + 3 : u;
    size_t hostLen = strcspn(h, ":/");
    const char *p = h + hostLen;

    snprintf(rtsp_sites[s].host, sizeof rtsp_sites[s].host, "%.*s", (int)hostLen, h);
    strcpy(rtsp_sites[s].port, "554");
    if (*p == ':') {
        snprintf(rtsp_sites[s].port, sizeof rtsp_sites[s].port, "%.*s", (int)strcspn(p + 1, "/"), p + 1);
        p += 1 + strcspn(p + 1, "/");
    }
    snprintf(rtsp_sites[s].path, sizeof rtsp_sites[s].path, "%s", *p ? p : "/");
    rtsp_sites[s].streamType = streamType;
    rtsp_sites[s].started = rtsp_sites[s].stops;
    (*env)->ReleaseStringUTFChars(env, uri, u);
}

/* reads n bytes; 0 when done, -1 on EOF, error or a stop since the init */
static int rtsp_read(int fd, unsigned char *buf, size_t n, int s, int started)
{
    while (n > 0) {
        ssize_t got = recv(fd, buf, n, 0);
        if (rtsp_sites[s].stops != started)
            return -1;
        if (got < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR))
            continue;
        if (got <= 0)
            return -1;
        buf += got;
        n -= got;
    }
    return 0;
}

static unsigned int rtsp_be(const unsigned char *p, int n)
{
    unsigned int v = 0;
    while (n-- > 0)
        v = v << 8 | *p++;
    return v;
}

/* clears (and prints) an exception a callback threw */
static void rtsp_clear(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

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
    const char *ip = (*env)->GetStringUTFChars(env, ipAddr, NULL);
    char uri[320];
    (void)thiz; (void)username; (void)password;
    snprintf(uri, sizeof uri, "rtsp://%s:%d/", ip, (int)rtspPort);
    (*env)->ReleaseStringUTFChars(env, ipAddr, ip);
    rtsp_init(env, rtsp_site(siteIndex), (*env)->NewStringUTF(env, uri), 1);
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
    (void)thiz; (void)username; (void)password;
    rtsp_init(env, rtsp_site(siteIndex), streamUri, streamType);
}

/* void stopStream(int siteIndex)  (I)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_stopStream(JNIEnv *env, jobject thiz,
                                                    jint siteIndex)
{
    (void)env; (void)thiz;
    rtsp_sites[rtsp_site(siteIndex)].stops++;
}

/* void stream(ChannelView chView, AudioPlayer ap, int siteIndex)
 * (Lcom/jalsaria/view/ChannelView;Lcom/jalsaria/utils/AudioPlayer;I)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_stream(JNIEnv *env, jobject thiz,
                                                jobject chView, jobject ap,
                                                jint siteIndex)
{
    int s = rtsp_site(siteIndex), started = rtsp_sites[s].started, fd = -1;
    struct addrinfo hints = { 0 }, *addr = NULL;
    struct timeval tv = { 0, 200000 };
    jclass viewClass = (*env)->GetObjectClass(env, chView);
    jmethodID initSize = (*env)->GetMethodID(env, viewClass, "initSize", "(III)[B");
    jmethodID initJPEG = (*env)->GetMethodID(env, viewClass, "initJPEGWithInterlace", "(IZ)[B");
    jmethodID setTimeText = (*env)->GetMethodID(env, viewClass, "setTimeText", "(J)V");
    jmethodID drawImage = (*env)->GetMethodID(env, viewClass, "drawImage", "()V");
    jclass apClass = (*env)->GetObjectClass(env, ap);
    jmethodID getShorts = (*env)->GetMethodID(env, apClass, "getDataInShort", "(I)[S");
    jmethodID writeShorts = (*env)->GetMethodID(env, apClass, "writeDataInShort", "()V");
    unsigned char header[RTSP_HEADER], *payload = NULL;
    size_t cap = 0;
    char request[600];
    (void)thiz;

    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(rtsp_sites[s].host, rtsp_sites[s].port, &hints, &addr) != 0)
        return;
    fd = socket(AF_INET, SOCK_STREAM, 0);
    if (connect(fd, addr->ai_addr, addr->ai_addrlen) != 0) {
        close(fd);
        freeaddrinfo(addr);
        return;
    }
    freeaddrinfo(addr);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    snprintf(request, sizeof request, "PLAY %s\r\n", rtsp_sites[s].path);
    send(fd, request, strlen(request), MSG_NOSIGNAL);

    while (rtsp_read(fd, header, RTSP_HEADER, s, started) == 0 && memcmp(header, "IPCF", 4) == 0) {
        int codec = header[5], w = rtsp_be(header + 6, 2), h = rtsp_be(header + 8, 2);
        size_t n = rtsp_be(header + 10, 4);
        jlong ms = (jlong)rtsp_be(header + 14, 4) << 32 | rtsp_be(header + 18, 4);
        if (n > cap) {
            cap = n;
            payload = realloc(payload, cap);
        }
        if (rtsp_read(fd, payload, n, s, started) != 0)
            break;
        if (codec == 254) {
            if (rtsp_sites[s].audio)
                play_pcm(env, ap, getShorts, writeShorts, payload, (jint)(n / 2));
            continue;
        }
        jbyteArray pixels = codec == 0
            ? (jbyteArray)(*env)->CallObjectMethod(env, chView, initJPEG, (jint)n, JNI_FALSE)
            : (jbyteArray)(*env)->CallObjectMethod(env, chView, initSize, w, h, codec);
        rtsp_clear(env);
        if (pixels != NULL) {
            jsize len = (*env)->GetArrayLength(env, pixels);
            (*env)->SetByteArrayRegion(env, pixels, 0, (jsize)n < len ? (jsize)n : len, (jbyte *)payload);
            (*env)->DeleteLocalRef(env, pixels);
        }
        (*env)->CallVoidMethod(env, chView, setTimeText, ms);
        rtsp_clear(env);
        (*env)->CallVoidMethod(env, chView, drawImage);
        rtsp_clear(env);
    }
    free(payload);
    close(fd);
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
    (void)env; (void)thiz;
    rtsp_sites[rtsp_site(siteIndex)].fullScreen = flag;
}

/* void enableAudio(boolean flag, int siteIndex)  (ZI)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_enableAudio(JNIEnv *env, jobject thiz,
                                                     jboolean flag,
                                                     jint siteIndex)
{
    (void)env; (void)thiz;
    rtsp_sites[rtsp_site(siteIndex)].audio = flag;
}

/* void setSpecificStreamType(int siteIndex, int streamType)  (II)V */
JNIEXPORT void JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_setSpecificStreamType(JNIEnv *env,
                                                               jobject thiz,
                                                               jint siteIndex,
                                                               jint streamType)
{
    (void)env; (void)thiz;
    rtsp_sites[rtsp_site(siteIndex)].streamType = streamType;
}

/* int getCurrentStreamType(int siteIndex)  (I)I */
JNIEXPORT jint JNICALL
Java_com_jalsaria_utils_ipcam_RTSPClient_getCurrentStreamType(JNIEnv *env,
                                                              jobject thiz,
                                                              jint siteIndex)
{
    (void)env; (void)thiz;
    return rtsp_sites[rtsp_site(siteIndex)].streamType;
}
