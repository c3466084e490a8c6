/*
 * Stand-in for libIxteZoViewer, the PDF renderer that the app loads with
 * System.loadLibrary("IxteZoViewer") and calls through
 * jp.co.zalsavel.viewer.content.foxit.pdf.nativeInterface. The real renderer can't be had;
 * this plain stand-in lets the app's own viewer code run. It keeps the natives' names and
 * signatures and does this much:
 *  - opens a file by path, or reads it through the reader object's callbacks (UriReader /
 *    ContentReader: getSize() and readFromOffset(ByteBuffer, long));
 *  - checks the %PDF header (else formatException); a file that can't be read gives
 *    fileAccessException;
 *  - counts the pages from the file: it walks the page tree from the trailer's /Root, or else
 *    counts the /Type /Page objects; objects inside compressed object streams are not read, and
 *    a file where no page is found gives formatException;
 *  - gives each page's size from its (inherited) /MediaBox in 1/100 pt, else A4;
 *  - paints every page plain white into the given Bitmap (through Bitmap.eraseColor);
 *  - GetInfoStringFromDocument answers a key named in the catalogue (with its
 *    /ViewerPreferences) or in the /Info dictionary, else null.
 * Handles are ids looked up in tables, so a stale handle gives errorException, not a crash.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EXC "jp/co/zalsavel/viewer/content/foxit/pdf/exception/"
#define DEFAULT_W 595.0
#define DEFAULT_H 842.0

typedef const unsigned char *P;

typedef struct {
    long num;
    size_t start, dictEnd, end; /* body after "obj"; dictionary part; "endobj" */
} Obj;

typedef struct {
    double w, h;
} Box;

typedef struct Doc {
    jlong id;
    unsigned char *data;
    size_t len;
    Obj *objs;
    int nobjs, capObjs;
    Box *pages;
    int npages, capPages, visits;
    struct Doc *next;
} Doc;

typedef struct Page {
    jlong id, doc;
    Box box;
    struct Page *next;
} Page;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Doc *docs;
static Page *pages;
static jlong lastId;

