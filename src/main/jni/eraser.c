/*
 * Native helpers of EraserActivity: tap-to-erase flood fill and
 * marker-based watershed. Pixels are ARGB ints, index = y * width + x.
 */
#include <jni.h>
#include <stdlib.h>

#define KEEP_MARK ((jint) 0xFF0000FF)
#define REMOVE_MARK ((jint) 0xFFFF0000)
#define ALPHA(c) (((unsigned) (c)) >> 24)

/* Largest absolute difference over the R, G and B channels (0..255). */
static int diff(jint a, jint b)
{
	int s, d, m = 0;
	for (s = 0; s < 24; s += 8) {
		d = abs(((a >> s) & 255) - ((b >> s) & 255));
		if (d > m)
			m = d;
	}
	return m;
}

/* Index of the k-th 4-neighbour of pixel i, or -1 outside the image. */
static int nb(int i, int k, int w, int h)
{
	int x = i % w, y = i / w;
	if (k == 0)
		return x > 0 ? i - 1 : -1;
	if (k == 1)
		return x < w - 1 ? i + 1 : -1;
	if (k == 2)
		return y > 0 ? i - w : -1;
	return y < h - 1 ? i + w : -1;
}

JNIEXPORT void JNICALL Java_com_ixdator_android_eraser_EraserActivity_nativeFloodFill(
		JNIEnv *env, jobject thiz, jintArray pixels, jint x, jint y,
		jint width, jint height)
{
	/*
	 * A pixel is within the threshold t (0..50) when
	 * max(|dR|, |dG|, |dB|) <= t * 255 / 50, comparing it with the
	 * tapped pixel's colour.
	 */
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz),
			"autoThreshold", "D");
	int n = width * height, i, j, k, top = 0;
	jint *px, seed;
	int *stack;
	unsigned char *seen;
	double lim;

	if (f == NULL || x < 0 || y < 0 || x >= width || y >= height
			|| (*env)->GetArrayLength(env, pixels) < n)
		return;
	lim = (*env)->GetDoubleField(env, thiz, f) * 255.0 / 50.0;
	px = (*env)->GetIntArrayElements(env, pixels, NULL);
	if (px == NULL)
		return;
	seed = px[y * width + x];
	stack = malloc(n * sizeof(int));
	seen = calloc(n, 1);
	if (ALPHA(seed) == 0 || stack == NULL || seen == NULL) {
		free(stack);
		free(seen);
		(*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
		return;
	}
	stack[top++] = y * width + x;
	seen[y * width + x] = 1;
	while (top > 0) {
		i = stack[--top];
		px[i] = 0;
		for (k = 0; k < 4; k++) {
			j = nb(i, k, width, height);
			if (j >= 0 && !seen[j] && ALPHA(px[j]) != 0
					&& diff(px[j], seed) <= lim) {
				seen[j] = 1;
				stack[top++] = j;
			}
		}
	}
	free(stack);
	free(seen);
	(*env)->ReleaseIntArrayElements(env, pixels, px, 0);
}

/* Bucket queue over priorities 0..255, FIFO within each bucket. */
typedef struct {
	int head[256], tail[256], cur, len;
	struct { int i, next, lab; } *e;
} Queue;

static void push(Queue *q, int p, int i, int lab)
{
	int k = q->len++;
	q->e[k].i = i;
	q->e[k].lab = lab;
	q->e[k].next = -1;
	if (q->tail[p] < 0)
		q->head[p] = k;
	else
		q->e[q->tail[p]].next = k;
	q->tail[p] = k;
	if (p < q->cur)
		q->cur = p;
}

/* Queue the unlabelled neighbours of the labelled pixel i. */
static void spread(Queue *q, const jint *px, const unsigned char *lab,
		int i, int w, int h)
{
	int k, j;
	for (k = 0; k < 4; k++) {
		j = nb(i, k, w, h);
		if (j >= 0 && !lab[j])
			push(q, diff(px[i], px[j]), j, lab[i]);
	}
}

JNIEXPORT jboolean JNICALL Java_com_ixdator_android_eraser_EraserActivity_nativeWaterShed(
		JNIEnv *env, jobject thiz, jintArray pixels, jintArray marker,
		jint width, jint height)
{
	int n = width * height, i, k, keep = 0, rem = 0;
	jint *px, *mk;
	unsigned char *lab;
	Queue q;

	if (n <= 0 || (*env)->GetArrayLength(env, pixels) < n
			|| (*env)->GetArrayLength(env, marker) < n)
		return JNI_FALSE;
	px = (*env)->GetIntArrayElements(env, pixels, NULL);
	mk = (*env)->GetIntArrayElements(env, marker, NULL);
	lab = calloc(n, 1);	/* 0 unlabelled, 1 keep, 2 remove */
	q.e = malloc(4 * (size_t) n * sizeof *q.e);
	if (px != NULL && mk != NULL && lab != NULL && q.e != NULL)
		for (i = 0; i < n; i++) {
			if (ALPHA(px[i]) == 0 || mk[i] == REMOVE_MARK)
				lab[i] = 2, rem++;
			else if (mk[i] == KEEP_MARK)
				lab[i] = 1, keep++;
		}
	if (mk != NULL)
		(*env)->ReleaseIntArrayElements(env, marker, mk, JNI_ABORT);
	if (keep == 0 || rem == 0) {
		free(lab);
		free(q.e);
		if (px != NULL)
			(*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
		return JNI_FALSE;
	}
	/* Flood from all seeds, always growing across the weakest edge. */
	for (k = 0; k < 256; k++)
		q.head[k] = q.tail[k] = -1;
	q.cur = 256;
	q.len = 0;
	for (i = 0; i < n; i++)
		if (lab[i])
			spread(&q, px, lab, i, width, height);
	while (q.cur < 256) {
		k = q.head[q.cur];
		if (k < 0) {
			q.cur++;
			continue;
		}
		if ((q.head[q.cur] = q.e[k].next) < 0)
			q.tail[q.cur] = -1;
		i = q.e[k].i;
		if (!lab[i]) {
			lab[i] = q.e[k].lab;
			spread(&q, px, lab, i, width, height);
		}
	}
	for (i = 0; i < n; i++)
		if (lab[i] == 2)
			px[i] = 0;
	free(lab);
	free(q.e);
	(*env)->ReleaseIntArrayElements(env, pixels, px, 0);
	return JNI_TRUE;
}
