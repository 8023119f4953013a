/*
 * ndk_liar: the native side of NativeLib, the members that Process calls.
 *
 * convertFloat  16-bit samples to floats of about -1..1, never more than either array holds.
 * getPitch      pitch in Hz by the average magnitude difference, as Process.getPitch.
 * getSPL        RMS level in dB relative to 2e-6, as Process.get_SPL(float[]).
 * getStress     the TEO-autocorrelation-envelope area of a frame: a band-pass ("critical band")
 *               FIR of the given order, the Teager energy operator, the normalised
 *               autocorrelation and the area under its envelope, as Process.teo,
 *               autoCorrelation and getEnvelope compute them. A regular (calm) voice keeps its
 *               TEO correlated and gives a large area, near 100 for a 25 ms frame at 8000 Hz. A
 *               frame with no voice in it gives the frame's length, the largest area: calm.
 * getNNInputs   the network's 9 inputs. Slots 0 and 8 are the pitch and the level of a voiced
 *               (pitched, not silent) frame in percent and dB above the speaker's running pitch
 *               and level, 0 while the voice keeps them; slot 1 is the smoothed TEO area; the
 *               others hold the raw values and running levels they come from.
 * nnForwardPass a feed-forward network with one tanh hidden layer, whose weights are the
 *               whitespace-separated numbers of the word list, fed every step-th sample divided
 *               by gain; its tanh output is in -1..1. A list that fits no network answers 0.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdlib.h>

#define P0 2E-6F
#define SILENCE_RMS 0.003f   /* about -50 dB below full scale */
#define LEVEL_RATE 0.02f     /* running levels follow the voice over about 50 frames */
#define BAND_LOW 100.0
#define BAND_HIGH 400.0

static float pitch_level = 0, spl_level = 0, teo_level = 0;

JNIEXPORT void JNICALL Java_com_talroza_liarliar_NativeLib_convertFloat(JNIEnv *env, jobject obj,
        jshortArray in, jfloatArray out, jshort length, jint divider)
{
    jsize n = (*env)->GetArrayLength(env, in);
    jsize outLen = (*env)->GetArrayLength(env, out);
    float scale = divider != 0 ? (float) divider : (float) SHRT_MAX;
    jshort *src;
    jfloat *dst;
    jsize i;

    if (outLen < n) n = outLen;
    if (length >= 0 && length < n) n = length;
    src = (*env)->GetShortArrayElements(env, in, NULL);
    dst = (*env)->GetFloatArrayElements(env, out, NULL);
    for (i = 0; i < n; i++)
        dst[i] = src[i] / scale;
    (*env)->ReleaseShortArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, out, dst, 0);
}

JNIEXPORT jshort JNICALL Java_com_talroza_liarliar_NativeLib_getPitch(JNIEnv *env, jobject obj,
        jshortArray array, jfloat min_frequency, jfloat max_frequency, jfloat samplerate, jfloat sens, jfloat ratio)
{
    const int max_period = (int) ((samplerate / min_frequency) + .5);
    const int min_period = (int) ((samplerate / max_frequency) + .5);
    const int len = (*env)->GetArrayLength(env, array);
    int *amd = calloc(max_period + 1, sizeof(int));
    jshort *data = (*env)->GetShortArrayElements(env, array, NULL);
    int period, i, sum, minval = INT_MAX, maxval = INT_MIN, cutoff, minpos;
    jshort pitch = 0;

    for (period = min_period; period <= max_period; period++) {
        sum = 0;
        for (i = 0; i < (len / 2) - period; i++)
            sum += abs(data[i] - data[i + period]);
        amd[period] = sum;
    }
    for (period = min_period; period <= max_period; period++) {
        if (amd[period] < minval) minval = amd[period];
        if (amd[period] > maxval) maxval = amd[period];
    }
    cutoff = (int) ((maxval - minval) * sens) + minval;
    for (period = min_period; period <= max_period; period++)
        if (amd[period] <= cutoff) break;

    minval = amd[period];
    minpos = period;
    for (i = period; i < period + min_period / 2 && i <= max_period; i++) {
        if (amd[i] < minval) {
            minval = amd[i];
            minpos = i;
        }
    }
    if ((int) (amd[minpos] * ratio) < maxval)
        pitch = (jshort) (jint) (samplerate / minpos);

    (*env)->ReleaseShortArrayElements(env, array, data, JNI_ABORT);
    free(amd);
    return pitch;
}

