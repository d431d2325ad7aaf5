/*
 * gphoto.c - a plain stand-in for the app's native effect engine.
 *
 * The maker's engine was native code and can't be had, so this file provides the same JNI
 * entry points for mineRio.Android.GPhoto.GPhotoJNI with simple behaviour: JPEG/PNG in and out
 * through stb_image, scaling through stb_image_resize, and small per-pixel colour operations.
 * Params are strings of the form "key=value;key=value;...". The effects make no attempt at the
 * real look; each one is just a distinct, recognisable change.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stb/stb_image.h>
#include <stb/stb_image_resize.h>
#include <stb/stb_image_write.h>

#define JNIFN(name) JNICALL Java_mineRio_Android_GPhoto_GPhotoJNI_##name
#define NSLOTS 8

/* Settings from SetParams. */
static int g_quality = 85, g_save_org, g_denoise, g_denoise_pct, g_sharpen_pct;

/* JPEG bytes kept between MakeEffectImageStep1 and MakeEffectImageStep2. */
static struct { uint8_t *data; int len; } g_slots[NSLOTS];
static pthread_mutex_t g_slot_lock = PTHREAD_MUTEX_INITIALIZER;

/* Scene template: RGBA at original size and at preview size. */
static uint8_t *g_tpl, *g_tpl_prev;
static int g_tpl_w, g_tpl_h, g_prev_w, g_prev_h;
static pthread_mutex_t g_scene_lock = PTHREAD_MUTEX_INITIALIZER;

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
static uint8_t clamp8(float v) { return v <= 0 ? 0 : v >= 255 ? 255 : (uint8_t)(v + 0.5f); }

/* Copies the value of `key` in "k=v;k=v" into out (size n). Returns 1 if the key is present. */
static int param(const char *p, const char *key, char *out, size_t n)
{
    size_t kl = strlen(key);
    while (p && *p) {
        const char *end = strchr(p, ';');
        size_t len = end ? (size_t)(end - p) : strlen(p);
        if (len > kl && p[kl] == '=' && strncmp(p, key, kl) == 0) {
            size_t vl = len - kl - 1 < n - 1 ? len - kl - 1 : n - 1;
            memcpy(out, p + kl + 1, vl);
            out[vl] = 0;
            return 1;
        }
        p = end ? end + 1 : NULL;
    }
    return 0;
}

static int param_int(const char *p, const char *key, int def)
{
    char v[32];
    return param(p, key, v, sizeof v) ? atoi(v) : def;
}

/* Returns a new w x h buffer with `ch` channels scaled from src, or NULL. */
static uint8_t *resize(const uint8_t *src, int sw, int sh, int dw, int dh, int ch)
{
    uint8_t *dst = malloc((size_t)dw * dh * ch);
    if (dst && !stbir_resize_uint8(src, sw, sh, 0, dst, dw, dh, 0, ch)) {
        free(dst);
        dst = NULL;
    }
    return dst;
}

/* One pass of a box blur along rows (step 3) or columns (step w*3), using a running sum. */
static void blur_pass(const uint8_t *s, uint8_t *d, int n, int lines, int step, int lstep, int r)
{
    for (int l = 0; l < lines; l++)
        for (int c = 0; c < 3; c++) {
            const uint8_t *sp = s + (size_t)l * lstep + c;
            uint8_t *dp = d + (size_t)l * lstep + c;
            int sum = 0;
            for (int i = -r; i <= r; i++)
                sum += sp[(size_t)clampi(i, 0, n - 1) * step];
            for (int i = 0; i < n; i++) {
                dp[(size_t)i * step] = (uint8_t)(sum / (2 * r + 1));
                sum += sp[(size_t)clampi(i + r + 1, 0, n - 1) * step] - sp[(size_t)clampi(i - r, 0, n - 1) * step];
            }
        }
}

/* Returns a new RGB buffer holding src box-blurred with the given radius, or NULL. */
static uint8_t *box_blur(const uint8_t *src, int w, int h, int r)
{
    size_t n = (size_t)w * h * 3;
    uint8_t *tmp = malloc(n), *dst = malloc(n);
    if (tmp && dst) {
        blur_pass(src, tmp, w, h, 3, w * 3, r);
        blur_pass(tmp, dst, h, w, w * 3, 3, r);
    } else {
        free(dst);
        dst = NULL;
    }
    free(tmp);
    return dst;
}

