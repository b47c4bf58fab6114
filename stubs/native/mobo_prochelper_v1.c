/*
 * Stand-in for the app's native helper library libmobo_prochelper_v1 (the product's own native
 * code is not available): the directory reader that com.velledex.cacheengine.AndroidDirectoryReader
 * binds to.
 *
 * openDirectory(path)  -> a handle for the directory, or -1 when it cannot be opened.
 * readDirectory(handle, path, ifModifiedSince, time) -> the next entry name (without "." and ".."),
 *     or null at the end. With ifModifiedSince >= 0 (milliseconds), a directory not modified after
 *     that time lists nothing. time[0] receives the entry's modification time in seconds (the Java
 *     side multiplies by 1000).
 * closeDirectory(handle) -> releases the handle.
 *
 * Build (host compiler): see build.sh beside this file.
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

JNIEXPORT jlong JNICALL
Java_com_velledex_cacheengine_AndroidDirectoryReader_openDirectory(JNIEnv *env, jclass cls, jstring path)
{
    (void) cls;
    if (path == NULL) {
        return -1;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) {
        return -1;
    }
    DIR *dir = opendir(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return dir != NULL ? (jlong) (intptr_t) dir : (jlong) -1;
}

JNIEXPORT jstring JNICALL
Java_com_velledex_cacheengine_AndroidDirectoryReader_readDirectory(JNIEnv *env, jclass cls, jlong handle,
        jstring path, jlong ifModifiedSince, jlongArray time)
{
    (void) cls;
    if (handle == -1 || handle == 0 || path == NULL) {
        return NULL;
    }
    DIR *dir = (DIR *) (intptr_t) handle;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) {
        return NULL;
    }
    jstring result = NULL;
    struct stat st;
    if (ifModifiedSince >= 0 && stat(p, &st) == 0
            && (jlong) st.st_mtime * 1000 <= ifModifiedSince) {
        (*env)->ReleaseStringUTFChars(env, path, p);
        return NULL;
    }
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0) {
            continue;
        }
        char full[PATH_MAX];
        jlong seconds = 0;
        if (snprintf(full, sizeof full, "%s/%s", p, entry->d_name) < (int) sizeof full && stat(full, &st) == 0) {
            seconds = (jlong) st.st_mtime;
        }
        if (time != NULL && (*env)->GetArrayLength(env, time) > 0) {
            (*env)->SetLongArrayRegion(env, time, 0, 1, &seconds);
        }
        result = (*env)->NewStringUTF(env, entry->d_name);
        break;
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return result;
}

JNIEXPORT void JNICALL
Java_com_velledex_cacheengine_AndroidDirectoryReader_closeDirectory(JNIEnv *env, jclass cls, jlong handle)
{
    (void) env;
    (void) cls;
    if (handle != -1 && handle != 0) {
        closedir((DIR *) (intptr_t) handle);
    }
}