static float rms(const float *x, int len)
{
    float energy = 0;
    int i;
    for (i = 0; i < len; i++)
        energy += x[i] * x[i];
    return (float) sqrt(energy / len);
}

static float spl(const jfloat *data, int len)
{
    float r = rms(data, len);
    if (r < 1E-5)
        return -100;
    return (float) (20 * log10(r / P0));
}

JNIEXPORT jfloat JNICALL Java_com_talroza_liarliar_NativeLib_getSPL(JNIEnv *env, jobject obj, jfloatArray array)
{
    jfloat *data = (*env)->GetFloatArrayElements(env, array, NULL);
    float level = spl(data, (*env)->GetArrayLength(env, array));
    (*env)->ReleaseFloatArrayElements(env, array, data, JNI_ABORT);
    return level;
}

/* A frame under the silence level has no voice in it. */
static int silent(const float *x, int len)
{
    return rms(x, len) < SILENCE_RMS;
}

/* Windowed-sinc band-pass of order + 1 taps, run from rest over the frame. */
static void band_pass(float *x, int len, int order, int samplerate)
{
    int taps = order + 1, k, i;
    double *h = malloc(taps * sizeof(double));
    float *y = malloc(len * sizeof(float));
    for (k = 0; k < taps; k++) {
        double t = k - order / 2.0, lo = 2 * BAND_LOW / samplerate, hi = 2 * BAND_HIGH / samplerate;
        double ideal = t == 0 ? hi - lo : (sin(M_PI * hi * t) - sin(M_PI * lo * t)) / (M_PI * t);
        h[k] = ideal * (0.54 - 0.46 * cos(2 * M_PI * k / order));
    }
    for (i = 0; i < len; i++) {
        double acc = 0;
        for (k = 0; k < taps && k <= i; k++)
            acc += h[k] * x[i - k];
        y[i] = (float) acc;
    }
    for (i = 0; i < len; i++)
        x[i] = y[i];
    free(y);
    free(h);
}

JNIEXPORT jfloat JNICALL Java_com_talroza_liarliar_NativeLib_getStress(JNIEnv *env, jobject obj,
        jfloatArray speech, jshort windowLen, jshort windowShift, jshort samplerate, jshort order)
{
    const int len = (*env)->GetArrayLength(env, speech);
    float *x = malloc(len * sizeof(float)), *r = malloc(len * sizeof(float));
    float sum = 0, sum_sqr = 0, mean, variance, max = 0, last, ga, gr, env_out, area = 0;
    int i, lag;

    (*env)->GetFloatArrayRegion(env, speech, 0, len, x);
    if (len < 3 || silent(x, len)) {
        area = (float) len;
        goto done;
    }

    band_pass(x, len, order, samplerate);

    /* Teager energy operator */
    last = x[0];
    for (i = 1; i < len - 1; i++) {
        float temp = x[i];
        x[i] = x[i] * x[i] - x[i + 1] * last;
        last = temp;
    }
    x[0] = 0;
    x[len - 1] = 0;

    /* Normalised autocorrelation */
    for (i = 0; i < len; i++) {
        sum += x[i];
        sum_sqr += x[i] * x[i];
    }
    mean = sum / len;
    variance = (sum_sqr - sum * mean) / (len - 1);
    if (!(variance > 0)) {
        area = (float) len;
        goto done;
    }
    for (lag = 0; lag < len; lag++) {
        sum = 0;
        for (i = 0; i < len - lag; i++)
            sum += (x[i] - mean) * (x[i + lag] - mean) / variance;
        if (sum > max) max = sum;
        r[lag] = sum;
    }

    /* Area under the envelope, windowLen ms attack and windowShift ms release */
    ga = (float) exp(-1.0 / (samplerate * windowLen * .001));
    gr = (float) exp(-1.0 / (samplerate * windowShift * .001));
    env_out = r[0] / max;
    for (i = 0; i < len; i++) {
        float env_in = fabsf(r[i] / max);
        float g = env_out < env_in ? ga : gr;
        env_out = env_out * g + (1.0f - g) * env_in;
        area += env_out;
    }

done:
    free(x);
    free(r);
    return area;
}

