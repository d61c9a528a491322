/*
 * libImageProcessing: the native side of net.qualavik.naturalforms.imaging.ImageService.
 * A session is one MagickWand holding the current image plus the output format chosen for it;
 * its handle is the session's address. Every call answers whether it worked: a missing handle,
 * a file that cannot be read or written, or a bad size gives false (never a crash).
 * Sizes: a width or height of 0 or less leaves that side free (it follows the aspect ratio).
 * Loading keeps the file's EXIF orientation as it is: turning a photo upright is the caller's
 * rotateImage (ImageUtil.rotateBitmapImage), which then marks the image as upright.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wand/MagickWand.h>

typedef struct {
	MagickWand *wand;
	const char *format; /* chosen output format ("JPEG", "PNG", "TIFF") or NULL: by file name */
	int monochrome;     /* made black and white: kept so through later resizing */
} Session;

static pthread_once_t genesis_once = PTHREAD_ONCE_INIT;

static void genesis(void)
{
	MagickWandGenesis();
}

#define JNI(type, name) JNIEXPORT type JNICALL Java_net_qualavik_naturalforms_imaging_ImageService_##name

static Session *session_of(jlong id)
{
	return id > 0 ? (Session *) (intptr_t) id : NULL;
}

/* The session, when it has an image to work on. */
static MagickWand *image_of(jlong id)
{
	Session *s = session_of(id);
	return s != NULL && MagickGetNumberImages(s->wand) > 0 ? s->wand : NULL;
}

static jboolean done(MagickWand *wand, MagickBooleanType ok)
{
	if (ok == MagickFalse)
		MagickClearException(wand);
	return ok == MagickTrue ? JNI_TRUE : JNI_FALSE;
}

JNI(jlong, startSession)(JNIEnv *env, jobject self)
{
	pthread_once(&genesis_once, genesis);
	Session *s = calloc(1, sizeof(Session));
	if (s == NULL)
		return 0;
	s->wand = NewMagickWand();
	return (jlong) (intptr_t) s;
}

JNI(void, endSession)(JNIEnv *env, jobject self, jlong id)
{
	Session *s = session_of(id);
	if (s == NULL)
		return;
	DestroyMagickWand(s->wand);
	free(s);
}

JNI(jboolean, loadImageFile)(JNIEnv *env, jobject self, jlong id, jstring path)
{
	Session *s = session_of(id);
	if (s == NULL || path == NULL)
		return JNI_FALSE;
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	if (name == NULL)
		return JNI_FALSE;
	/* Opened here so that the name is only ever a file name, never an ImageMagick coder spec. */
	FILE *file = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (file == NULL)
		return JNI_FALSE;
	ClearMagickWand(s->wand);
	s->monochrome = 0;
	MagickBooleanType ok = MagickReadImageFile(s->wand, file);
	fclose(file);
	if (ok == MagickTrue && MagickGetNumberImages(s->wand) > 1) {
		/* Keep the first page or frame only. */
		MagickSetFirstIterator(s->wand);
		MagickWand *first = MagickGetImage(s->wand);
		if (first == NULL)
			return done(s->wand, MagickFalse);
		DestroyMagickWand(s->wand);
		s->wand = first;
	}
	return done(s->wand, ok);
}

JNI(jboolean, convertToGrayscale)(JNIEnv *env, jobject self, jlong id)
{
	MagickWand *w = image_of(id);
	return w == NULL ? JNI_FALSE : done(w, MagickSetImageType(w, GrayscaleType));
}

/* Gray, then every pixel to pure black or white at mid level, stored as one bit. */
static MagickBooleanType monochrome(MagickWand *w)
{
	MagickBooleanType ok = MagickSetImageType(w, GrayscaleType);
	if (ok == MagickTrue)
		ok = MagickThresholdImage(w, QuantumRange / 2.0);
	if (ok == MagickTrue)
		ok = MagickSetImageType(w, BilevelType);
	return ok;
}

JNI(jboolean, convertToMonochrome)(JNIEnv *env, jobject self, jlong id)
{
	MagickWand *w = image_of(id);
	if (w == NULL)
		return JNI_FALSE;
	session_of(id)->monochrome = 1;
	return done(w, monochrome(w));
}

static jboolean set_format(jlong id, const char *format, CompressionType compression)
{
	Session *s = session_of(id);
	MagickWand *w = image_of(id);
	if (w == NULL)
		return JNI_FALSE;
	s->format = format;
	/* The source's compression (e.g. JPEG inside a TIFF) must not follow the image out. */
	return done(w, MagickSetImageCompression(w, compression));
}

/*
 * The quality comes on a 0-100 scale. Callers that already pass a percentage (90) reach here as
 * 9000 through the Java wrapper's * 100, so a value above 100 is taken back to a percentage.
 */
JNI(jboolean, setFormatToJPEG)(JNIEnv *env, jobject self, jlong id, jfloat quality)
{
	double q = quality > 100 ? quality / 100.0 : quality;
	if (!(q >= 1))
		q = 1;
	if (q > 100)
		q = 100;
	if (!set_format(id, "JPEG", JPEGCompression))
		return JNI_FALSE;
	MagickWand *w = image_of(id);
	return done(w, MagickSetImageCompressionQuality(w, (size_t) lround(q)));
}