static void throwNamed(JNIEnv *env, const char *name, const char *msg) {
    char cls[128];
    snprintf(cls, sizeof cls, EXC "%s", name);
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

/* ---- lexing ---- */

static int isWhite(unsigned char c) {
    return c == 0 || c == '\t' || c == '\n' || c == '\f' || c == '\r' || c == ' ';
}

static int isDelim(unsigned char c) {
    return isWhite(c) || strchr("()<>[]{}/%", c) != NULL;
}

static P skipWhite(P p, P e) {
    while (p < e) {
        if (*p == '%') {
            while (p < e && *p != '\n' && *p != '\r') p++;
        } else if (isWhite(*p)) {
            p++;
        } else {
            break;
        }
    }
    return p;
}

static P findText(P s, P e, const char *needle) {
    size_t n = strlen(needle);
    for (; s + n <= e; s++) {
        if (*s == (unsigned char) needle[0] && memcmp(s, needle, n) == 0) return s;
    }
    return NULL;
}

static P findLastText(P s, P e, const char *needle) {
    size_t n = strlen(needle);
    if ((size_t) (e - s) < n) return NULL;
    for (P p = e - n; p >= s; p--) {
        if (*p == (unsigned char) needle[0] && memcmp(p, needle, n) == 0) return p;
    }
    return NULL;
}

/* The value after "/key" in [s, e), or NULL. */
static P findKey(P s, P e, const char *key) {
    char name[64];
    snprintf(name, sizeof name, "/%s", key);
    size_t n = strlen(name);
    for (P p = findText(s, e, name); p != NULL; p = findText(p + 1, e, name)) {
        if (p + n >= e || isDelim(p[n])) return skipWhite(p + n, e);
    }
    return NULL;
}

static int readLong(P *pp, P e, long *out) {
    P p = *pp;
    long v = 0;
    int any = 0;
    while (p < e && *p >= '0' && *p <= '9') {
        v = v * 10 + (*p++ - '0');
        any = 1;
    }
    if (!any) return 0;
    *out = v;
    *pp = p;
    return 1;
}

static int readNumber(P *pp, P e, double *out) {
    char buf[48];
    int n = 0;
    P p = *pp;
    while (p < e && n < 47 && (strchr("+-.", *p) != NULL || (*p >= '0' && *p <= '9'))) {
        buf[n++] = (char) *p++;
    }
    if (n == 0) return 0;
    buf[n] = 0;
    *out = atof(buf);
    *pp = p;
    return 1;
}

/* "N G R" at p: the object number. */
static int readRef(P p, P e, long *num) {
    long gen;
    if (!readLong(&p, e, num)) return 0;
    p = skipWhite(p, e);
    if (!readLong(&p, e, &gen)) return 0;
    p = skipWhite(p, e);
    return p < e && *p == 'R' && (p + 1 >= e || isDelim(p[1]));
}

/* ---- objects ---- */

static void addObj(Doc *d, long num, size_t start, size_t dictEnd, size_t end) {
    if (d->nobjs == d->capObjs) {
        d->capObjs = d->capObjs ? d->capObjs * 2 : 64;
        d->objs = realloc(d->objs, sizeof(Obj) * d->capObjs);
    }
    Obj o = {num, start, dictEnd, end};
    d->objs[d->nobjs++] = o;
}

/* Indexes every "N G obj ... endobj" of the file; a later definition of a number wins. */
static void indexObjects(Doc *d) {
    P base = d->data, e = d->data + d->len;
    P p = base;
    while ((p = findText(p, e, "obj")) != NULL) {
        P q = p;
        long num, gen;
        if (p + 3 < e && !isDelim(p[3])) { p += 3; continue; }
        while (q > base && isWhite(q[-1])) q--;
        P g = q;
        while (g > base && g[-1] >= '0' && g[-1] <= '9') g--;
        P w = g;
        while (w > base && isWhite(w[-1])) w--;
        P n = w;
        while (n > base && n[-1] >= '0' && n[-1] <= '9') n--;
        if (g == q || w == g || n == w || (n > base && !isDelim(n[-1]))) { p += 3; continue; }
        P t = n;
        readLong(&t, e, &num);
        t = g;
        readLong(&t, e, &gen);
        P body = p + 3;
        P end = findText(body, e, "endobj");
        if (end == NULL) end = e;
        P dictEnd = end;
        for (P s = findText(body, end, "stream"); s != NULL; s = findText(s + 1, end, "stream")) {
            if (s > body && (isWhite(s[-1]) || s[-1] == '>')) { dictEnd = s; break; }
        }
        addObj(d, num, (size_t) (body - base), (size_t) (dictEnd - base), (size_t) (end - base));
        p = end;
    }
}

static Obj *lookup(Doc *d, long num) {
    for (int i = d->nobjs - 1; i >= 0; i--) {
        if (d->objs[i].num == num) return &d->objs[i];
    }
    return NULL;
}

/* The object that the value at p refers to, when it is a reference. */
static Obj *resolve(Doc *d, P p, P e) {
    long num;
    return readRef(p, e, &num) ? lookup(d, num) : NULL;
}

/* ---- pages ---- */

static int readBox(Doc *d, P s, P e, Box *box) {
    P v = findKey(s, e, "MediaBox");
    if (v == NULL) return 0;
    if (v < e && *v != '[') {
        Obj *o = resolve(d, v, e);
        if (o == NULL) return 0;
        v = skipWhite(d->data + o->start, d->data + o->end);
        e = d->data + o->end;
    }
    if (v >= e || *v != '[') return 0;
    double r[4];
    v++;
    for (int i = 0; i < 4; i++) {
        v = skipWhite(v, e);
        if (!readNumber(&v, e, &r[i])) return 0;
    }
    box->w = r[2] > r[0] ? r[2] - r[0] : r[0] - r[2];
    box->h = r[3] > r[1] ? r[3] - r[1] : r[1] - r[3];
    return box->w > 0 && box->h > 0;
}

static void addPage(Doc *d, Box box) {
    if (d->npages == d->capPages) {
        d->capPages = d->capPages ? d->capPages * 2 : 16;
        d->pages = realloc(d->pages, sizeof(Box) * d->capPages);
    }
    d->pages[d->npages++] = box;
}

static int typeIs(P s, P e, const char *type) {
    size_t n = strlen(type);
    for (P v = findKey(s, e, "Type"); v != NULL; v = findKey(v, e, "Type")) {
        if (v < e && *v == '/' && v + 1 + n <= e && memcmp(v + 1, type, n) == 0
                && (v + 1 + n == e || isDelim(v[1 + n]))) {
            return 1;
        }
    }
    return 0;
}

/* Walks a page tree node: /Kids are visited in order, a leaf is a page. */
static void walk(Doc *d, long num, Box inherited, int depth) {
    Obj *o = lookup(d, num);
    if (o == NULL || depth > 64 || ++d->visits > d->nobjs + 16) return;
    P s = d->data + o->start, e = d->data + o->dictEnd;
    Box box = inherited;
    readBox(d, s, e, &box);
    P kids = findKey(s, e, "Kids"), ke = e;
    if (kids != NULL && kids < e && *kids != '[') {
        Obj *k = resolve(d, kids, e);
        if (k == NULL) return;
        ke = d->data + k->end;
        kids = skipWhite(d->data + k->start, ke);
    }
    if (kids != NULL && kids < ke && *kids == '[') {
        P p = kids + 1;
        while ((p = skipWhite(p, ke)) < ke && *p != ']') {
            long kid;
            if (readRef(p, ke, &kid)) {
                walk(d, kid, box, depth + 1);
            }
            while (p < ke && *p != 'R' && *p != ']') p++;
            if (p < ke && *p == 'R') p++;
        }
        return;
    }
    if (!typeIs(s, e, "Pages")) addPage(d, box);
}

static void countPages(Doc *d) {
    Box a4 = {DEFAULT_W, DEFAULT_H};
    P e = d->data + d->len;
    P root = findLastText(d->data, e, "/Root");
    Obj *catalog = root != NULL ? resolve(d, skipWhite(root + 5, e), e) : NULL;
    if (catalog != NULL) {
        P v = findKey(d->data + catalog->start, d->data + catalog->dictEnd, "Pages");
        long num;
        if (v != NULL && readRef(v, e, &num)) walk(d, num, a4, 0);
    }
    if (d->npages == 0) {
        for (int i = 0; i < d->nobjs; i++) {
            P s = d->data + d->objs[i].start, oe = d->data + d->objs[i].dictEnd;
            if (typeIs(s, oe, "Page") && lookup(d, d->objs[i].num) == &d->objs[i]) {
                Box box = a4;
                readBox(d, s, oe, &box);
                addPage(d, box);
            }
        }
    }
}

/* ---- documents ---- */

static Doc *findDoc(jlong id) {
    for (Doc *d = docs; d != NULL; d = d->next) {
        if (d->id == id) return d;
    }
    return NULL;
}

static Page *findPage(jlong id) {
    for (Page *p = pages; p != NULL; p = p->next) {
        if (p->id == id) return p;
    }
    return NULL;
}

static void freeDoc(Doc *d) {
    free(d->data);
    free(d->objs);
    free(d->pages);
    free(d);
}

/* Takes the file's bytes; answers the new handle, or 0 with an exception thrown. */
static jlong openData(JNIEnv *env, unsigned char *data, size_t len) {
    if (len < 5 || memcmp(data, "%PDF-", 5) != 0) {
        free(data);
        throwNamed(env, "formatException", "not a PDF file");
        return 0;
    }
    Doc *d = calloc(1, sizeof(Doc));
    d->data = data;
    d->len = len;
    indexObjects(d);
    countPages(d);
    if (d->npages == 0) {
        freeDoc(d);
        throwNamed(env, "formatException", "no page found");
        return 0;
    }
    pthread_mutex_lock(&lock);
    d->id = ++lastId;
    d->next = docs;
    docs = d;
    pthread_mutex_unlock(&lock);
    return d->id;
}

/* Reads the whole content through getSize() and readFromOffset(ByteBuffer, long). */
static jlong openReader(JNIEnv *env, jobject reader) {
    if (reader == NULL) {
        throwNamed(env, "errorException", "no reader");
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, reader);
    jmethodID getSize = (*env)->GetMethodID(env, cls, "getSize", "()J");
    jmethodID read = (*env)->GetMethodID(env, cls, "readFromOffset", "(Ljava/nio/ByteBuffer;J)J");
    if (getSize == NULL || read == NULL) {
        return 0; /* NoSuchMethodError is pending */
    }
    jlong size = (*env)->CallLongMethod(env, reader, getSize);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        size = -1;
    }
    if (size <= 0) {
        throwNamed(env, "fileAccessException", "the content can't be read");
        return 0;
    }
    unsigned char *data = malloc((size_t) size);
    if (data == NULL) {
        throwNamed(env, "errorException", "out of memory");
        return 0;
    }
    jlong off = 0;
    while (off < size) {
        jobject buf = (*env)->NewDirectByteBuffer(env, data + off, size - off);
        jlong n = buf != NULL ? (*env)->CallLongMethod(env, reader, read, buf, off) : -1;
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            n = -1;
        }
        if (buf != NULL) (*env)->DeleteLocalRef(env, buf);
        if (n <= 0) break;
        off += n;
    }
    if (off < size) {
        free(data);
        throwNamed(env, "fileAccessException", "the content can't be read");
        return 0;
    }
    return openData(env, data, (size_t) size);
}

