/*
 * Stand-in for the native game (libgame.so) that RuneMasterPuzzle hosts. Not the game: each JNI
 * function that NetworkClient calls prints its name and arguments on one line and returns true,
 * so the game's side of a match can be seen.
 */
#include <jni.h>
#include <stdio.h>

static void print_call(JNIEnv *env, const char *name, int count, jstring *args)
{
	int i;
	printf("%s(", name);
	for (i = 0; i < count; i++) {
		const char *s = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : NULL;
		printf("%s%s", i ? ", " : "", s ? s : "null");
		if (s)
			(*env)->ReleaseStringUTFChars(env, args[i], s);
	}
	printf(")\n");
	fflush(stdout);
}

#define ARGS(...) (jstring[]){ __VA_ARGS__ }

JNIEXPORT jboolean JNICALL Java_com_ValteVik_network_NetworkClient_nativeStartGame(JNIEnv *env, jclass cls)
{
	print_call(env, "nativeStartGame", 0, NULL);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ValteVik_network_NetworkClient_nativeExitServer(JNIEnv *env, jclass cls)
{
	print_call(env, "nativeExitServer", 0, NULL);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ValteVik_network_NetworkClient_nativeReceiveDataStr(JNIEnv *env, jclass cls, jstring str)
{
	print_call(env, "nativeReceiveDataStr", 1, ARGS(str));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ValteVik_network_NetworkClient_nativeReceiveException(JNIEnv *env, jclass cls, jstring errorCode)
{
	print_call(env, "nativeReceiveException", 1, ARGS(errorCode));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ValteVik_network_NetworkClient_nativeMatchGame(JNIEnv *env, jclass cls,
	jstring id, jstring profileImage, jstring rank, jstring grade, jstring rating, jstring win,
	jstring lose, jstring recent, jstring exType)
{
	print_call(env, "nativeMatchGame", 9, ARGS(id, profileImage, rank, grade, rating, win, lose, recent, exType));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ValteVik_network_NetworkClient_nativeResultGame(JNIEnv *env, jclass cls,
	jstring result, jstring rank, jstring grade, jstring rating, jstring win, jstring lose,
	jstring recent, jstring rune)
{
	print_call(env, "nativeResultGame", 8, ARGS(result, rank, grade, rating, win, lose, recent, rune));
	return JNI_TRUE;
}
