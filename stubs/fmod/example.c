/*
 * Stand-in for the FMOD engine with the app's JNI glue (libexample). It plays no sound: it prints
 * one line through System.out for each bank load and each play, stop, pause and resume of music and
 * effects. update, setParameterForBackgroundMusic and getFftData, called 60 times a second, print
 * nothing; getFftData returns a spectrum of silence.
 */
#include <jni.h>
#include <stdio.h>

#define FFT_LENGTH 512
#define FN(name) Java_net_calrelor_wifiangels_audio_FmodAudioManager_##name

static int next_effect_id = 0;

static void say(JNIEnv *env, const char *action, const char *what)
{
	char line[512];
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID out_field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, out_field);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
			"(Ljava/lang/String;)V");

	snprintf(line, sizeof line, "FMOD stand-in: %s %s", action, what);
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static void say_name(JNIEnv *env, const char *action, jstring name)
{
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	say(env, action, chars);
	(*env)->ReleaseStringUTFChars(env, name, chars);
}

static void say_id(JNIEnv *env, const char *action, jint id)
{
	char text[32];
	snprintf(text, sizeof text, "effect %d", id);
	say(env, action, text);
}

JNIEXPORT void JNICALL FN(loadBank)(JNIEnv *env, jobject self, jstring name) { say_name(env, "load bank", name); }

JNIEXPORT void JNICALL FN(playBackgroundMusic)(JNIEnv *env, jobject self, jstring name) { say_name(env, "play music", name); }
JNIEXPORT void JNICALL FN(pauseBackgroundMusic)(JNIEnv *env, jobject self, jstring name) { say_name(env, "pause music", name); }
JNIEXPORT void JNICALL FN(resumeBackgroundMusic)(JNIEnv *env, jobject self, jstring name) { say_name(env, "resume music", name); }
JNIEXPORT void JNICALL FN(stopBackgroundMusic)(JNIEnv *env, jobject self, jstring name) { say_name(env, "stop music", name); }

JNIEXPORT void JNICALL FN(pauseAllBackgroundMusic)(JNIEnv *env, jobject self) { say(env, "pause music", "all"); }
JNIEXPORT void JNICALL FN(resumeAllBackgroundMusic)(JNIEnv *env, jobject self) { say(env, "resume music", "all"); }
JNIEXPORT void JNICALL FN(stopAllBackgroundMusic)(JNIEnv *env, jobject self) { say(env, "stop music", "all"); }

JNIEXPORT jint JNICALL FN(playEffect)(JNIEnv *env, jobject self, jstring name)
{
	jint id = ++next_effect_id;
	say_name(env, "play effect", name);
	return id;
}
JNIEXPORT void JNICALL FN(pauseEffect)(JNIEnv *env, jobject self, jint id) { say_id(env, "pause", id); }
JNIEXPORT void JNICALL FN(resumeEffect)(JNIEnv *env, jobject self, jint id) { say_id(env, "resume", id); }
JNIEXPORT void JNICALL FN(stopEffect)(JNIEnv *env, jobject self, jint id) { say_id(env, "stop", id); }

JNIEXPORT void JNICALL FN(pauseAllEffects)(JNIEnv *env, jobject self) { say(env, "pause effects", "all"); }
JNIEXPORT void JNICALL FN(resumeAllEffects)(JNIEnv *env, jobject self) { say(env, "resume effects", "all"); }
JNIEXPORT void JNICALL FN(stopAllEffects)(JNIEnv *env, jobject self) { say(env, "stop effects", "all"); }

JNIEXPORT void JNICALL FN(setParameterForBackgroundMusic)(JNIEnv *env, jobject self, jstring name,
		jstring param, jfloat value) {}

JNIEXPORT jfloatArray JNICALL FN(getFftData)(JNIEnv *env, jobject self)
{
	return (*env)->NewFloatArray(env, FFT_LENGTH);
}

JNIEXPORT void JNICALL FN(update)(JNIEnv *env, jobject self) {}
