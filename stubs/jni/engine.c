/*
 * Stand-in for the native audio engine library "SuperpoweredAudio" (renderer and audio device)
 * that MainActivity loads: one JNI function for each of MainActivity's static native methods.
 * It renders no sound; it keeps the state the app reads back: per-key volume and playing flag
 * (main and dual), each key's sample path, the style's playing flag, the tempo, the song (its WAV
 * duration and a position that follows the clock while it plays, seek, loop) and the recording,
 * which on stop is written as a silent 16-bit mono 44100 Hz WAV as long as it lasted.
 * With SOUNDFONTPIANO_ENGINE_LOG set, each call prints "engine: name args" to stderr.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNICALL Java_com_dortalix_soundfontpiano_MainActivity_##name
#define KEYS 128
#define REC_RATE 44100

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static float volume[2][KEYS];          /* [0] main, [1] dual */
static int playing[2][KEYS];
static char *samplePath[KEYS];
static int styleOn, loopOn, songOn, recordOn;
static float tempo = 1;
static char songPath[4096];
static double songMs, songPosMs, songClock, recordClock;

static void say(const char *fmt, ...) {
	if (!getenv("SOUNDFONTPIANO_ENGINE_LOG")) return;
	va_list ap;
	va_start(ap, fmt);
	fputs("engine: ", stderr);
	vfprintf(stderr, fmt, ap);
	fputc('\n', stderr);
	fflush(stderr);
	va_end(ap);
}

