/* Stand-in for the native on-device model engine behind app.chundu.yug.YugLlm's native methods (libyugllm). */
/* It loads no weights: nLoad only checks that the model file can be read, and generation streams the words of
   the prompt's last user message back one token per callback, in the ChatML layout YugLlm builds. */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *model_path;        /* the loaded file, NULL when nothing is loaded */
static int model_ctx;           /* context size in tokens */
static volatile int stop_flag;  /* set by nStop, cleared when a generation starts */

JNIEXPORT jboolean JNICALL Java_app_chundu_yug_YugLlm_nLoad(JNIEnv *env, jclass cls, jstring path, jint ctx, jint threads, jboolean keep) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return JNI_FALSE;
    FILE *f = fopen(p, "rb");
    /* A directory opens but cannot be read; an empty file holds no model. */
    int ok = f != NULL && fgetc(f) != EOF;
    if (f != NULL) fclose(f);
    if (ok) {
        free(model_path);
        model_path = strdup(p);
        model_ctx = ctx;
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_app_chundu_yug_YugLlm_nUnload(JNIEnv *env, jclass cls) {
    free(model_path);
    model_path = NULL;
}

JNIEXPORT void JNICALL Java_app_chundu_yug_YugLlm_nStop(JNIEnv *env, jclass cls) {
    stop_flag = 1;
}

/* The number of whitespace-separated words in s..end, the stand-in's tokens. */
static int count_words(const char *s, const char *end) {
    int n = 0, in = 0;
    for (; s < end; s++) {
        if (isspace((unsigned char) *s)) in = 0;
        else if (!in) { in = 1; n++; }
    }
    return n;
}

JNIEXPORT jstring JNICALL Java_app_chundu_yug_YugLlm_nGenerate(JNIEnv *env, jclass cls, jstring prompt, jint max, jfloat temp, jobject cb) {
    if (model_path == NULL) return (*env)->NewStringUTF(env, "No model is loaded.");
    stop_flag = 0;
    const char *p = (*env)->GetStringUTFChars(env, prompt, NULL);
    if (p == NULL) return NULL;
    size_t plen = strlen(p);
    int used = count_words(p, p + plen);
    if (used >= model_ctx) {
        char msg[128];
        snprintf(msg, sizeof msg, "The conversation is too long for the model (%d tokens, limit %d). Start a new chat.", used, model_ctx);
        (*env)->ReleaseStringUTFChars(env, prompt, p);
        return (*env)->NewStringUTF(env, msg);
    }
    const char *tag = "<|im_start|>user\n", *start = p, *s = p;
    while ((s = strstr(s, tag)) != NULL) { s += strlen(tag); start = s; }
    const char *end = strstr(start, "<|im_end|>");
    if (end == NULL) end = p + plen;
    jmethodID onToken = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onToken", "(Ljava/lang/String;)Z");
    char *tok = malloc((size_t) (end - start) + 2);
    const char *w = start;
    for (int n = 0; n < max && used + n < model_ctx && !stop_flag && tok != NULL; n++) {
        while (w < end && isspace((unsigned char) *w)) w++;
        if (w >= end) break;
        const char *e = w;
        while (e < end && !isspace((unsigned char) *e)) e++;
        /* Each word after the first carries its leading space, as a tokenizer's pieces do. */
        int len = 0;
        if (n > 0) tok[len++] = ' ';
        memcpy(tok + len, w, (size_t) (e - w));
        tok[len + (e - w)] = '\0';
        w = e;
        jstring js = (*env)->NewStringUTF(env, tok);
        jboolean go = (*env)->CallBooleanMethod(env, cb, onToken, js);
        (*env)->DeleteLocalRef(env, js);
        if ((*env)->ExceptionCheck(env) || !go) break;
    }
    free(tok);
    (*env)->ReleaseStringUTFChars(env, prompt, p);
    return NULL;
}