/* ---- per-pixel colour operations; c is RGB 0..255, d is 0 at the centre and 1 at the corners */

static float luma(const float c[3]) { return 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2]; }
static void saturate(float c[3], float k) { float y = luma(c); for (int i = 0; i < 3; i++) c[i] = y + (c[i] - y) * k; }
static void contrast(float c[3], float k) { for (int i = 0; i < 3; i++) c[i] = 128 + (c[i] - 128) * k; }
static void tint(float c[3], float r, float g, float b) { c[0] *= r; c[1] *= g; c[2] *= b; }
static void vignette(float c[3], float d, float k) { for (int i = 0; i < 3; i++) c[i] *= 1 - k * d * d; }
static void gamma_lift(float c[3]) { for (int i = 0; i < 3; i++) c[i] = 255 * powf(c[i] / 255, 0.7f); }

static void op_antinight(float c[3], float d) { (void)d; for (int i = 0; i < 3; i++) c[i] = c[i] * 1.5f + 20; }
static void op_blackwhite(float c[3], float d) { (void)d; saturate(c, 0); }
static void op_business(float c[3], float d) { (void)d; saturate(c, 0.7f); tint(c, 0.95f, 1, 1.08f); }
static void op_enhance(float c[3], float d) { (void)d; contrast(c, 1.3f); }
static void op_fakehdr(float c[3], float d) { (void)d; gamma_lift(c); }
static void op_fakehdr_enh(float c[3], float d) { (void)d; gamma_lift(c); contrast(c, 1.2f); }
static void op_greenish(float c[3], float d) { (void)d; tint(c, 0.92f, 1.15f, 0.92f); }
static void op_lomo105(float c[3], float d) { tint(c, 1.1f, 1, 0.88f); vignette(c, d, 0.6f); }
static void op_lomofilm(float c[3], float d) { contrast(c, 1.5f); vignette(c, d, 0.7f); }
static void op_velvia(float c[3], float d) { (void)d; saturate(c, 1.5f); }
static void op_fourcolor(float c[3], float d) { (void)d; for (int i = 0; i < 3; i++) c[i] = (int)(c[i] / 64) * 85.0f; }

static const struct { const char *name; void (*op)(float c[3], float d); } g_ops[] = {
    { "antinight", op_antinight }, { "blackwhite", op_blackwhite }, { "businesscolor", op_business },
    { "enhance", op_enhance }, { "fakehdr", op_fakehdr }, { "fakehdr_enhance", op_fakehdr_enh },
    { "greenish", op_greenish }, { "lomo105", op_lomo105 }, { "lomofilm", op_lomofilm },
    { "velvia_vivid", op_velvia }, { "fourcolor", op_fourcolor },
};

static void per_pixel(uint8_t *px, int w, int h, void (*op)(float c[3], float d))
{
    float cx = w / 2.0f, cy = h / 2.0f;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            uint8_t *p = px + ((size_t)y * w + x) * 3;
            float c[3] = { p[0], p[1], p[2] }, dx = (x - cx) / cx, dy = (y - cy) / cy;
            op(c, sqrtf((dx * dx + dy * dy) / 2));
            for (int i = 0; i < 3; i++) p[i] = clamp8(c[i]);
        }
}

/* ---- effects that look at more than one pixel ---- */

/* mode 0: grey pencil, 1: pencil over pale colour, 2: black lines on white. */
static void sketch(uint8_t *px, int w, int h, int mode)
{
    size_t n = (size_t)w * h;
    float *l = malloc(n * sizeof *l);
    if (!l) return;
    for (size_t i = 0; i < n; i++) {
        float c[3] = { px[i * 3], px[i * 3 + 1], px[i * 3 + 2] };
        l[i] = luma(c);
    }
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            size_t i = (size_t)y * w + x;
            float e = fabsf(l[i] - l[(size_t)y * w + clampi(x + 1, 0, w - 1)])
                    + fabsf(l[i] - l[(size_t)clampi(y + 1, 0, h - 1) * w + x]);
            float s = 255 - 2 * e;
            uint8_t *p = px + i * 3;
            for (int k = 0; k < 3; k++)
                p[k] = mode == 0 ? clamp8(s) : mode == 1 ? clamp8((p[k] * 0.5f + 128) * s / 255)
                                             : (e > 24 ? 0 : 255);
        }
    free(l);
}

