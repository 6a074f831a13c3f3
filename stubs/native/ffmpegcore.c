/*
 * Stand-in for the native FFmpeg transcoder behind com.prilalio.cartools.cut.FFmpegcore
 * (libsfftranscoder.so; libijkffmpeg.so is built from the same file and only has to load):
 * runs Debian's /usr/bin/ffmpeg with the app's arguments (argv[0] is "ffmpeg"), stdin from
 * /dev/null, waits and returns its exit code (-1 if it could not run or was killed).
 */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <fcntl.h>
#include <errno.h>

extern char **environ;

JNIEXPORT jint JNICALL
Java_com_prilalio_cartools_cut_FFmpegcore_ffmpegcore(JNIEnv *env, jobject self, jint now_cmd, jobjectArray cmdf)
{
    jsize n = (*env)->GetArrayLength(env, cmdf);
    if (now_cmd < n)
        n = now_cmd;
    char **argv = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, cmdf, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    pid_t pid, w = -1;
    int status, rc = -1;
    if (n > 0 && posix_spawn(&pid, "/usr/bin/ffmpeg", &fa, NULL, argv, environ) == 0)
        while ((w = waitpid(pid, &status, 0)) < 0 && errno == EINTR)
            ;
    if (w > 0 && WIFEXITED(status))
        rc = WEXITSTATUS(status);
    posix_spawn_file_actions_destroy(&fa);
    for (jsize i = 0; i < n; i++)
        free(argv[i]);
    free(argv);
    return rc;
}
