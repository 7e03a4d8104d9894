/* Stand-in for the renderer's material compiler: the JNI functions that filamat declares and
 * the C functions FilaPackage_* that the FFM binding calls. A builder keeps what its setters are
 * given; build writes those settings as a text package. It compiles no shaders: a package is
 * valid when fragment code was given. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *data; size_t size; } Text;
typedef struct { Text settings, params; char *name, *vertex, *fragment; } Builder;
typedef struct { Text text; int valid; } Package;

static void append(Text *t, const char *s) {
    size_t n = strlen(s);
    t->data = realloc(t->data, t->size + n + 1);
    memcpy(t->data + t->size, s, n + 1);
    t->size += n;
}

static void replace(char **slot, jlong cString) {
    free(*slot);
    *slot = strdup((const char *) (intptr_t) cString);
}

/* A setting given twice keeps its last value: the older line is taken out first. */
static void set(Builder *b, const char *key, const char *value) {
    char line[128];
    snprintf(line, sizeof line, "%s %s\n", key, value);
    for (char *at = b->settings.data; at && (at = strstr(at, key));) {
        char *end = strchr(at, '\n') + 1;
        if ((at == b->settings.data || at[-1] == '\n') && at[strlen(key)] == ' ') {
            memmove(at, end, b->settings.data + b->settings.size + 1 - end);
            b->settings.size -= end - at;
        } else {
            at = end;
        }
    }
    append(&b->settings, line);
}

#define FN(name) JNICALL Java_io_github_drametor_filament_filamat_MaterialBuilderKt_Fila##name
#define BUILDER ((Builder *) (intptr_t) builder)
#define SETTER(key, type, format, shown) JNIEXPORT void FN(MaterialBuilder_1##key)(JNIEnv *env, jclass c, jlong builder, type value) { \
    char text[32]; snprintf(text, sizeof text, format, shown); set(BUILDER, #key, text); }
#define INT(key) SETTER(key, jint, "%d", (int) value)
#define BOOL(key) SETTER(key, jboolean, "%s", value ? "true" : "false")
#define FLOAT(key) SETTER(key, jfloat, "%g", (double) value)

INT(materialDomain) INT(shading) INT(interpolation) INT(blending) INT(postLightingBlending)
INT(vertexDomain) INT(culling) INT(specularAmbientOcclusion) INT(refractionMode) INT(refractionType)
INT(reflectionMode) INT(transparencyMode) INT(platform) INT(targetApi) INT(optimization) INT(variantFilter)
BOOL(colorWrite) BOOL(depthWrite) BOOL(depthCulling) BOOL(doubleSided) BOOL(alphaToCoverage)
BOOL(shadowMultiplier) BOOL(transparentShadow) BOOL(coloredPenumbra) BOOL(specularAntiAliasing)
BOOL(clearCoatIorChange) BOOL(flipUV) BOOL(customSurfaceShading) BOOL(multiBounceAmbientOcclusion)
FLOAT(maskThreshold) FLOAT(specularAntiAliasingVariance) FLOAT(specularAntiAliasingThreshold)

JNIEXPORT void FN(MaterialBuilder_1useLegacyMorphing)(JNIEnv *env, jclass c, jlong builder) {
    set(BUILDER, "useLegacyMorphing", "true");
}

JNIEXPORT void FN(MaterialBuilder_1name)(JNIEnv *env, jclass c, jlong builder, jlong name) {
    replace(&BUILDER->name, name);
}

JNIEXPORT void FN(MaterialBuilder_1material)(JNIEnv *env, jclass c, jlong builder, jlong code) {
    replace(&BUILDER->fragment, code);
}

JNIEXPORT void FN(MaterialBuilder_1materialVertex)(JNIEnv *env, jclass c, jlong builder, jlong code) {
    replace(&BUILDER->vertex, code);
}

static void param(jlong builder, const char *kind, int a, int b, int c, int d, jlong name) {
    char line[320];
    snprintf(line, sizeof line, "%s %d %d %d %d %s\n", kind, a, b, c, d, (const char *) (intptr_t) name);
    append(&BUILDER->params, line);
}

JNIEXPORT void FN(MaterialBuilder_1uniformParameter)(JNIEnv *env, jclass c, jlong builder, jint type,
                                                     jint precision, jlong name) {
    param(builder, "uniform", type, 1, precision, 0, name);
}

JNIEXPORT void FN(MaterialBuilder_1uniformParameterArray)(JNIEnv *env, jclass c, jlong builder, jint type,
                                                          jint size, jint precision, jlong name) {
    param(builder, "uniform", type, size, precision, 0, name);
}

JNIEXPORT void FN(MaterialBuilder_1samplerParameter)(JNIEnv *env, jclass c, jlong builder, jint type,
                                                     jint format, jint precision, jlong name) {
    param(builder, "sampler", type, 1, precision, format, name);
}

JNIEXPORT void FN(MaterialBuilder_1variable)(JNIEnv *env, jclass c, jlong builder, jint variable, jlong name) {
    param(builder, "variable", variable, 0, 0, 0, name);
}

JNIEXPORT void FN(MaterialBuilder_1require)(JNIEnv *env, jclass c, jlong builder, jint attribute) {
    char text[16];
    snprintf(text, sizeof text, "%d\n", attribute);
    append(&BUILDER->params, "require ");
    append(&BUILDER->params, text);
}

JNIEXPORT jlong FN(MaterialBuilder_1create)(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) calloc(1, sizeof(Builder));
}

