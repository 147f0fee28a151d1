/*
 * Stand-in for libDG, the native game engine that this repository does not hold.
 * It implements each native method that the Java code calls; each one only reports its name
 * and arguments to Android's log under the tag DG (android.util.Log.i, called through JNI).
 * It renders, plays and loads nothing, and AndroidLoop always returns 0.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define PLAY(name) JNIEXPORT void JNICALL Java_com_calderen_crazykartoonlite_ActivityPlay_##name
#define RENDERER(type, name) JNIEXPORT type JNICALL Java_com_calderen_crazykartoonlite_MyRenderer_##name

static void report(JNIEnv *env, const char *format, ...)
{
	char message[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "DG"), (*env)->NewStringUTF(env, message));
}

PLAY(AndroidSetPath)(JNIEnv *env, jobject self, jstring pathDatas, jstring pathUser)
{
	const char *datas = (*env)->GetStringUTFChars(env, pathDatas, NULL);
	const char *user = (*env)->GetStringUTFChars(env, pathUser, NULL);
	report(env, "AndroidSetPath %s %s", datas, user);
	(*env)->ReleaseStringUTFChars(env, pathDatas, datas);
	(*env)->ReleaseStringUTFChars(env, pathUser, user);
}

PLAY(AndroidUninit)(JNIEnv *env, jobject self) { report(env, "AndroidUninit"); }
PLAY(AndroidLButtonDown)(JNIEnv *env, jobject self, jfloat x, jfloat y) { report(env, "AndroidLButtonDown %g %g", x, y); }
PLAY(AndroidLButtonUp)(JNIEnv *env, jobject self, jfloat x, jfloat y) { report(env, "AndroidLButtonUp %g %g", x, y); }
PLAY(AndroidMove)(JNIEnv *env, jobject self, jfloat x, jfloat y) { report(env, "AndroidMove %g %g", x, y); }
PLAY(AndroidGameKeyDown)(JNIEnv *env, jobject self, jint key) { report(env, "AndroidGameKeyDown %d", key); }
PLAY(AndroidGameKeyUp)(JNIEnv *env, jobject self, jint key) { report(env, "AndroidGameKeyUp %d", key); }
PLAY(AndroidEndOfMusic)(JNIEnv *env, jobject self) { report(env, "AndroidEndOfMusic"); }
PLAY(AndroidAccelerometer)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
	report(env, "AndroidAccelerometer %g %g %g", x, y, z);
}

RENDERER(void, AndroidInit)(JNIEnv *env, jobject self, jint width, jint height)
{
	report(env, "AndroidInit %d %d", width, height);
}
RENDERER(jint, AndroidLoop)(JNIEnv *env, jobject self, jlong dt)
{
	report(env, "AndroidLoop %lld", (long long) dt);
	return 0;
}
RENDERER(void, AndroidReLoadAllTextures)(JNIEnv *env, jobject self) { report(env, "AndroidReLoadAllTextures"); }

JNIEXPORT void JNICALL Java_com_calderen_crazykartoonlite_ActivityMyMediaPlayerVideo_AndroidEndOfVideo(JNIEnv *env, jobject self)
{
	report(env, "AndroidEndOfVideo");
}