/* Radial remap that magnifies the centre and squeezes the edges. */
static void fisheye(uint8_t *px, int w, int h)
{
    uint8_t *src = malloc((size_t)w * h * 3);
    if (!src) return;
    memcpy(src, px, (size_t)w * h * 3);
    float cx = w / 2.0f, cy = h / 2.0f, rmax = sqrtf(cx * cx + cy * cy);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            float dx = x - cx, dy = y - cy, k = sqrtf(dx * dx + dy * dy) / rmax;
            int sx = clampi((int)(cx + dx * k), 0, w - 1), sy = clampi((int)(cy + dy * k), 0, h - 1);
            memcpy(px + ((size_t)y * w + x) * 3, src + ((size_t)sy * w + sx) * 3, 3);
        }
    free(src);
}

/* Blurs everything outside a horizontal (direct=0) or vertical (direct=1) band. */
static void tiltshift(uint8_t *px, int w, int h, const char *params)
{
    int vert = param_int(params, "direct", 0) == 1, len = vert ? w : h;
    int centre = param_int(params, "centerbl", 50) * len / 100, half = param_int(params, "sizebl", 30) * len / 200;
    uint8_t *blur = box_blur(px, w, h, 4 + clampi(param_int(params, "tsblurlv", 0), 0, 10));
    if (!blur) return;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int t = vert ? x : y;
            if (t < centre - half || t > centre + half)
                memcpy(px + ((size_t)y * w + x) * 3, blur + ((size_t)y * w + x) * 3, 3);
        }
    free(blur);
}

/* Blends the PNG from pngfile= centred at (posxbl%, posybl%), zoombl% of the width wide. */
static void ghost(uint8_t *px, int w, int h, const char *params)
{
    char path[1024];
    int gw0, gh0, n;
    uint8_t *png = param(params, "pngfile", path, sizeof path) ? stbi_load(path, &gw0, &gh0, &n, 4) : NULL;
    if (!png) return;
    int gw = clampi(param_int(params, "zoombl", 50) * w / 100, 1, 4 * w);
    int gh = clampi((int)((float)gw * gh0 / gw0), 1, 4 * h);
    int x0 = param_int(params, "posxbl", 50) * w / 100 - gw / 2, y0 = param_int(params, "posybl", 50) * h / 100 - gh / 2;
    float amul = clampi(param_int(params, "alpha", 100), 0, 100) / 100.0f;
    uint8_t *g = resize(png, gw0, gh0, gw, gh, 4);
    stbi_image_free(png);
    if (!g) return;
    for (int y = 0; y < gh; y++)
        for (int x = 0; x < gw; x++) {
            int dx = x0 + x, dy = y0 + y;
            if (dx < 0 || dy < 0 || dx >= w || dy >= h) continue;
            const uint8_t *s = g + ((size_t)y * gw + x) * 4;
            uint8_t *d = px + ((size_t)dy * w + dx) * 3;
            float a = s[3] / 255.0f * amul;
            for (int k = 0; k < 3; k++) d[k] = clamp8(d[k] * (1 - a) + s[k] * a);
        }
    free(g);
}

/* Mirrors one half onto the other. from: 0 bottom->top, 1 top->bottom, 2 left->right, 3 right->left */
static void symmetry(uint8_t *px, int w, int h, int from)
{
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int sx = x, sy = y;
            if (from == 0 && y < h / 2) sy = h - 1 - y;
            else if (from == 1 && y >= h - h / 2) sy = h - 1 - y;
            else if (from == 2 && x >= w - w / 2) sx = w - 1 - x;
            else if (from == 3 && x < w / 2) sx = w - 1 - x;
            else continue;
            memcpy(px + ((size_t)y * w + x) * 3, px + ((size_t)sy * w + sx) * 3, 3);
        }
}