JNIEXPORT void JNICALL Java_com_talroza_liarliar_NativeLib_getNNInputs(JNIEnv *env, jobject obj,
        jfloatArray speech, jfloatArray stress, jshort pitch, jfloat spl_area, jshort spl_offset)
{
    const int len = (*env)->GetArrayLength(env, speech);
    jfloat *s = (*env)->GetFloatArrayElements(env, speech, NULL);
    float in[9] = {0}, peak = 0;
    int i, voiced = pitch > 0 && !silent(s, len);

    for (i = 0; i < len; i++)
        if (fabsf(s[i]) > peak) peak = fabsf(s[i]);
    (*env)->ReleaseFloatArrayElements(env, speech, s, JNI_ABORT);

    /* Only voiced frames speak of the speaker's levels; the first one sets them. */
    if (voiced) {
        if (pitch_level == 0) {
            pitch_level = pitch;
            spl_level = spl_offset;
            teo_level = spl_area;
        }
        in[0] = 100 * (pitch - pitch_level) / pitch_level;
        in[8] = spl_offset - spl_level;
        pitch_level += LEVEL_RATE * (pitch - pitch_level);
        spl_level += LEVEL_RATE * (spl_offset - spl_level);
        teo_level += LEVEL_RATE * (spl_area - teo_level);
    }
    in[1] = teo_level;
    in[2] = pitch;
    in[3] = pitch_level;
    in[4] = spl_area;
    in[5] = peak;
    in[6] = spl_offset;
    in[7] = spl_level;
    (*env)->SetFloatArrayRegion(env, stress, 0, 9, in);
}

JNIEXPORT jfloat JNICALL Java_com_talroza_liarliar_NativeLib_nnForwardPass(JNIEnv *env, jobject obj,
        jshortArray input, jfloat gain, jint step, jstring wordlist)
{
    const char *text = (*env)->GetStringUTFChars(env, wordlist, NULL);
    const int len = (*env)->GetArrayLength(env, input);
    const int inputs = (len + step - 1) / step;
    int count = 0, hidden, h, i;
    double *w = NULL, out;
    const char *p = text;
    char *end;
    jshort *x;

    for (;;) {
        double v = strtod(p, &end);
        if (end == p) break;
        w = realloc(w, (count + 1) * sizeof(double));
        w[count++] = v;
        p = end;
    }
    (*env)->ReleaseStringUTFChars(env, wordlist, text);

    /* Each hidden unit has a weight an input and a bias; the output a weight a unit and a bias. */
    hidden = (count - 1) / (inputs + 2);
    if (hidden < 1 || hidden * (inputs + 2) + 1 != count) {
        free(w);
        return 0;
    }
    x = (*env)->GetShortArrayElements(env, input, NULL);
    out = w[count - 1];
    for (h = 0; h < hidden; h++) {
        const double *unit = w + h * (inputs + 1);
        double a = unit[inputs];
        for (i = 0; i < inputs; i++)
            a += unit[i] * x[i * step] / gain;
        out += w[hidden * (inputs + 1) + h] * tanh(a);
    }
    (*env)->ReleaseShortArrayElements(env, input, x, JNI_ABORT);
    free(w);
    return (jfloat) tanh(out);
}