static double nowMs(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* Copies a Java string into buf (empty for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
	buf[0] = 0;
	if (s) {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		if (c) {
			snprintf(buf, size, "%s", c);
			(*env)->ReleaseStringUTFChars(env, s, c);
		}
	}
	return buf;
}

static unsigned le(const unsigned char *p, int n) {
	unsigned v = 0;
	while (n--) v = v << 8 | p[n];
	return v;
}

/* A WAV file's length in ms from its fmt and data chunks; 0 for anything else. */
static double wavMs(const char *path) {
	FILE *f = fopen(path, "rb");
	unsigned char h[12], c[8], fmt[16];
	unsigned byteRate = 0;
	double ms = 0;
	if (!f) return 0;
	if (fread(h, 1, 12, f) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
		while (fread(c, 1, 8, f) == 8) {
			unsigned size = le(c + 4, 4);
			if (!memcmp(c, "fmt ", 4) && size >= 16) {
				if (fread(fmt, 1, 16, f) != 16) break;
				byteRate = le(fmt + 8, 4);
				size -= 16;
			} else if (!memcmp(c, "data", 4)) {
				if (byteRate) ms = size * 1000.0 / byteRate;
				break;
			}
			if (fseek(f, size + (size & 1), SEEK_CUR)) break;
		}
	}
	fclose(f);
	return ms;
}

/* Moves the song position on by the time passed since the last look, stopping or looping at the end. */
static void songTick(void) {
	if (!songOn) return;
	double t = nowMs();
	songPosMs += t - songClock;
	songClock = t;
	if (songMs > 0 && songPosMs >= songMs) {
		if (loopOn) songPosMs -= songMs * (long) (songPosMs / songMs);
		else songPosMs = songMs, songOn = 0;
	}
}

static void put32(unsigned char *p, unsigned v) { for (int i = 0; i < 4; i++) p[i] = v >> (8 * i); }

/* A silent 16-bit mono WAV of the given number of frames. */
static void writeWav(const char *path, unsigned frames) {
	unsigned char h[44] = "RIFF\0\0\0\0WAVEfmt \x10\0\0\0\x01\0\x01\0\0\0\0\0\0\0\0\0\x02\0\x10\0data";
	static const unsigned char zero[4096];
	FILE *f = fopen(path, "wb");
	if (!f) return;
	put32(h + 4, 36 + frames * 2);
	put32(h + 24, REC_RATE);
	put32(h + 28, REC_RATE * 2);
	put32(h + 40, frames * 2);
	fwrite(h, 1, 44, f);
	for (unsigned long left = frames * 2UL; left > 0; ) {
		size_t n = left < sizeof zero ? left : sizeof zero;
		fwrite(zero, 1, n, f);
		left -= n;
	}
	fclose(f);
}

static int key(int k) { return k >= 0 && k < KEYS; }

/* Starts or stops a key of the main (0) or dual (1) layer. */
static void play(int layer, jint k, jboolean on) {
	if (!key(k)) return;
	volume[layer][k] = on ? 1 : 0;
	playing[layer][k] = on;
}

/* Sets a key's volume; it keeps sounding while the volume stays above 0. */
static jboolean setVol(int layer, jint k, jfloat v) {
	if (!key(k)) return JNI_FALSE;
	volume[layer][k] = v;
	if (v <= 0) playing[layer][k] = 0;
	return playing[layer][k] ? JNI_TRUE : JNI_FALSE;
}

static jfloat getVol(int layer, jint k) { return key(k) ? volume[layer][k] : 0; }

void FN(SuperpoweredAudio)(JNIEnv *env, jclass c, jint samplerate, jstring path, jint bufferSize, jint sampleRate, jint keyCount, jboolean led) {
	char p[4096];
	say("SuperpoweredAudio %d %s %d %d %d %d", samplerate, str(env, path, p, sizeof p), bufferSize, sampleRate, keyCount, led);
}

void FN(onPlayPause)(JNIEnv *env, jclass c, jint k, jdouble bpm, jdouble duration, jboolean on) {
	say("onPlayPause %d %g %g %d", k, bpm, duration, on);
	pthread_mutex_lock(&lock); play(0, k, on); pthread_mutex_unlock(&lock);
}

void FN(onPlayPauseDual)(JNIEnv *env, jclass c, jint k, jdouble bpm, jdouble vol, jboolean on) {
	say("onPlayPauseDual %d %g %g %d", k, bpm, vol, on);
	pthread_mutex_lock(&lock); play(1, k, on); pthread_mutex_unlock(&lock);
}

jboolean FN(setVolume)(JNIEnv *env, jclass c, jint k, jfloat v) {
	say("setVolume %d %g", k, v);
	pthread_mutex_lock(&lock); jboolean r = setVol(0, k, v); pthread_mutex_unlock(&lock);
	return r;
}

jboolean FN(setDualVolume)(JNIEnv *env, jclass c, jint k, jfloat v) {
	say("setDualVolume %d %g", k, v);
	pthread_mutex_lock(&lock); jboolean r = setVol(1, k, v); pthread_mutex_unlock(&lock);
	return r;
}

jfloat FN(getVolume)(JNIEnv *env, jclass c, jint k) { say("getVolume %d", k); return getVol(0, k); }
jfloat FN(getDualVolume)(JNIEnv *env, jclass c, jint k) { say("getDualVolume %d", k); return getVol(1, k); }

void FN(openSamplePath)(JNIEnv *env, jclass c, jint k, jstring path, jdouble offset, jboolean loop, jint wStart, jint wEnd, jlong loopStart, jlong loopEnd) {
	char p[4096];
	str(env, path, p, sizeof p);
	say("openSamplePath %d %s %g %d %d %d %lld %lld", k, p, offset, loop, wStart, wEnd, (long long) loopStart, (long long) loopEnd);
	if (!key(k)) return;
	pthread_mutex_lock(&lock);
	free(samplePath[k]);
	samplePath[k] = strdup(p);
	pthread_mutex_unlock(&lock);
}

void FN(openStartPlayingStyle)(JNIEnv *env, jclass c, jlongArray range, jdouble bpm, jdouble tempoRatio, jdouble click, jboolean countOff) {
	jlong r[2] = {0, 0};
	if (range && (*env)->GetArrayLength(env, range) >= 2) (*env)->GetLongArrayRegion(env, range, 0, 2, r);
	say("openStartPlayingStyle %lld %lld %g %g %g %d", (long long) r[0], (long long) r[1], bpm, tempoRatio, click, countOff);
	styleOn = 1;
}

void FN(stopStyle)(JNIEnv *env, jclass c, jboolean stopBass) { say("stopStyle %d", stopBass); styleOn = 0; }

void FN(openStartPlayingSound)(JNIEnv *env, jclass c, jint channel, jlongArray range) {
	jlong r[2] = {0, 0};
	if (range && (*env)->GetArrayLength(env, range) >= 2) (*env)->GetLongArrayRegion(env, range, 0, 2, r);
	say("openStartPlayingSound %d %lld %lld", channel, (long long) r[0], (long long) r[1]);
}

void FN(setTempo)(JNIEnv *env, jclass c, jfloat v) { say("setTempo %g", v); tempo = v; }

void FN(openAudio)(JNIEnv *env, jclass c, jstring path) {
	pthread_mutex_lock(&lock);
	str(env, path, songPath, sizeof songPath);
	songMs = wavMs(songPath);
	songPosMs = 0;
	songOn = 0;
	say("openAudio %s (%d ms)", songPath, (int) songMs);
	pthread_mutex_unlock(&lock);
}

void FN(onPlayPauseA)(JNIEnv *env, jclass c, jdouble bpm, jboolean on) {
	say("onPlayPauseA %g %d", bpm, on);
	pthread_mutex_lock(&lock);
	songTick();
	if (on && !songOn) {
		if (songMs > 0 && songPosMs >= songMs) songPosMs = 0;
		songClock = nowMs();
	}
	songOn = on;
	pthread_mutex_unlock(&lock);
}

void FN(seek)(JNIEnv *env, jclass c, jdouble ratio) {
	say("seek %g", ratio);
	pthread_mutex_lock(&lock);
	songTick();
	songPosMs = (ratio < 0 ? 0 : ratio > 1 ? 1 : ratio) * songMs;
	pthread_mutex_unlock(&lock);
}

jint FN(getSongPositionMs)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock); songTick(); jint r = (jint) songPosMs; pthread_mutex_unlock(&lock);
	say("getSongPositionMs -> %d", r);
	return r;
}