/* Applies the effect named by effect= in params to an RGB image; unknown names do nothing. */
static void apply_effect(uint8_t *px, int w, int h, const char *params)
{
    static const char *sym[] = { "bottom_symmetry", "top_symmetry", "left_symmetry", "right_symmetry" };
    static const char *sk[] = { "sketch", "colorsketch", "linesketch" };
    char name[64];
    if (!param(params, "effect", name, sizeof name)) return;
    for (size_t i = 0; i < sizeof g_ops / sizeof g_ops[0]; i++)
        if (!strcmp(name, g_ops[i].name)) { per_pixel(px, w, h, g_ops[i].op); return; }
    for (int i = 0; i < 4; i++)
        if (!strcmp(name, sym[i])) { symmetry(px, w, h, i); return; }
    for (int i = 0; i < 3; i++)
        if (!strcmp(name, sk[i])) { sketch(px, w, h, i); return; }
    if (!strcmp(name, "fisheye")) fisheye(px, w, h);
    else if (!strcmp(name, "tiltshift")) tiltshift(px, w, h, params);
    else if (!strcmp(name, "ghost")) ghost(px, w, h, params);
}

/* Mixes in a 3x3 box blur by denoisePercent, then sharpens by sharpenPercent (unsharp mask). */
static void denoise(uint8_t *px, int w, int h)
{
    size_t n = (size_t)w * h * 3;
    uint8_t *b = box_blur(px, w, h, 1);
    if (!b) return;
    float k = clampi(g_denoise_pct, 0, 100) / 100.0f, s = g_sharpen_pct / 100.0f;
    for (size_t i = 0; i < n; i++) px[i] = clamp8(px[i] * (1 - k) + b[i] * k);
    if (s > 0) {
        free(b);
        if (!(b = box_blur(px, w, h, 1))) return;
        for (size_t i = 0; i < n; i++) px[i] = clamp8(px[i] + (px[i] - b[i]) * s);
    }
    free(b);
}

/* ---- JPEG, file and Java helpers ---- */

typedef struct { uint8_t *p; size_t n, cap; int err; } membuf;

static void mem_write(void *ctx, void *data, int size)
{
    membuf *m = ctx;
    if (m->err) return;
    if (m->n + size > m->cap) {
        size_t cap = (m->n + size) * 2;
        uint8_t *p = realloc(m->p, cap);
        if (!p) { m->err = 1; return; }
        m->p = p;
        m->cap = cap;
    }
    memcpy(m->p + m->n, data, size);
    m->n += size;
}

/* Writes jpg to path; when exifLen > 0 an APP1 segment holding exif goes right after SOI. */
static int write_jpeg_file(const char *path, const uint8_t *jpg, size_t n, const uint8_t *exif, int exifLen)
{
    if (n < 2 || jpg[0] != 0xFF || jpg[1] != 0xD8 || exifLen < 0 || exifLen + 2 > 0xFFFF) return 0;
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    int ok = 1;
    if (exifLen > 0) {
        uint8_t hdr[6] = { 0xFF, 0xD8, 0xFF, 0xE1, (uint8_t)((exifLen + 2) >> 8), (uint8_t)(exifLen + 2) };
        ok = fwrite(hdr, 1, 6, f) == 6 && fwrite(exif, 1, exifLen, f) == (size_t)exifLen
          && fwrite(jpg + 2, 1, n - 2, f) == n - 2;
    } else {
        ok = fwrite(jpg, 1, n, f) == n;
    }
    return fclose(f) == 0 && ok;
}

/* Encodes RGB at the kept quality and writes it (with optional EXIF) to path. */
static int save_rgb_jpeg(const char *path, const uint8_t *px, int w, int h, const uint8_t *exif, int exifLen)
{
    membuf m = { 0 };
    int ok = stbi_write_jpg_to_func(mem_write, &m, w, h, 3, px, g_quality) && !m.err
          && write_jpeg_file(path, m.p, m.n, exif, exifLen);
    free(m.p);
    return ok;
}

/* Copies up to len bytes of a Java byte array into a new buffer; *out_len gets the count. */
static uint8_t *get_bytes(JNIEnv *env, jbyteArray arr, jint len, int *out_len)
{
    if (!arr || len <= 0) return NULL;
    if (len > (*env)->GetArrayLength(env, arr)) len = (*env)->GetArrayLength(env, arr);
    uint8_t *b = malloc(len);
    if (b) (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *)b);
    *out_len = len;
    return b;
}

static uint8_t *decode_jpeg(JNIEnv *env, jbyteArray arr, jint len, int *w, int *h)
{
    int n, c;
    uint8_t *b = get_bytes(env, arr, len, &n);
    uint8_t *px = b ? stbi_load_from_memory(b, n, w, h, &c, 3) : NULL;
    free(b);
    return px;
}