JNIEXPORT jlong JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_LoadDocument(
        JNIEnv *env, jclass cls, jstring path, jstring password, jlong offset) {
    if (path == NULL) {
        throwNamed(env, "fileAccessException", "no path");
        return 0;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    long len = -1;
    if (f != NULL && fseek(f, 0, SEEK_END) == 0) {
        len = ftell(f);
        fseek(f, 0, SEEK_SET);
    }
    unsigned char *data = len > 0 ? malloc((size_t) len) : NULL;
    if (data == NULL || fread(data, 1, (size_t) len, f) != (size_t) len) {
        free(data);
        if (f != NULL) fclose(f);
        throwNamed(env, "fileAccessException", "the file can't be read");
        return 0;
    }
    fclose(f);
    return openData(env, data, (size_t) len);
}

JNIEXPORT jlong JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_LoadDocumentForDRMReader(
        JNIEnv *env, jclass cls, jobject reader, jstring password, jlong reserved) {
    return openReader(env, reader);
}

JNIEXPORT jlong JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_LoadDocumentForUriReader(
        JNIEnv *env, jclass cls, jobject reader, jstring password, jlong reserved) {
    return openReader(env, reader);
}

JNIEXPORT jint JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_CountPages(
        JNIEnv *env, jclass cls, jlong doc) {
    pthread_mutex_lock(&lock);
    Doc *d = findDoc(doc);
    jint count = d != NULL ? d->npages : 0;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jlong JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_LoadPage(
        JNIEnv *env, jclass cls, jlong doc, jint index) {
    pthread_mutex_lock(&lock);
    Doc *d = findDoc(doc);
    if (d == NULL || index < 0 || index >= d->npages) {
        pthread_mutex_unlock(&lock);
        throwNamed(env, "errorException", "no such page");
        return 0;
    }
    Page *p = calloc(1, sizeof(Page));
    p->id = ++lastId;
    p->doc = doc;
    p->box = d->pages[index];
    p->next = pages;
    pages = p;
    pthread_mutex_unlock(&lock);
    return p->id;
}

static jint pageSize(JNIEnv *env, jlong page, int height) {
    pthread_mutex_lock(&lock);
    Page *p = findPage(page);
    double v = p == NULL ? -1 : (height ? p->box.h : p->box.w);
    pthread_mutex_unlock(&lock);
    if (v < 0) {
        throwNamed(env, "errorException", "no such page");
        return 0;
    }
    return (jint) (v * 100 + 0.5);
}

JNIEXPORT jint JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_GetPageSizeX(
        JNIEnv *env, jclass cls, jlong page) {
    return pageSize(env, page, 0);
}

JNIEXPORT jint JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_GetPageSizeY(
        JNIEnv *env, jclass cls, jlong page) {
    return pageSize(env, page, 1);
}

JNIEXPORT void JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_RenderPageToBitmap(
        JNIEnv *env, jclass cls, jobject bitmap, jlong page, jint x, jint y, jfloat scale,
        jfloat offset) {
    pthread_mutex_lock(&lock);
    Page *p = findPage(page);
    pthread_mutex_unlock(&lock);
    if (p == NULL || bitmap == NULL) {
        throwNamed(env, "errorException", p == NULL ? "no such page" : "no bitmap");
        return;
    }
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jmethodID erase = (*env)->GetMethodID(env, bc, "eraseColor", "(I)V");
    if (erase != NULL) {
        (*env)->CallVoidMethod(env, bitmap, erase, (jint) 0xFFFFFFFF);
    }
}

JNIEXPORT void JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_ClosePage(
        JNIEnv *env, jclass cls, jlong page) {
    pthread_mutex_lock(&lock);
    Page **pp = &pages;
    while (*pp != NULL && (*pp)->id != page) pp = &(*pp)->next;
    Page *p = *pp;
    if (p != NULL) *pp = p->next;
    pthread_mutex_unlock(&lock);
    if (p == NULL) {
        throwNamed(env, "errorException", "no such page");
        return;
    }
    free(p);
}

JNIEXPORT void JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_CloseDocument(
        JNIEnv *env, jclass cls, jlong reserved, jlong doc) {
    pthread_mutex_lock(&lock);
    Doc **dp = &docs;
    while (*dp != NULL && (*dp)->id != doc) dp = &(*dp)->next;
    Doc *d = *dp;
    if (d != NULL) {
        *dp = d->next;
        /* pages still open on this document go with it */
        for (Page **pp = &pages; *pp != NULL;) {
            Page *p = *pp;
            if (p->doc == doc) {
                *pp = p->next;
                free(p);
            } else {
                pp = &p->next;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    if (d == NULL) {
        throwNamed(env, "errorException", "no such document");
        return;
    }
    freeDoc(d);
}

/* ---- document info ---- */

/* A name, string, number or reference value at p, as a Java string (UTF-16BE with its BOM,
   else one char per byte). */
static jstring valueString(JNIEnv *env, Doc *d, P p, P e, int depth) {
    size_t cap = (size_t) (e - p) + 1, n = 0;
    unsigned char *b = malloc(cap);
    if (p >= e || b == NULL) {
        free(b);
        return NULL;
    }
    if (*p == '/') {
        for (p++; p < e && !isDelim(*p); p++) b[n++] = *p;
    } else if (*p == '(') {
        int nest = 0;
        for (p++; p < e; p++) {
            unsigned char c = *p;
            if (c == '\\' && p + 1 < e) {
                c = *++p;
                if (c >= '0' && c <= '7') {
                    int v = 0;
                    for (int i = 0; i < 3 && p < e && *p >= '0' && *p <= '7'; i++) v = v * 8 + (*p++ - '0');
                    p--;
                    c = (unsigned char) v;
                } else if (c == 'n') c = '\n';
                else if (c == 'r') c = '\r';
                else if (c == 't') c = '\t';
                else if (c == 'b') c = '\b';
                else if (c == 'f') c = '\f';
                else if (c == '\r' || c == '\n') continue;
            } else if (c == '(') {
                nest++;
            } else if (c == ')') {
                if (nest-- == 0) break;
            }
            b[n++] = c;
        }
    } else if (*p == '<' && (p + 1 >= e || p[1] != '<')) {
        int hi = -1;
        for (p++; p < e && *p != '>'; p++) {
            int v = (*p >= '0' && *p <= '9') ? *p - '0' : (*p | 32) >= 'a' && (*p | 32) <= 'f' ? (*p | 32) - 'a' + 10 : -1;
            if (v < 0) continue;
            if (hi < 0) hi = v;
            else { b[n++] = (unsigned char) (hi * 16 + v); hi = -1; }
        }
        if (hi >= 0) b[n++] = (unsigned char) (hi * 16);
    } else {
        Obj *o = depth < 4 ? resolve(d, p, e) : NULL;
        if (o != NULL) {
            free(b);
            return valueString(env, d, skipWhite(d->data + o->start, d->data + o->end),
                    d->data + o->end, depth + 1);
        }
        while (p < e && !isDelim(*p)) b[n++] = *p++;
    }
    jchar *chars = malloc(sizeof(jchar) * (n + 1));
    size_t len = 0;
    if (n >= 2 && b[0] == 0xFE && b[1] == 0xFF) {
        for (size_t i = 2; i + 1 < n; i += 2) chars[len++] = (jchar) (b[i] << 8 | b[i + 1]);
    } else {
        for (size_t i = 0; i < n; i++) chars[len++] = b[i];
    }
    jstring s = (*env)->NewString(env, chars, (jsize) len);
    free(chars);
    free(b);
    return s;
}

/* Looks for the key in the object's dictionary, then in a referenced sub-dictionary. */
static jstring infoFrom(JNIEnv *env, Doc *d, Obj *o, const char *key, const char *sub) {
    if (o == NULL) return NULL;
    P s = d->data + o->start, e = d->data + o->dictEnd;
    P v = findKey(s, e, key);
    if (v != NULL) return valueString(env, d, v, e, 0);
    P r = sub != NULL ? findKey(s, e, sub) : NULL;
    return r != NULL ? infoFrom(env, d, resolve(d, r, e), key, NULL) : NULL;
}

JNIEXPORT jstring JNICALL
Java_jp_co_zalsavel_viewer_content_foxit_pdf_nativeInterface_GetInfoStringFromDocument(
        JNIEnv *env, jclass cls, jlong doc, jstring tag) {
    if (tag == NULL) return NULL;
    pthread_mutex_lock(&lock);
    Doc *d = findDoc(doc);
    jstring value = NULL;
    if (d != NULL) {
        const char *key = (*env)->GetStringUTFChars(env, tag, NULL);
        P e = d->data + d->len;
        P root = findLastText(d->data, e, "/Root");
        P info = findLastText(d->data, e, "/Info");
        value = root != NULL ? infoFrom(env, d, resolve(d, skipWhite(root + 5, e), e), key, "ViewerPreferences") : NULL;
        if (value == NULL && info != NULL) {
            value = infoFrom(env, d, resolve(d, skipWhite(info + 5, e), e), key, NULL);
        }
        (*env)->ReleaseStringUTFChars(env, tag, key);
    }
    pthread_mutex_unlock(&lock);
    return value;
}
