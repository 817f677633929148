/*
 * Stand-in for the native library "compinfo" of com.melvizo.license.ComputerInfo (JNI),
 * which is the maker's and cannot be had here. getComputerId returns this machine's own ids,
 * one a line: its machine id, then the hardware address of each network interface.
 * hasExpired always answers expired and getNumLeft 0: no licence passes through it.
 * Built by the stubs module (gcc) into stubs/target/native/libcompinfo.so.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>

static void append_line(char *buf, size_t size, const char *path)
{
    char line[256];
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return;
    if (fgets(line, sizeof line, f) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] != '\0' && strcmp(line, "00:00:00:00:00:00") != 0
                && strlen(buf) + strlen(line) + 2 < size) {
            strcat(buf, line);
            strcat(buf, "\n");
        }
    }
    fclose(f);
}

JNIEXPORT jstring JNICALL
Java_com_melvizo_license_ComputerInfo_getComputerId(JNIEnv *env, jobject self)
{
    char ids[4096] = "";
    char path[512];
    struct dirent *entry;
    DIR *dir;

    append_line(ids, sizeof ids, "/etc/machine-id");
    dir = opendir("/sys/class/net");
    if (dir != NULL) {
        while ((entry = readdir(dir)) != NULL) {
            if (entry->d_name[0] == '.')
                continue;
            snprintf(path, sizeof path, "/sys/class/net/%s/address", entry->d_name);
            append_line(ids, sizeof ids, path);
        }
        closedir(dir);
    }
    return (*env)->NewStringUTF(env, ids);
}

JNIEXPORT jboolean JNICALL
Java_com_melvizo_license_ComputerInfo_hasExpired(JNIEnv *env, jobject self, jstring serialKey,
        jstring fileName, jint trialDays, jboolean relativeToComputerId)
{
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_melvizo_license_ComputerInfo_getNumLeft(JNIEnv *env, jobject self, jstring serialKey,
        jstring fileName, jint maxDays, jboolean relativeToComputerId)
{
    return 0;
}