JNIEXPORT void FN(MaterialBuilder_1destroy)(JNIEnv *env, jclass c, jlong builder) {
    Builder *b = BUILDER;
    free(b->settings.data), free(b->params.data), free(b->name), free(b->vertex), free(b->fragment), free(b);
}

static void section(Text *t, const char *key, const char *code) {
    char head[64];
    snprintf(head, sizeof head, "%s %zu\n", key, strlen(code));
    append(t, head);
    append(t, code);
    append(t, "\n");
}

JNIEXPORT jlong FN(MaterialBuilder_1build)(JNIEnv *env, jclass c, jlong builder) {
    Builder *b = BUILDER;
    Package *p = calloc(1, sizeof(Package));
    append(&p->text, "FILAMAT 1\nname ");
    append(&p->text, b->name ? b->name : "");
    append(&p->text, "\n");
    if (b->settings.data) append(&p->text, b->settings.data);
    if (b->params.data) append(&p->text, b->params.data);
    if (b->vertex) section(&p->text, "vertex", b->vertex);
    if (b->fragment) section(&p->text, "fragment", b->fragment);
    p->valid = b->fragment && *b->fragment;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void FilaPackage_destroy(Package *p) {
    if (p) free(p->text.data), free(p);
}

JNIEXPORT jboolean FilaPackage_isValid(Package *p) { return p && p->valid; }

JNIEXPORT void *FilaPackage_getData(Package *p) { return p ? p->text.data : NULL; }

JNIEXPORT uint64_t FilaPackage_getSize(Package *p) { return p ? p->text.size : 0; }

#define PACKAGE ((Package *) (intptr_t) pkg)

JNIEXPORT void FN(Package_1destroy)(JNIEnv *env, jclass c, jlong pkg) { FilaPackage_destroy(PACKAGE); }

JNIEXPORT jboolean FN(Package_1isValid)(JNIEnv *env, jclass c, jlong pkg) { return FilaPackage_isValid(PACKAGE); }

JNIEXPORT jlong FN(Package_1getData)(JNIEnv *env, jclass c, jlong pkg) {
    return (jlong) (intptr_t) FilaPackage_getData(PACKAGE);
}

JNIEXPORT jint FN(Package_1getSize)(JNIEnv *env, jclass c, jlong pkg) { return (jint) FilaPackage_getSize(PACKAGE); }

/* The stand-in has no global state to prepare or tear down. */
JNIEXPORT void JNICALL Java_io_github_drametor_filament_filamat_FilamatKt_FilaMaterialBuilder_1init(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL Java_io_github_drametor_filament_filamat_FilamatKt_FilaMaterialBuilder_1shutdown(JNIEnv *env, jclass c) {}
