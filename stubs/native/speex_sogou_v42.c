/*
 * Stand-in for the native library speex_sogou_v42 that
 * com.sohu.inputmethod.voice.encode.SpeexIMEInterface loads: real Speex encoding through Debian's
 * libspeex, and a libspeexdsp preprocess state. Only the natives that the Java code reaches.
 *
 * "Speech" is narrowband (8 kHz, 160-sample frames), "multimedia" wideband (16 kHz, 320-sample
 * frames). Each caller's byte[] state holds a pointer to its own native state. Encoding runs at a
 * constant bit rate, frame by frame, each frame's bits written whole and a last partial frame
 * padded with silence, so destSize is exactly the number of bytes that encoding writes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_preprocess.h>

typedef struct {
	void *encoder;
	int frame_size;
	int frame_bytes;
} band_t;

typedef struct {
	band_t speech;
	band_t multimedia;
	SpeexBits bits;
} codec_t;

static void *get_state(JNIEnv *env, jbyteArray states)
{
	void *p = NULL;
	(*env)->GetByteArrayRegion(env, states, 0, sizeof p, (jbyte *) &p);
	return p;
}

static void set_state(JNIEnv *env, jbyteArray states, void *p)
{
	(*env)->SetByteArrayRegion(env, states, 0, sizeof p, (jbyte *) &p);
}

static void open_band(band_t *band, SpeexBits *bits, int quality, int mode)
{
	spx_int16_t silence[320] = {0};
	band->encoder = speex_encoder_init(speex_lib_get_mode(mode ? SPEEX_MODEID_WB : SPEEX_MODEID_NB));
	speex_encoder_ctl(band->encoder, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(band->encoder, SPEEX_GET_FRAME_SIZE, &band->frame_size);
	/* At a constant bit rate every frame takes as many bytes as this one. */
	speex_bits_reset(bits);
	speex_encode_int(band->encoder, silence, bits);
	band->frame_bytes = speex_bits_nbytes(bits);
	speex_encoder_ctl(band->encoder, SPEEX_RESET_STATE, NULL);
}

JNIEXPORT jlong JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_open(JNIEnv *env,
		jobject self, jint speechQuality, jint speechMode, jint multimediaQuality, jint multimediaMode,
		jbyteArray states)
{
	codec_t *codec = calloc(1, sizeof *codec);
	speex_bits_init(&codec->bits);
	open_band(&codec->speech, &codec->bits, speechQuality, speechMode);
	open_band(&codec->multimedia, &codec->bits, multimediaQuality, multimediaMode);
	set_state(env, states, codec);
	return (jlong) (intptr_t) codec;
}

JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_destSize(JNIEnv *env,
		jobject self, jint speech, jint samples, jbyteArray states)
{
	codec_t *codec = get_state(env, states);
	if (codec == NULL || samples <= 0)
		return 0;
	band_t *band = speech ? &codec->speech : &codec->multimedia;
	return (samples + band->frame_size - 1) / band->frame_size * band->frame_bytes;
}

static jint encode(JNIEnv *env, band_t *band, SpeexBits *bits, jshortArray lin, jint offset,
		jbyteArray enc, jint samples)
{
	jint in_len = (*env)->GetArrayLength(env, lin);
	jint out_len = (*env)->GetArrayLength(env, enc);
	if (offset < 0 || samples < 0 || offset + samples > in_len)
		return 0;
	jshort *in = (*env)->GetShortArrayElements(env, lin, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, enc, NULL);
	spx_int16_t frame[320];
	jint written = 0;
	for (jint pos = 0; pos < samples && written + band->frame_bytes <= out_len; pos += band->frame_size) {
		jint n = samples - pos < band->frame_size ? samples - pos : band->frame_size;
		memset(frame, 0, sizeof frame);
		memcpy(frame, in + offset + pos, n * sizeof(spx_int16_t));
		speex_bits_reset(bits);
		speex_encode_int(band->encoder, frame, bits);
		written += speex_bits_write(bits, (char *) out + written, out_len - written);
	}
	(*env)->ReleaseShortArrayElements(env, lin, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, enc, out, 0);
	return written;
}

JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_encodeSpeech(JNIEnv *env,
		jobject self, jshortArray lin, jint offset, jbyteArray enc, jint samples, jbyteArray states)
{
	codec_t *codec = get_state(env, states);
	return codec == NULL ? 0 : encode(env, &codec->speech, &codec->bits, lin, offset, enc, samples);
}

JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_encodeMultimedia(JNIEnv *env,
		jobject self, jshortArray lin, jint offset, jbyteArray enc, jint samples, jbyteArray states)
{
	codec_t *codec = get_state(env, states);
	return codec == NULL ? 0 : encode(env, &codec->multimedia, &codec->bits, lin, offset, enc, samples);
}

JNIEXPORT void JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_close(JNIEnv *env,
		jobject self, jbyteArray states)
{
	codec_t *codec = get_state(env, states);
	if (codec == NULL)
		return;
	speex_encoder_destroy(codec->speech.encoder);
	speex_encoder_destroy(codec->multimedia.encoder);
	speex_bits_destroy(&codec->bits);
	free(codec);
	set_state(env, states, NULL);
}

JNIEXPORT jlong JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_dspOpen(JNIEnv *env,
		jobject self, jint mode, jbyteArray states)
{
	int rate = mode ? 16000 : 8000;
	SpeexPreprocessState *dsp = speex_preprocess_state_init(rate / 50, rate);
	set_state(env, states, dsp);
	return (jlong) (intptr_t) dsp;
}

JNIEXPORT void JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_dspClose(JNIEnv *env,
		jobject self, jbyteArray states)
{
	SpeexPreprocessState *dsp = get_state(env, states);
	if (dsp == NULL)
		return;
	speex_preprocess_state_destroy(dsp);
	set_state(env, states, NULL);
}
