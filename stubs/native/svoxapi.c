/*
 * Stand-in for the native speech engine "svoxapi" behind com.zalnodor.svoxandroid.SVoxApi.
 * Speaking prints "say: <text>" on standard output, one line each, so a run can read what the
 * app says; the same lines are appended to <appPath>/spoken.txt for tests. Listening hands out
 * the next word the speaker said, read from <appPath>/said.txt
 * (one word a line, each removed from the file as it is heard), waiting up to 3 s and giving ""
 * when nothing was said. Grammar, rule and audio device calls do nothing beyond giving each loaded
 * grammar its own id.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_zalnodor_svoxandroid_SVoxApi_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char app_path[4096];
static int grammar_count;
static int recognize_gen;	/* bumped by stop/abort; a pending recognize ends when it changes */

static jboolean init(JNIEnv *env, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	struct stat st;
	jboolean ok = stat(p, &st) == 0 && S_ISDIR(st.st_mode);
	pthread_mutex_lock(&lock);
	if (ok)
		snprintf(app_path, sizeof app_path, "%s", p);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ok;
}

FN(jboolean, initializeAsr)(JNIEnv *env, jclass c, jint threads, jint level, jstring path) { return init(env, path); }

FN(jboolean, initializeTts)(JNIEnv *env, jclass c, jstring path) { return init(env, path); }

FN(void, nativeSay)(JNIEnv *env, jclass c, jstring text)
{
	const char *t = (*env)->GetStringUTFChars(env, text, NULL);
	char spoken[4200];
	pthread_mutex_lock(&lock);
	snprintf(spoken, sizeof spoken, "%s/spoken.txt", app_path);
	FILE *outs[] = { stdout, app_path[0] ? fopen(spoken, "a") : NULL };
	for (int i = 0; i < 2 && outs[i]; i++) {
		fputs("say: ", outs[i]);
		for (const char *s = t; *s; s++)
			fputc(*s == '\n' || *s == '\r' ? ' ' : *s, outs[i]);
		fputc('\n', outs[i]);
		fflush(outs[i]);
	}
	if (outs[1])
		fclose(outs[1]);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, text, t);
}

static void end_recognize(void)
{
	pthread_mutex_lock(&lock);
	recognize_gen++;
	pthread_mutex_unlock(&lock);
}

FN(void, nativeStop)(JNIEnv *env, jclass c) { end_recognize(); }

FN(void, nativeRecognizeAbort)(JNIEnv *env, jclass c) { end_recognize(); }

FN(jint, nativeLoadGrammar)(JNIEnv *env, jclass c, jstring grammar)
{
	pthread_mutex_lock(&lock);
	int id = ++grammar_count;
	pthread_mutex_unlock(&lock);
	return id;
}

FN(void, nativeSetActiveGrammar)(JNIEnv *env, jclass c, jint id) {}

FN(jint, nativeSetActiveRule)(JNIEnv *env, jclass c, jstring rule) { return 0; }

FN(jint, nativeDeactivateAllRules)(JNIEnv *env, jclass c) { return 0; }

FN(void, nativeSetAudioOutput)(JNIEnv *env, jclass c, jobject output) {}

FN(void, nativeSetAudioInput)(JNIEnv *env, jclass c, jobject input) {}

/* Takes the first non-empty line of said.txt into word and writes the rest back. Call locked. */
static int next_word(char *word, size_t size)
{
	char path[4200], *buf, *line, *rest;
	long len;
	int found = 0;
	snprintf(path, sizeof path, "%s/said.txt", app_path);
	FILE *f = fopen(path, "r");
	if (!f)
		return 0;
	fseek(f, 0, SEEK_END);
	len = ftell(f);
	rewind(f);
	buf = calloc(1, len + 1);
	len = fread(buf, 1, len, f);
	fclose(f);
	for (rest = buf; *rest && !found; ) {
		line = rest;
		rest += strcspn(rest, "\r\n");
		if (*rest)
			*rest++ = '\0';
		if (*line) {
			snprintf(word, size, "%s", line);
			found = 1;
		}
	}
	if (rest != buf && (f = fopen(path, "w"))) {
		fputs(rest, f);
		fclose(f);
	}
	free(buf);
	return found;
}

FN(jstring, nativeRecognize)(JNIEnv *env, jclass c)
{
	char word[256] = "";
	pthread_mutex_lock(&lock);
	int gen = recognize_gen;
	pthread_mutex_unlock(&lock);
	for (int waited = 0; waited < 3000; waited += 50) {
		pthread_mutex_lock(&lock);
		int done = recognize_gen != gen || next_word(word, sizeof word);
		pthread_mutex_unlock(&lock);
		if (done)
			break;
		usleep(50000);
	}
	return (*env)->NewStringUTF(env, word);
}
