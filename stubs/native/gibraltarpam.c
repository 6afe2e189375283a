/*
 * Stand-in for the appliance's native library "gibraltarpam" (PAM accounts and the licence
 * checks). The two licence functions always refuse. The account functions work on one small
 * account file named by the environment variable GIBRALTARPAM_ACCOUNTS, one account a line:
 *     user:password:group,group
 * Lines starting with '#' are kept as they are.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_LINES 64
#define LINE_LEN 256

/* Reads the account file into lines; returns the number of lines, -1 if it cannot be read. */
static int read_accounts(char lines[][LINE_LEN]) {
    const char *path = getenv("GIBRALTARPAM_ACCOUNTS");
    FILE *f = path ? fopen(path, "r") : NULL;
    int n = 0;
    if (!f) return -1;
    while (n < MAX_LINES && fgets(lines[n], LINE_LEN, f)) {
        lines[n][strcspn(lines[n], "\r\n")] = '\0';
        n++;
    }
    fclose(f);
    return n;
}

/* Splits an account line into its three fields (in place); returns 0 for comments and bad lines. */
static int split(char *line, char **user, char **pass, char **groups) {
    char *c1, *c2;
    if (line[0] == '#' || !(c1 = strchr(line, ':')) || !(c2 = strchr(c1 + 1, ':'))) return 0;
    *c1 = *c2 = '\0';
    *user = line; *pass = c1 + 1; *groups = c2 + 1;
    return 1;
}

static int in_list(const char *list, const char *name) {
    size_t len = strlen(name);
    const char *p = list;
    while (*p) {
        size_t item = strcspn(p, ",");
        if (item == len && strncmp(p, name, len) == 0) return 1;
        p += item;
        if (*p == ',') p++;
    }
    return 0;
}

static jobjectArray to_java(JNIEnv *env, char names[][LINE_LEN], int n) {
    jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, arr, i, (*env)->NewStringUTF(env, names[i]));
    return arr;
}

/* Collects the users (what 'u'), the distinct groups ('g') or the members of group ('m'). */
static jobjectArray collect(JNIEnv *env, char what, const char *group) {
    char lines[MAX_LINES][LINE_LEN], names[MAX_LINES * 4][LINE_LEN];
    int n = read_accounts(lines), count = 0;
    for (int i = 0; i < n; i++) {
        char *user, *pass, *groups;
        if (!split(lines[i], &user, &pass, &groups)) continue;
        if (what == 'u' || (what == 'm' && in_list(groups, group))) {
            strcpy(names[count++], user);
        } else if (what == 'g') {
            for (char *g = strtok(groups, ","); g && count < MAX_LINES * 4; g = strtok(NULL, ",")) {
                int seen = 0;
                for (int j = 0; j < count; j++) seen |= strcmp(names[j], g) == 0;
                if (!seen) strcpy(names[count++], g);
            }
        }
    }
    return to_java(env, names, count);
}

JNIEXPORT jboolean JNICALL Java_at_gibraltar_webadmin_base_authentication_Pam_checkUserPass
        (JNIEnv *env, jclass cls, jstring juser, jstring jpass) {
    char lines[MAX_LINES][LINE_LEN];
    jboolean ok = JNI_FALSE;
    if (!juser || !jpass) return JNI_FALSE;
    const char *u = (*env)->GetStringUTFChars(env, juser, NULL);
    const char *p = (*env)->GetStringUTFChars(env, jpass, NULL);
    int n = read_accounts(lines);
    for (int i = 0; i < n; i++) {
        char *user, *pass, *groups;
        if (split(lines[i], &user, &pass, &groups) && strcmp(user, u) == 0 && strcmp(pass, p) == 0) ok = JNI_TRUE;
    }
    (*env)->ReleaseStringUTFChars(env, juser, u);
    (*env)->ReleaseStringUTFChars(env, jpass, p);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_at_gibraltar_webadmin_base_authentication_Pam_changeUserPass
        (JNIEnv *env, jclass cls, jstring juser, jstring jpass) {
    char lines[MAX_LINES][LINE_LEN];
    const char *path = getenv("GIBRALTARPAM_ACCOUNTS");
    jboolean ok = JNI_FALSE;
    FILE *f;
    int n = read_accounts(lines);
    if (n < 0 || !juser || !jpass || !(f = fopen(path, "w"))) return JNI_FALSE;
    const char *u = (*env)->GetStringUTFChars(env, juser, NULL);
    const char *p = (*env)->GetStringUTFChars(env, jpass, NULL);
    for (int i = 0; i < n; i++) {
        char copy[LINE_LEN], *user, *pass, *groups;
        strcpy(copy, lines[i]);
        if (split(copy, &user, &pass, &groups) && strcmp(user, u) == 0) {
            fprintf(f, "%s:%s:%s\n", user, p, groups);
            ok = JNI_TRUE;
        } else {
            fprintf(f, "%s\n", lines[i]);
        }
    }
    fclose(f);
    (*env)->ReleaseStringUTFChars(env, juser, u);
    (*env)->ReleaseStringUTFChars(env, jpass, p);
    return ok;
}

JNIEXPORT jobjectArray JNICALL Java_at_gibraltar_webadmin_base_authentication_Pam_getUsers
        (JNIEnv *env, jclass cls) {
    return collect(env, 'u', NULL);
}

JNIEXPORT jobjectArray JNICALL Java_at_gibraltar_webadmin_base_authentication_Pam_getGroups
        (JNIEnv *env, jclass cls) {
    return collect(env, 'g', NULL);
}

JNIEXPORT jobjectArray JNICALL Java_at_gibraltar_webadmin_base_authentication_Pam_getUsersInGroup
        (JNIEnv *env, jclass cls, jstring jgroup) {
    const char *g = (*env)->GetStringUTFChars(env, jgroup, NULL);
    jobjectArray result = collect(env, 'm', g);
    (*env)->ReleaseStringUTFChars(env, jgroup, g);
    return result;
}

/* The licence stand-in always refuses: no signature is ever valid. */
JNIEXPORT jboolean JNICALL Java_at_gibraltar_webadmin_base_authentication_Authentication_nativeVerifySignature
        (JNIEnv *env, jclass cls, jbyteArray digest, jbyteArray signature) {
    return JNI_FALSE;
}

/* The licence stand-in always refuses: no commercial licence is ever valid. */
JNIEXPORT jboolean JNICALL Java_at_gibraltar_webadmin_base_authentication_Authentication_nativeIsLicenseValidCommercial
        (JNIEnv *env, jclass cls, jobjectArray macs, jobjectArray ipRanges, jstring binary, jstring md5) {
    return JNI_FALSE;
}