jint FN(getSongDurationMs)(JNIEnv *env, jclass c) { say("getSongDurationMs -> %d", (int) songMs); return (jint) songMs; }

jboolean FN(isPlayingSong)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock); songTick(); jboolean r = songOn ? JNI_TRUE : JNI_FALSE; pthread_mutex_unlock(&lock);
	say("isPlayingSong -> %d", r);
	return r;
}

void FN(enablePlayLoop)(JNIEnv *env, jclass c, jboolean on) {
	say("enablePlayLoop %d", on);
	pthread_mutex_lock(&lock); songTick(); loopOn = on; pthread_mutex_unlock(&lock);
}

jboolean FN(isPlayLoopEnabled)(JNIEnv *env, jclass c) { say("isPlayLoopEnabled -> %d", loopOn); return loopOn ? JNI_TRUE : JNI_FALSE; }

void FN(startStopRecord)(JNIEnv *env, jclass c, jstring path, jboolean start) {
	char p[4096];
	str(env, path, p, sizeof p);
	say("startStopRecord %s %d", p, start);
	pthread_mutex_lock(&lock);
	if (start) {
		recordClock = nowMs();
		recordOn = 1;
	} else {
		double ms = recordOn ? nowMs() - recordClock : 0;
		writeWav(p, (unsigned) (ms * REC_RATE / 1000));
		recordOn = 0;
	}
	pthread_mutex_unlock(&lock);
}

void FN(initRecorder)(JNIEnv *env, jclass c, jstring path) { char p[4096]; say("initRecorder %s", str(env, path, p, sizeof p)); }
void FN(initEncoder)(JNIEnv *env, jclass c, jint rate, jint ch, jint mono, jint vbr, jint bitrate) { say("initEncoder %d %d %d %d %d", rate, ch, mono, vbr, bitrate); }
jint FN(encodeFile)(JNIEnv *env, jclass c, jstring raw, jstring out) {
	char a[4096], b[4096];
	say("encodeFile %s %s", str(env, raw, a, sizeof a), str(env, out, b, sizeof b));
	return 0;
}
jint FN(getProgress)(JNIEnv *env, jclass c) { say("getProgress -> 0"); return 0; }

void FN(setInstrumentVolume)(JNIEnv *env, jclass c, jfloat v) { say("setInstrumentVolume %g", v); }
void FN(setDualInstrumentVolume)(JNIEnv *env, jclass c, jfloat v) { say("setDualInstrumentVolume %g", v); }
void FN(setStyleVolume)(JNIEnv *env, jclass c, jfloat v) { say("setStyleVolume %g", v); }
void FN(setPlaybackVolume)(JNIEnv *env, jclass c, jfloat v) { say("setPlaybackVolume %g", v); }
void FN(setMicVolume)(JNIEnv *env, jclass c, jfloat v) { say("setMicVolume %g", v); }
void FN(setFadeVolume)(JNIEnv *env, jclass c, jfloat v) { say("setFadeVolume %g", v); }
void FN(pitchBend)(JNIEnv *env, jclass c, jfloat v) { say("pitchBend %g", v); }
void FN(attack)(JNIEnv *env, jclass c, jboolean on) { say("attack %d", on); }
void FN(setSustainedCPU)(JNIEnv *env, jclass c, jboolean on) { say("setSustainedCPU %d", on); }
void FN(setKeyBounds)(JNIEnv *env, jclass c, jint count, jint lower, jint upper) { say("setKeyBounds %d %d %d", count, lower, upper); }
void FN(setEqualizer)(JNIEnv *env, jclass c, jfloat l, jfloat m, jfloat h) { say("setEqualizer %g %g %g", l, m, h); }
void FN(setFX)(JNIEnv *env, jclass c, jfloat a, jfloat b, jfloat d, jfloat e) { say("setFX %g %g %g %g", a, b, d, e); }
void FN(setReverb)(JNIEnv *env, jclass c, jfloat a, jfloat b, jfloat d, jfloat e) { say("setReverb %g %g %g %g", a, b, d, e); }
void FN(setEcho)(JNIEnv *env, jclass c, jfloat a, jfloat b, jfloat d, jfloat e) { say("setEcho %g %g %g %g", a, b, d, e); }
