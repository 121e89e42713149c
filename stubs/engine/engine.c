/*
 * Stand-in for the game engine's native library (libspark), which is not rebuilt here.
 * Every native method of the Java side answers by printing one line
 *     engine: <method>(<arguments>)
 * through Java's System.out, so runs and tests can read what reached the engine.
 * WebHost.shouldLoadUrl answers true; nothing else answers.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

typedef struct { char text[8192]; size_t length; int count; } Line;

static void put(Line *line, const char *text)
{
    size_t n = strlen(text);
    if (line->length + n >= sizeof(line->text))
        n = sizeof(line->text) - line->length - 1;
    memcpy(line->text + line->length, text, n);
    line->length += n;
    line->text[line->length] = 0;
}

static void next(Line *line)
{
    if (line->count++ > 0)
        put(line, ", ");
}

/* String.valueOf(value), or Arrays.toString(value) for arrays. */
static void putObject(JNIEnv *env, Line *line, jobject value)
{
    jstring text;
    next(line);
    if (value == NULL) { put(line, "null"); return; }
    jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
    jclass strings = (*env)->FindClass(env, "java/lang/String");
    jclass objects = (*env)->FindClass(env, "[Ljava/lang/Object;");
    jclass ints = (*env)->FindClass(env, "[I");
    if ((*env)->IsInstanceOf(env, value, objects))
        text = (*env)->CallStaticObjectMethod(env, arrays, (*env)->GetStaticMethodID(env, arrays, "toString", "([Ljava/lang/Object;)Ljava/lang/String;"), value);
    else if ((*env)->IsInstanceOf(env, value, ints))
        text = (*env)->CallStaticObjectMethod(env, arrays, (*env)->GetStaticMethodID(env, arrays, "toString", "([I)Ljava/lang/String;"), value);
    else
        text = (*env)->CallStaticObjectMethod(env, strings, (*env)->GetStaticMethodID(env, strings, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;"), value);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    put(line, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

static void putLong(Line *line, jlong value)
{
    char number[32];
    next(line);
    snprintf(number, sizeof(number), "%lld", (long long)value);
    put(line, number);
}

static void putBoolean(Line *line, jboolean value)
{
    next(line);
    put(line, value ? "true" : "false");
}

static void start(Line *line, const char *method)
{
    line->length = 0;
    line->count = 0;
    line->text[0] = 0;
    put(line, "engine: ");
    put(line, method);
    put(line, "(");
}

static void say(JNIEnv *env, Line *line)
{
    put(line, ")");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line->text));
}

#define BEGIN(name) Line line; start(&line, name)
#define END say(env, &line)

/* com.dravaren.spark.kernel.Kernel */
#define KERNEL(name) JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_##name
KERNEL(nativeChoreographerFrameCallback)(JNIEnv *env, jclass c, jlong frameTimeNanos) { BEGIN("nativeChoreographerFrameCallback"); putLong(&line, frameTimeNanos); END; }
KERNEL(nativeInvokeOnUIThread)(JNIEnv *env, jclass c, jlong userData) { BEGIN("nativeInvokeOnUIThread"); putLong(&line, userData); END; }
KERNEL(nativeSetWindowInsets)(JNIEnv *env, jclass c, jint l, jint t, jint r, jint b) { BEGIN("nativeSetWindowInsets"); putLong(&line, l); putLong(&line, t); putLong(&line, r); putLong(&line, b); END; }
KERNEL(nativeSetWindowDisplayCutouts)(JNIEnv *env, jclass c, jint l, jint t, jint r, jint b) { BEGIN("nativeSetWindowDisplayCutouts"); putLong(&line, l); putLong(&line, t); putLong(&line, r); putLong(&line, b); END; }
KERNEL(nativeOnPermissionsRequestResult)(JNIEnv *env, jclass c, jint request, jobjectArray permissions, jintArray results) { BEGIN("nativeOnPermissionsRequestResult"); putLong(&line, request); putObject(env, &line, permissions); putObject(env, &line, results); END; }
KERNEL(nativeCommitText)(JNIEnv *env, jclass c, jstring text, jint cursor) { BEGIN("nativeCommitText"); putObject(env, &line, text); putLong(&line, cursor); END; }
KERNEL(nativeSetComposingText)(JNIEnv *env, jclass c, jstring text, jint cursor) { BEGIN("nativeSetComposingText"); putObject(env, &line, text); putLong(&line, cursor); END; }
KERNEL(onNativeKeyboardFocusLost)(JNIEnv *env, jclass c) { BEGIN("onNativeKeyboardFocusLost"); END; }
KERNEL(onNativeKeyDown)(JNIEnv *env, jclass c, jint keyCode) { BEGIN("onNativeKeyDown"); putLong(&line, keyCode); END; }
KERNEL(onNativeKeyUp)(JNIEnv *env, jclass c, jint keyCode) { BEGIN("onNativeKeyUp"); putLong(&line, keyCode); END; }

/* com.dravaren.spark.kernel.AlertDialog */
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_AlertDialog_notifyButtonPressed(JNIEnv *env, jobject self, jobject dialog, jint index) { BEGIN("notifyButtonPressed"); putObject(env, &line, dialog); putLong(&line, index); END; }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_AlertDialog_notifyDismiss(JNIEnv *env, jobject self, jobject dialog) { BEGIN("notifyDismiss"); putObject(env, &line, dialog); END; }

/* com.dravaren.spark.kernel.WebHost */
JNIEXPORT jboolean JNICALL Java_com_dravaren_spark_kernel_WebHost_shouldLoadUrl(JNIEnv *env, jobject self, jobject host, jstring url) { BEGIN("shouldLoadUrl"); putObject(env, &line, host); putObject(env, &line, url); END; return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_WebHost_onLoadStart(JNIEnv *env, jobject self, jobject host) { BEGIN("onLoadStart"); putObject(env, &line, host); END; }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_WebHost_onLoadFinish(JNIEnv *env, jobject self, jobject host) { BEGIN("onLoadFinish"); putObject(env, &line, host); END; }
JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_WebHost_onLoadError(JNIEnv *env, jobject self, jobject host, jstring error) { BEGIN("onLoadError"); putObject(env, &line, host); putObject(env, &line, error); END; }

/* com.dravaren.featurepack.google.GooglePlay */
JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnected(JNIEnv *env, jobject self) { BEGIN("notifyServiceConnected"); END; }
JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnectionCancel(JNIEnv *env, jobject self) { BEGIN("notifyServiceConnectionCancel"); END; }
JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnectionFailed(JNIEnv *env, jobject self, jstring error) { BEGIN("notifyServiceConnectionFailed"); putObject(env, &line, error); END; }

/* com.dravaren.featurepack.google.account.GoogleAccount */
JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_account_GoogleAccount_notifySignInResult(JNIEnv *env, jobject self, jint status, jstring error) { BEGIN("notifySignInResult"); putLong(&line, status); putObject(env, &line, error); END; }
JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_account_GoogleAccount_notifySignOutResult(JNIEnv *env, jobject self, jboolean success, jstring error) { BEGIN("notifySignOutResult"); putBoolean(&line, success); putObject(env, &line, error); END; }
JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_account_GoogleAccount_notifyDisconnectResult(JNIEnv *env, jobject self, jboolean success, jstring error) { BEGIN("notifyDisconnectResult"); putBoolean(&line, success); putObject(env, &line, error); END; }

/* com.dravaren.sparkpromo.google.push.Push */
JNIEXPORT void JNICALL Java_com_dravaren_sparkpromo_google_push_Push_setRegistrationId(JNIEnv *env, jobject self, jstring id) { BEGIN("setRegistrationId"); putObject(env, &line, id); END; }

/* com.dravaren.sparkpromo.google.services.GoogleAppInvite */
JNIEXPORT void JNICALL Java_com_dravaren_sparkpromo_google_services_GoogleAppInvite_invitationResult(JNIEnv *env, jobject self, jint result, jstring ids) { BEGIN("invitationResult"); putLong(&line, result); putObject(env, &line, ids); END; }
JNIEXPORT void JNICALL Java_com_dravaren_sparkpromo_google_services_GoogleAppInvite_invitationAccepted(JNIEnv *env, jobject self, jstring id, jstring deepLink, jboolean autoLaunched) { BEGIN("invitationAccepted"); putObject(env, &line, id); putObject(env, &line, deepLink); putBoolean(&line, autoLaunched); END; }

/* com.dravaren.sparkpromo.google.store.GooglePlayStore */
#define STORE(name) JNIEXPORT void JNICALL Java_com_dravaren_sparkpromo_google_store_GooglePlayStore_##name
STORE(notifyServiceReady)(JNIEnv *env, jobject self) { BEGIN("notifyServiceReady"); END; }
STORE(notifyServiceNotReady)(JNIEnv *env, jobject self) { BEGIN("notifyServiceNotReady"); END; }
STORE(notifyServiceNotSupported)(JNIEnv *env, jobject self, jint code, jstring message) { BEGIN("notifyServiceNotSupported"); putLong(&line, code); putObject(env, &line, message); END; }
STORE(notifyPurchaseSucceeded)(JNIEnv *env, jobject self, jobject token, jstring productId, jstring data, jstring signature) { BEGIN("notifyPurchaseSucceeded"); putObject(env, &line, token); putObject(env, &line, productId); putObject(env, &line, data); putObject(env, &line, signature); END; }
STORE(notifyPurchaseRestored)(JNIEnv *env, jobject self, jobject token, jstring productId) { BEGIN("notifyPurchaseRestored"); putObject(env, &line, token); putObject(env, &line, productId); END; }
STORE(notifyPurchaseCancelled)(JNIEnv *env, jobject self, jobject token, jstring productId) { BEGIN("notifyPurchaseCancelled"); putObject(env, &line, token); putObject(env, &line, productId); END; }
STORE(notifyPurchaseFailed)(JNIEnv *env, jobject self, jobject token, jstring productId, jint code, jstring message) { BEGIN("notifyPurchaseFailed"); putObject(env, &line, token); putObject(env, &line, productId); putLong(&line, code); putObject(env, &line, message); END; }
STORE(notifyConsumeSucceeded)(JNIEnv *env, jobject self, jobject token, jstring productId) { BEGIN("notifyConsumeSucceeded"); putObject(env, &line, token); putObject(env, &line, productId); END; }
STORE(notifyConsumeFailed)(JNIEnv *env, jobject self, jobject token, jstring productId, jint code, jstring message) { BEGIN("notifyConsumeFailed"); putObject(env, &line, token); putObject(env, &line, productId); putLong(&line, code); putObject(env, &line, message); END; }
STORE(notifyRestoreProduct)(JNIEnv *env, jobject self, jobject token, jstring productId) { BEGIN("notifyRestoreProduct"); putObject(env, &line, token); putObject(env, &line, productId); END; }
STORE(notifyRestoreSucceeded)(JNIEnv *env, jobject self, jobject token) { BEGIN("notifyRestoreSucceeded"); putObject(env, &line, token); END; }
STORE(notifyRestoreFailed)(JNIEnv *env, jobject self, jobject token, jint code, jstring message) { BEGIN("notifyRestoreFailed"); putObject(env, &line, token); putLong(&line, code); putObject(env, &line, message); END; }
STORE(notifyPurchaseDetailsSucceeded)(JNIEnv *env, jobject self, jobject token, jstring productId, jstring info, jstring signature) { BEGIN("notifyPurchaseDetailsSucceeded"); putObject(env, &line, token); putObject(env, &line, productId); putObject(env, &line, info); putObject(env, &line, signature); END; }
STORE(notifyPurchaseDetailsFailed)(JNIEnv *env, jobject self, jobject token, jstring productId, jint code, jstring message) { BEGIN("notifyPurchaseDetailsFailed"); putObject(env, &line, token); putObject(env, &line, productId); putLong(&line, code); putObject(env, &line, message); END; }
STORE(notifyQuerySucceeded)(JNIEnv *env, jobject self, jobject token, jobjectArray details) { BEGIN("notifyQuerySucceeded"); putObject(env, &line, token); putObject(env, &line, details); END; }
STORE(notifyQueryFailed)(JNIEnv *env, jobject self, jobject token, jint code, jstring message) { BEGIN("notifyQueryFailed"); putObject(env, &line, token); putLong(&line, code); putObject(env, &line, message); END; }
