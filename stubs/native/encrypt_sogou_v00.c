/*
 * Stand-in for the native library encrypt_sogou_v00 that
 * com.sohu.inputmethod.voice.encrypt.EncryptIMEInterface loads. encryptSource writes a printable,
 * reversible encoding of the source bytes (URL-safe Base64, RFC 4648) into dst, whole groups only
 * and never past its end, and returns how many bytes of dst hold it.
 */
#include <jni.h>

static const char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encrypt_EncryptIMEInterface_encryptSource(JNIEnv *env,
		jobject self, jbyteArray src, jbyteArray dst)
{
	if (src == NULL || dst == NULL)
		return 0;
	jint in_len = (*env)->GetArrayLength(env, src);
	jint out_len = (*env)->GetArrayLength(env, dst);
	jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, dst, NULL);
	jint written = 0;
	for (jint i = 0; i < in_len && written + 4 <= out_len; i += 3) {
		unsigned int group = (unsigned char) in[i] << 16;
		if (i + 1 < in_len)
			group |= (unsigned char) in[i + 1] << 8;
		if (i + 2 < in_len)
			group |= (unsigned char) in[i + 2];
		out[written++] = ALPHABET[group >> 18 & 63];
		out[written++] = ALPHABET[group >> 12 & 63];
		out[written++] = i + 1 < in_len ? ALPHABET[group >> 6 & 63] : '=';
		out[written++] = i + 2 < in_len ? ALPHABET[group & 63] : '=';
	}
	(*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, dst, out, 0);
	return written;
}