JNI(jboolean, setFormatToPNG)(JNIEnv *env, jobject self, jlong id)
{
	return set_format(id, "PNG", ZipCompression);
}

JNI(jboolean, setFormatToTIFF)(JNIEnv *env, jobject self, jlong id)
{
	return set_format(id, "TIFF", LZWCompression);
}

static size_t scaled(size_t side, double scale)
{
	double v = floor(side * scale + 0.5);
	return v < 1 ? 1 : (size_t) v;
}

static jboolean resize(jlong id, size_t width, size_t height)
{
	MagickWand *w = image_of(id);
	MagickBooleanType ok = MagickResizeImage(w, width, height, LanczosFilter, 1.0);
	if (ok == MagickTrue && session_of(id)->monochrome)
		ok = monochrome(w); /* resampling brings grays back (the submit resizes after the colour step) */
	return done(w, ok);
}

/* Stretch to width x height; a free side keeps the aspect ratio. */
JNI(jboolean, resizeImage)(JNIEnv *env, jobject self, jlong id, jlong width, jlong height)
{
	MagickWand *w = image_of(id);
	if (w == NULL || (width <= 0 && height <= 0))
		return JNI_FALSE;
	size_t cols = MagickGetImageWidth(w), rows = MagickGetImageHeight(w);
	size_t nw = width > 0 ? (size_t) width : scaled(cols, (double) height / rows);
	size_t nh = height > 0 ? (size_t) height : scaled(rows, (double) width / cols);
	return resize(id, nw, nh);
}

/* Scale keeping the aspect ratio to cover width x height, then crop the centre to exactly that. */
JNI(jboolean, fillImage)(JNIEnv *env, jobject self, jlong id, jlong width, jlong height)
{
	MagickWand *w = image_of(id);
	if (w == NULL || (width <= 0 && height <= 0))
		return JNI_FALSE;
	size_t cols = MagickGetImageWidth(w), rows = MagickGetImageHeight(w);
	double sx = width > 0 ? (double) width / cols : 0, sy = height > 0 ? (double) height / rows : 0;
	double scale = sx > sy ? sx : sy;
	size_t nw = scaled(cols, scale), nh = scaled(rows, scale);
	size_t cw = width > 0 ? (size_t) width : nw, ch = height > 0 ? (size_t) height : nh;
	if (nw < cw)
		nw = cw;
	if (nh < ch)
		nh = ch;
	if (!resize(id, nw, nh))
		return JNI_FALSE;
	MagickBooleanType ok = MagickCropImage(w, cw, ch, (ssize_t) (nw - cw) / 2, (ssize_t) (nh - ch) / 2);
	if (ok == MagickTrue)
		ok = MagickSetImagePage(w, cw, ch, 0, 0);
	return done(w, ok);
}

/* Scale keeping the aspect ratio to the largest size inside width x height. */
JNI(jboolean, fitImage)(JNIEnv *env, jobject self, jlong id, jlong width, jlong height)
{
	MagickWand *w = image_of(id);
	if (w == NULL || (width <= 0 && height <= 0))
		return JNI_FALSE;
	size_t cols = MagickGetImageWidth(w), rows = MagickGetImageHeight(w);
	double sx = width > 0 ? (double) width / cols : INFINITY, sy = height > 0 ? (double) height / rows : INFINITY;
	double scale = sx < sy ? sx : sy;
	return resize(id, scaled(cols, scale), scaled(rows, scale));
}

JNI(jboolean, fitWidthImage)(JNIEnv *env, jobject self, jlong id, jlong width)
{
	return Java_net_qualavik_naturalforms_imaging_ImageService_fitImage(env, self, id, width, 0);
}

/* Clockwise by degrees; corners uncovered by other angles are white. The result is upright. */
JNI(jboolean, rotateImage)(JNIEnv *env, jobject self, jlong id, jdouble degrees)
{
	MagickWand *w = image_of(id);
	if (w == NULL || !isfinite(degrees))
		return JNI_FALSE;
	PixelWand *white = NewPixelWand();
	PixelSetColor(white, "white");
	MagickBooleanType ok = MagickRotateImage(w, white, degrees);
	DestroyPixelWand(white);
	if (ok == MagickTrue)
		ok = MagickSetImagePage(w, MagickGetImageWidth(w), MagickGetImageHeight(w), 0, 0);
	if (ok == MagickTrue)
		ok = MagickSetImageOrientation(w, TopLeftOrientation);
	return done(w, ok);
}

/* Writes in the chosen format, or else the one the file name's extension names (else the source's). */
JNI(jboolean, saveImageFile)(JNIEnv *env, jobject self, jlong id, jstring path)
{
	Session *s = session_of(id);
	MagickWand *w = image_of(id);
	if (w == NULL || path == NULL)
		return JNI_FALSE;
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	if (name == NULL)
		return JNI_FALSE;
	size_t size = strlen(name) + 8;
	char *target = malloc(size);
	if (target != NULL)
		snprintf(target, size, "%s:%s", s->format != NULL ? s->format : "", name);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (target == NULL)
		return JNI_FALSE;
	MagickBooleanType ok = MagickWriteImage(w, s->format != NULL ? target : target + 1);
	free(target);
	return done(w, ok);
}
