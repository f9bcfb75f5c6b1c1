/*
 * native-lib: the app's UDP link to the LED controller on port 4626.
 * A receive thread keeps the controller's last status (FC C0 n, then n times len name-bytes) and the
 * address it came from; each command goes to that address as one frame FB cmd data.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

#define MAIN(name) Java_com_example_leddpf_DpfMainActivity_##name

static int sock = -1, running, fileNum, haveCtrl;
static pthread_t thread;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct sockaddr_in ctrl;
static unsigned char names[100][256]; /* length byte, then the GBK name */

static void *receive(void *arg) {
    unsigned char buf[65536];
    struct sockaddr_in from;
    socklen_t fromLen;
    while (running) {
        fromLen = sizeof from;
        int len = recvfrom(sock, buf, sizeof buf, 0, (struct sockaddr *)&from, &fromLen);
        if (len < 3 || buf[0] != 0xFC || buf[1] != 0xC0 || buf[2] > 100) continue;
        pthread_mutex_lock(&lock);
        int i, p = 3;
        for (i = 0; i < buf[2] && p < len && p + buf[p] < len; i++) {
            memcpy(names[i], buf + p, buf[p] + 1);
            p += buf[p] + 1;
        }
        for (; i < 100; i++) names[i][0] = 0;
        fileNum = buf[2];
        ctrl = from;
        haveCtrl = 1;
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

static void sendCommand(int cmd, const void *data, int len) {
    unsigned char *buf = malloc(len + 2);
    buf[0] = 0xFB;
    buf[1] = cmd;
    if (len > 0) memcpy(buf + 2, data, len);
    pthread_mutex_lock(&lock);
    if (haveCtrl) sendto(sock, buf, len + 2, 0, (struct sockaddr *)&ctrl, sizeof ctrl);
    pthread_mutex_unlock(&lock);
    free(buf);
}

static void sendArray(JNIEnv *env, int cmd, jbyteArray data, int len) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    sendCommand(cmd, bytes, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL MAIN(CreateReceiveThread)(JNIEnv *env, jobject obj) {
    if (running) return;
    struct sockaddr_in addr = {0};
    struct timeval timeout = {0, 200000};
    int on = 1;
    addr.sin_family = AF_INET;
    addr.sin_port = htons(4626);
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    setsockopt(sock, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    if (bind(sock, (struct sockaddr *)&addr, sizeof addr) < 0) {
        perror("native-lib: UDP port 4626");
        close(sock);
        sock = -1;
        return;
    }
    running = 1;
    pthread_create(&thread, NULL, receive, NULL);
}

JNIEXPORT void JNICALL MAIN(SetThreadEnd)(JNIEnv *env, jobject obj) {
    if (!running) return;
    running = 0;
    pthread_join(thread, NULL);
    close(sock);
    sock = -1;
}

JNIEXPORT jint JNICALL MAIN(GetDatFileNum)(JNIEnv *env, jobject obj) {
    return fileNum;
}

JNIEXPORT jint JNICALL MAIN(GetIP)(JNIEnv *env, jobject obj) {
    unsigned char *b = (unsigned char *)&ctrl.sin_addr.s_addr;
    return haveCtrl ? (jint)(b[0] | b[1] << 8 | b[2] << 16 | (unsigned)b[3] << 24) : 0;
}

JNIEXPORT jstring JNICALL MAIN(GetActName)(JNIEnv *env, jobject obj, jint datIndex) {
    char number[12];
    jbyteArray bytes = NULL;
    pthread_mutex_lock(&lock);
    if (datIndex >= 0 && datIndex < 100 && names[datIndex][0] > 0) {
        bytes = (*env)->NewByteArray(env, names[datIndex][0]);
        (*env)->SetByteArrayRegion(env, bytes, 0, names[datIndex][0], (jbyte *)names[datIndex] + 1);
    }
    pthread_mutex_unlock(&lock);
    if (bytes == NULL) {
        snprintf(number, sizeof number, "%d", datIndex + 1);
        return (*env)->NewStringUTF(env, number);
    }
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "GBK"));
}

JNIEXPORT void JNICALL MAIN(SetFile)(JNIEnv *env, jobject obj, jint num) {
    unsigned char b = num;
    sendCommand(0xC1, &b, 1);
}

JNIEXPORT void JNICALL MAIN(SetSpeedBright)(JNIEnv *env, jobject obj, jbyte sp, jbyte br, jbyte mode, jint size) {
    unsigned char b[7] = {sp, br, mode, size, size >> 8, size >> 16, size >> 24};
    sendCommand(0xC2, b, 7);
}

JNIEXPORT void JNICALL MAIN(DeleteFile)(JNIEnv *env, jobject obj, jint datIndex) {
    unsigned char b = datIndex;
    sendCommand(0xC3, &b, 1);
}

JNIEXPORT void JNICALL MAIN(SetActName)(JNIEnv *env, jobject obj, jbyteArray name, jint len) {
    sendArray(env, 0xC4, name, len);
}

JNIEXPORT void JNICALL MAIN(CheckSendResult)(JNIEnv *env, jobject obj) {
    sendCommand(0xC5, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_example_leddpf_ActivityDoodle_SendFrame(JNIEnv *env, jobject obj, jbyteArray frame) {
    sendArray(env, 0xC6, frame, (*env)->GetArrayLength(env, frame));
}

JNIEXPORT jint JNICALL Java_com_example_leddpf_ActivityDevice_GetIP(JNIEnv *env, jobject obj) {
    return MAIN(GetIP)(env, obj);
}

JNIEXPORT jint JNICALL Java_com_example_leddpf_ActivityDevice_GetDatFileNum(JNIEnv *env, jobject obj) {
    return fileNum;
}
