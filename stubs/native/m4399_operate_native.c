/*
 * Stand-in for the SDK's native library libm4399OperateSDKNative.so, whose one JNI method is
 * cn.m4399.operate.upgrade.TaskMerge.applyPatch. It applies an xdelta3 patch (VCDIFF) to the old
 * APK by handing over to the xdelta3 program (Debian's package of that name), and returns 0 on
 * success, non-zero on failure, as TaskMerge expects.
 */
#include <jni.h>
#include <stdlib.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

static int run_xdelta3(const char *patch, const char *old_apk, const char *new_apk)
{
    pid_t pid = fork();
    if (pid < 0) {
        return -1;
    }
    if (pid == 0) {
        execlp("xdelta3", "xdelta3", "-d", "-f", "-s", old_apk, patch, new_apk, (char *) NULL);
        _exit(127);
    }
    int status = 0;
    if (waitpid(pid, &status, 0) < 0) {
        return -1;
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

JNIEXPORT jint JNICALL
Java_cn_m4399_operate_upgrade_TaskMerge_applyPatch(JNIEnv *env, jclass cls,
                                                    jstring patch, jstring old_apk, jstring new_apk)
{
    if (patch == NULL || old_apk == NULL || new_apk == NULL) {
        return -1;
    }
    const char *p = (*env)->GetStringUTFChars(env, patch, NULL);
    const char *o = (*env)->GetStringUTFChars(env, old_apk, NULL);
    const char *n = (*env)->GetStringUTFChars(env, new_apk, NULL);
    int result = (p && o && n) ? run_xdelta3(p, o, n) : -1;
    if (p) (*env)->ReleaseStringUTFChars(env, patch, p);
    if (o) (*env)->ReleaseStringUTFChars(env, old_apk, o);
    if (n) (*env)->ReleaseStringUTFChars(env, new_apk, n);
    return result;
}
