// JNI side of NativePty: a shell on a pseudo-terminal.
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pty.h>
#include <signal.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jintArray JNICALL Java_dev_codex_phone_NativePty_open(JNIEnv *env, jobject self, jstring directory, jint cols, jint rows) {
    struct winsize size = { .ws_row = rows, .ws_col = cols };
    const char *path = (*env)->GetStringUTFChars(env, directory, NULL);
    int fd;
    pid_t pid = forkpty(&fd, NULL, NULL, &size);
    if (pid == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        // Where the folder is missing, the shell starts where it is.
        chdir(path);
        execlp("sh", "sh", (char *) NULL);
        _exit(127);
    }
    (*env)->ReleaseStringUTFChars(env, directory, path);
    if (pid < 0) return NULL;
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    jint values[2] = { fd, pid };
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, values);
    return result;
}

JNIEXPORT jboolean JNICALL Java_dev_codex_phone_NativePty_write(JNIEnv *env, jobject self, jint fd, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jsize done = 0;
    while (done < length) {
        ssize_t written = write(fd, bytes + done, length - done);
        if (written >= 0) {
            done += written;
        } else if (errno == EAGAIN) {
            // The terminal's input queue is full: wait up to a second for the shell to read.
            struct pollfd ready = { .fd = fd, .events = POLLOUT };
            if (poll(&ready, 1, 1000) <= 0) break;
        } else if (errno != EINTR) {
            break;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return done == length;
}

JNIEXPORT jbyteArray JNICALL Java_dev_codex_phone_NativePty_read(JNIEnv *env, jobject self, jint fd) {
    jbyte buffer[65536];
    ssize_t count = read(fd, buffer, sizeof buffer);
    if (count <= 0) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, count);
    (*env)->SetByteArrayRegion(env, result, 0, count, buffer);
    return result;
}

JNIEXPORT jboolean JNICALL Java_dev_codex_phone_NativePty_alive(JNIEnv *env, jobject self, jint pid) {
    return waitpid(pid, NULL, WNOHANG) == 0;
}

JNIEXPORT void JNICALL Java_dev_codex_phone_NativePty_resize(JNIEnv *env, jobject self, jint fd, jint cols, jint rows) {
    struct winsize size = { .ws_row = rows, .ws_col = cols };
    ioctl(fd, TIOCSWINSZ, &size);
}

JNIEXPORT void JNICALL Java_dev_codex_phone_NativePty_close(JNIEnv *env, jobject self, jint fd, jint pid) {
    close(fd);
    if (pid > 0) {
        kill(pid, SIGKILL);
        waitpid(pid, NULL, 0);
    }
}