static void to_argb(const uint8_t *px, size_t n, jint *out)
{
    for (size_t i = 0; i < n; i++)
        out[i] = (jint)(0xFF000000u | px[i * 3] << 16 | px[i * 3 + 1] << 8 | px[i * 3 + 2]);
}

/* Returns a new Java int[] of ARGB pixels, or NULL. */
static jintArray to_int_array(JNIEnv *env, const uint8_t *px, int w, int h)
{
    size_t n = (size_t)w * h;
    jint *buf = malloc(n * sizeof *buf);
    jintArray arr = buf ? (*env)->NewIntArray(env, (jsize)n) : NULL;
    if (arr) {
        to_argb(px, n, buf);
        (*env)->SetIntArrayRegion(env, arr, 0, (jsize)n, buf);
    }
    free(buf);
    return arr;
}

static char *get_string(JNIEnv *env, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* ---- scene composition ---- */

/* Composes the photo (RGB pw x ph) under a tw x th RGBA template. Caller holds g_scene_lock. */
static uint8_t *compose(const uint8_t *photo, int pw, int ph, const uint8_t *tpl, int tw, int th, const char *params)
{
    char pos[256];
    int bx0 = 0, by0 = 0, bx1 = tw, by1 = th, v[8];
    if (param(params, "pos", pos, sizeof pos)
        && sscanf(pos, "%d,%d,%d,%d,%d,%d,%d,%d", &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]) == 8) {
        int x0 = v[0], x1 = v[0], y0 = v[1], y1 = v[1];
        for (int i = 2; i < 8; i += 2) {
            x0 = v[i] < x0 ? v[i] : x0; x1 = v[i] > x1 ? v[i] : x1;
            y0 = v[i + 1] < y0 ? v[i + 1] : y0; y1 = v[i + 1] > y1 ? v[i + 1] : y1;
        }
        x0 = clampi((int)((long)x0 * tw / g_tpl_w), 0, tw); x1 = clampi((int)((long)x1 * tw / g_tpl_w), 0, tw);
        y0 = clampi((int)((long)y0 * th / g_tpl_h), 0, th); y1 = clampi((int)((long)y1 * th / g_tpl_h), 0, th);
        if (x1 > x0 && y1 > y0) { bx0 = x0; by0 = y0; bx1 = x1; by1 = y1; }
    }
    int bw = bx1 - bx0, bh = by1 - by0;
    uint8_t *out = calloc((size_t)tw * th, 3), *fit = resize(photo, pw, ph, bw, bh, 3);
    if (!out || !fit) { free(out); free(fit); return NULL; }
    apply_effect(fit, bw, bh, params);
    for (int y = 0; y < bh; y++)
        memcpy(out + ((size_t)(by0 + y) * tw + bx0) * 3, fit + (size_t)y * bw * 3, (size_t)bw * 3);
    free(fit);
    for (size_t i = 0; i < (size_t)tw * th; i++) {
        float a = tpl[i * 4 + 3] / 255.0f;
        for (int k = 0; k < 3; k++) out[i * 3 + k] = clamp8(out[i * 3 + k] * (1 - a) + tpl[i * 4 + k] * a);
    }
    return out;
}

static void free_scene(void)
{
    stbi_image_free(g_tpl);
    free(g_tpl_prev);
    g_tpl = g_tpl_prev = NULL;
    g_tpl_w = g_tpl_h = g_prev_w = g_prev_h = 0;
}

/* ---- JNI entry points ---- */

JNIEXPORT jboolean JNIFN(SetParams)(JNIEnv *env, jobject o, jint quality, jboolean saveOrg, jboolean denoiseUsed,
                                    jint denoisePct, jint sharpenPct)
{
    (void)env; (void)o;
    g_quality = clampi(quality, 50, 100);
    g_save_org = saveOrg;
    g_denoise = denoiseUsed;
    g_denoise_pct = denoisePct;
    g_sharpen_pct = sharpenPct;
    return JNI_TRUE;
}

JNIEXPORT jintArray JNIFN(MakeEffectThumImageFromJpeg)(JNIEnv *env, jobject o, jbyteArray jpeg, jint len, jint w,
                                                       jint h, jstring jparams)
{
    (void)o;
    int sw, sh;
    if (w <= 0 || h <= 0) return NULL;
    uint8_t *src = decode_jpeg(env, jpeg, len, &sw, &sh);
    if (!src) return NULL;
    uint8_t *px = resize(src, sw, sh, w, h, 3);
    stbi_image_free(src);
    if (!px) return NULL;
    char *params = get_string(env, jparams);
    apply_effect(px, w, h, params);
    jintArray r = to_int_array(env, px, w, h);
    free(params);
    free(px);
    return r;
}

JNIEXPORT jint JNIFN(MakeEffectImageStep1)(JNIEnv *env, jobject o, jbyteArray jpeg, jint len)
{
    (void)o;
    int n, w, h, c, id = -1;
    uint8_t *b = get_bytes(env, jpeg, len, &n);
    if (!b || !stbi_info_from_memory(b, n, &w, &h, &c)) { free(b); return -1; }
    pthread_mutex_lock(&g_slot_lock);
    for (int i = 0; i < NSLOTS && id < 0; i++)
        if (!g_slots[i].data) { g_slots[i].data = b; g_slots[i].len = n; id = i; }
    pthread_mutex_unlock(&g_slot_lock);
    if (id < 0) free(b);
    return id;
}

JNIEXPORT jboolean JNIFN(MakeEffectImageStep2)(JNIEnv *env, jobject o, jint id, jint len, jstring jparams,
                                               jbyteArray jexif, jint exifLen)
{
    (void)o; (void)len;
    if (id < 0 || id >= NSLOTS) return JNI_FALSE;
    pthread_mutex_lock(&g_slot_lock);
    uint8_t *jpg = g_slots[id].data;
    int n = g_slots[id].len;
    g_slots[id].data = NULL;
    pthread_mutex_unlock(&g_slot_lock);

    char *params = get_string(env, jparams), path[1024];
    int ok = 0, w, h, c, elen = 0;
    uint8_t *exif = get_bytes(env, jexif, exifLen, &elen);
    uint8_t *px = jpg ? stbi_load_from_memory(jpg, n, &w, &h, &c, 3) : NULL;
    if (px && param(params, "savefile", path, sizeof path)) {
        if (g_denoise) denoise(px, w, h);
        apply_effect(px, w, h, params);
        ok = save_rgb_jpeg(path, px, w, h, exif, exif ? elen : 0);
        size_t pl = strlen(path);
        if (ok && g_save_org && pl >= 4 && pl + 5 < sizeof path) {
            strcpy(path + pl - 4, "_org.jpg");
            ok = write_jpeg_file(path, jpg, n, NULL, 0);
        }
    }
    stbi_image_free(px);
    free(exif);
    free(params);
    free(jpg);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNIFN(WriteExifToJpeg)(JNIEnv *env, jobject o, jstring jfile, jbyteArray jexif, jint len)
{
    (void)o;
    char *path = get_string(env, jfile);
    int ok = 0, elen = 0;
    uint8_t *exif = get_bytes(env, jexif, len, &elen), *jpg = NULL;
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (f && exif && fseek(f, 0, SEEK_END) == 0) {
        long n = ftell(f);
        if (n > 2 && (jpg = malloc(n)) && fseek(f, 0, SEEK_SET) == 0 && fread(jpg, 1, n, f) == (size_t)n) {
            fclose(f);
            f = NULL;
            ok = write_jpeg_file(path, jpg, n, exif, elen);
        }
    }
    if (f) fclose(f);
    free(jpg);
    free(exif);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNIFN(SetSceneTemplateData)(JNIEnv *env, jobject o, jstring jfile, jint maxPrev)
{
    (void)o;
    char *path = get_string(env, jfile);
    int w, h, c;
    uint8_t *px = path ? stbi_load(path, &w, &h, &c, 4) : NULL;
    free(path);
    pthread_mutex_lock(&g_scene_lock);
    free_scene();
    if (px) {
        float s = maxPrev > 0 ? fminf(1.0f, fminf((float)maxPrev / w, (float)maxPrev / h)) : 1.0f;
        int pw = clampi((int)(w * s), 1, w), ph = clampi((int)(h * s), 1, h);
        g_tpl_prev = resize(px, w, h, pw, ph, 4);
        if (g_tpl_prev) {
            g_tpl = px;
            g_tpl_w = w; g_tpl_h = h; g_prev_w = pw; g_prev_h = ph;
        } else {
            stbi_image_free(px);
        }
    }
    jboolean ok = g_tpl ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_scene_lock);
    return ok;
}

JNIEXPORT jint JNIFN(GetSceneTemplateWidth)(JNIEnv *env, jobject o) { (void)env; (void)o; return g_tpl_w; }
JNIEXPORT jint JNIFN(GetSceneTemplateHeight)(JNIEnv *env, jobject o) { (void)env; (void)o; return g_tpl_h; }
JNIEXPORT jint JNIFN(GetScenePrevTemplateWidth)(JNIEnv *env, jobject o) { (void)env; (void)o; return g_prev_w; }
JNIEXPORT jint JNIFN(GetScenePrevTemplateHeight)(JNIEnv *env, jobject o) { (void)env; (void)o; return g_prev_h; }

JNIEXPORT void JNIFN(FreeSceneData)(JNIEnv *env, jobject o)
{
    (void)env; (void)o;
    pthread_mutex_lock(&g_scene_lock);
    free_scene();
    pthread_mutex_unlock(&g_scene_lock);
}

JNIEXPORT jboolean JNIFN(MakeScenePrevImage)(JNIEnv *env, jobject o, jintArray dst, jbyteArray nv21, jint w, jint h,
                                             jstring jparams)
{
    (void)o;
    int n = 0;
    if (!dst || w <= 0 || h <= 0) return JNI_FALSE;
    int cw = (w + 1) / 2, need = w * h + 2 * cw * ((h + 1) / 2);
    uint8_t *yuv = get_bytes(env, nv21, need, &n);
    uint8_t *rgb = yuv && n == need ? malloc((size_t)w * h * 3) : NULL;
    for (int y = 0; rgb && y < h; y++)
        for (int x = 0; x < w; x++) {
            const uint8_t *vu = yuv + (size_t)w * h + (size_t)(y / 2) * 2 * cw + (x / 2) * 2;
            float Y = yuv[(size_t)y * w + x], V = vu[0] - 128.0f, U = vu[1] - 128.0f;
            uint8_t *p = rgb + ((size_t)y * w + x) * 3;
            p[0] = clamp8(Y + 1.402f * V);
            p[1] = clamp8(Y - 0.344f * U - 0.714f * V);
            p[2] = clamp8(Y + 1.772f * U);
        }
    free(yuv);
    if (!rgb) return JNI_FALSE;
    char *params = get_string(env, jparams);
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&g_scene_lock);
    if (g_tpl && (*env)->GetArrayLength(env, dst) >= g_prev_w * g_prev_h) {
        uint8_t *out = compose(rgb, w, h, g_tpl_prev, g_prev_w, g_prev_h, params);
        jint *buf = out ? malloc((size_t)g_prev_w * g_prev_h * sizeof *buf) : NULL;
        if (buf) {
            to_argb(out, (size_t)g_prev_w * g_prev_h, buf);
            (*env)->SetIntArrayRegion(env, dst, 0, g_prev_w * g_prev_h, buf);
            ok = JNI_TRUE;
        }
        free(buf);
        free(out);
    }
    pthread_mutex_unlock(&g_scene_lock);
    free(params);
    free(rgb);
    return ok;
}

JNIEXPORT jintArray JNIFN(MakeSceneImage)(JNIEnv *env, jobject o, jbyteArray jpeg, jint len, jint dstW, jint dstH,
                                          jstring jparams, jstring jsave)
{
    (void)o;
    int w, h;
    if (dstW <= 0 || dstH <= 0) return NULL;
    uint8_t *photo = decode_jpeg(env, jpeg, len, &w, &h);
    if (!photo) return NULL;
    char *params = get_string(env, jparams), *save = jsave ? get_string(env, jsave) : NULL;
    jintArray r = NULL;
    pthread_mutex_lock(&g_scene_lock);
    uint8_t *out = g_tpl ? compose(photo, w, h, g_tpl, g_tpl_w, g_tpl_h, params) : NULL;
    if (out) {
        if (save) save_rgb_jpeg(save, out, g_tpl_w, g_tpl_h, NULL, 0);
        uint8_t *small = resize(out, g_tpl_w, g_tpl_h, dstW, dstH, 3);
        if (small) r = to_int_array(env, small, dstW, dstH);
        free(small);
        free(out);
    }
    pthread_mutex_unlock(&g_scene_lock);
    free(save);
    free(params);
    stbi_image_free(photo);
    return r;
}
