/*
 * Stand-in for the native PDF renderer "pdf" (libpdf.so) that com.obnomex.pdf.engine.PDFCore loads
 * with System.loadLibrary("pdf").
 *
 * It opens a PDF file, reads the document's page tree and reports the number of pages and the size
 * of each page: its MediaBox (inherited from the page tree nodes above it when the page has none),
 * times /UserUnit, with width and height swapped for a /Rotate of 90 or 270, in PDF points rounded
 * to whole numbers. It draws nothing: the render calls check their arguments and report success for
 * an open document and a valid page without touching the bitmap.
 *
 * The reader is plain C without other libraries. It understands classic cross-reference tables and
 * cross-reference streams (with /Prev chains and hybrid files), object streams, FlateDecode with PNG
 * or TIFF predictors, and falls back to scanning the file for "n g obj" headers when the
 * cross-reference data is missing or wrong. Encrypted object streams are not supported.
 *
 * JNI contract (PDFCore instance methods; the native state lives in PDFCore.docHandle):
 *   int     openFile(String path, int cacheSizeMb)  -> page count, or -1 when the file cannot be read
 *   void    releaseFile()
 *   int     getPageWidth(int idx) / getPageHeight(int idx) -> size in points, 0 for a bad index
 *   void    selectPage(int idx)
 *   boolean renderPage(int idx, Bitmap bm, int a, int b, int c, int d, int e, int f)
 *   boolean renderSelectedPage(Bitmap bm, int a, int b, int c, int d, int e, int f)
 * The render calls return true when a document is open, the page exists, the bitmap is not null,
 * the page size (a, b) and the part size (e, f) are positive and the part offset (c, d) is not
 * negative.
 */

#include <jni.h>

#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

/* ---------------------------------------------------------------------------------------------- */
/* limits                                                                                          */
/* ---------------------------------------------------------------------------------------------- */

#define MAX_PARSE_DEPTH 64
#define MAX_RESOLVE_DEPTH 32
#define MAX_TREE_DEPTH 64
#define MAX_XREF_SECTIONS 256
#define MAX_OBJECTS (8 * 1024 * 1024)
#define MAX_PAGES 200000
#define MAX_INFLATE_OUT (512u * 1024u * 1024u)
#define MAX_OBJSTM_CACHE 16

/* ---------------------------------------------------------------------------------------------- */
/* arena                                                                                           */
/* ---------------------------------------------------------------------------------------------- */

typedef struct arena_block {
    struct arena_block *next;
    size_t used, cap;
    unsigned char data[];
} arena_block;

typedef struct {
    arena_block *head;
} arena;

static void *arena_alloc(arena *a, size_t n) {
    n = (n + 7) & ~(size_t) 7;
    if (!a->head || a->head->used + n > a->head->cap) {
        size_t cap = n > 65536 ? n : 65536;
        arena_block *b = (arena_block *) malloc(sizeof(arena_block) + cap);
        if (!b) return NULL;
        b->next = a->head;
        b->used = 0;
        b->cap = cap;
        a->head = b;
    }
    void *p = a->head->data + a->head->used;
    a->head->used += n;
    memset(p, 0, n);
    return p;
}

static void arena_free(arena *a) {
    arena_block *b = a->head;
    while (b) {
        arena_block *n = b->next;
        free(b);
        b = n;
    }
    a->head = NULL;
}

/* ---------------------------------------------------------------------------------------------- */
/* objects                                                                                         */
/* ---------------------------------------------------------------------------------------------- */

typedef enum { O_NULL, O_BOOL, O_NUM, O_NAME, O_STR, O_ARR, O_DICT, O_REF, O_KEYWORD } otype;

typedef struct pobj {
    otype t;
    double num;          /* O_NUM, O_BOOL */
    char *s;             /* O_NAME (decoded, 0-terminated), O_STR (raw), O_KEYWORD */
    int slen;
    struct pobj **items; /* O_ARR: values; O_DICT: key, value, key, value ... */
    int n;
    int ref_num, ref_gen;
} pobj;

static pobj NULL_OBJ = {O_NULL, 0, NULL, 0, NULL, 0, 0, 0};

/* an indirect object: its value and, for a stream, where the (still encoded) data lies */
typedef struct {
    pobj *value;
    const unsigned char *stream;
    size_t stream_len;
} indirect;

/* ---------------------------------------------------------------------------------------------- */
/* document being read                                                                             */
/* ---------------------------------------------------------------------------------------------- */

typedef struct {
    unsigned char type;  /* 0 none/free, 1 at offset, 2 in object stream */
    uint64_t a;          /* offset, or object stream number */
    uint32_t b;          /* generation, or index in the object stream */
} xref_entry;

typedef struct {
    int num;
    unsigned char *data; /* decoded */
    size_t len;
    int n;
    int first;
    int *nums;
    size_t *offs;
} objstm;

/* decoded buffers that parsed objects point into; freed when the document has been read */
typedef struct kept_data {
    struct kept_data *next;
    unsigned char *data;
} kept_data;

typedef struct {
    const unsigned char *buf;
    size_t len;
    arena ar;
    kept_data *kept;
    xref_entry *xref;
    int nxref;
    pobj *trailer_root;  /* the /Root reference or dict */
    indirect **cache;    /* parsed objects by number */
    unsigned char *resolving;
    int resolve_depth;
    objstm stms[MAX_OBJSTM_CACHE];
    int nstms;
    int scanned;         /* the xref was (also) built by scanning */
    /* result */
    int npages, capPages;
    int *widths, *heights;
    int tree_depth;
} reader;

/* ---------------------------------------------------------------------------------------------- */
/* lexer                                                                                           */
/* ---------------------------------------------------------------------------------------------- */

static int is_ws(int c) { return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32; }

static int is_delim(int c) {
    return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' ||
           c == '/' || c == '%';
}

static int is_regular(int c) { return !is_ws(c) && !is_delim(c); }

static void skip_ws(const unsigned char *p, size_t len, size_t *pos) {
    while (*pos < len) {
        int c = p[*pos];
        if (is_ws(c)) {
            (*pos)++;
        } else if (c == '%') {
            while (*pos < len && p[*pos] != '\n' && p[*pos] != '\r') (*pos)++;
        } else {
            break;
        }
    }
}

/* reads a token of regular characters; returns its length */
static size_t regular_token(const unsigned char *p, size_t len, size_t pos) {
    size_t e = pos;
    while (e < len && is_regular(p[e])) e++;
    return e - pos;
}

static int token_is(const unsigned char *p, size_t len, size_t pos, const char *kw) {
    size_t n = strlen(kw);
    if (pos + n > len || memcmp(p + pos, kw, n) != 0) return 0;
    return pos + n == len || !is_regular(p[pos + n]);
}

/* parses an unsigned integer token; returns 0 when there is none */
static int read_uint(const unsigned char *p, size_t len, size_t *pos, uint64_t *out) {
    size_t q = *pos;
    uint64_t v = 0;
    if (q >= len || !isdigit(p[q])) return 0;
    while (q < len && isdigit(p[q])) {
        if (v > (UINT64_MAX - 9) / 10) return 0;
        v = v * 10 + (uint64_t) (p[q] - '0');
        q++;
    }
    if (q < len && is_regular(p[q])) return 0; /* e.g. "12.5" or "12abc" */
    *pos = q;
    *out = v;
    return 1;
}

static pobj *new_obj(reader *r, otype t) {
    pobj *o = (pobj *) arena_alloc(&r->ar, sizeof(pobj));
    if (o) o->t = t;
    return o;
}

static void obj_push(reader *r, pobj *container, pobj *item, int *cap) {
    if (container->n >= *cap) {
        int ncap = *cap ? *cap * 2 : 8;
        pobj **ni = (pobj **) arena_alloc(&r->ar, sizeof(pobj *) * (size_t) ncap);
        if (!ni) return;
        if (container->n) memcpy(ni, container->items, sizeof(pobj *) * (size_t) container->n);
        container->items = ni;
        *cap = ncap;
    }
    container->items[container->n++] = item;
}

static int hexval(int c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

static pobj *parse_value(reader *r, const unsigned char *p, size_t len, size_t *pos, int depth);

static pobj *parse_number_or_ref(reader *r, const unsigned char *p, size_t len, size_t *pos) {
    size_t start = *pos;
    uint64_t a, b;
    size_t q = start;
    /* "num gen R" */
    if (read_uint(p, len, &q, &a)) {
        size_t q2 = q;
        skip_ws(p, len, &q2);
        if (read_uint(p, len, &q2, &b)) {
            size_t q3 = q2;
            skip_ws(p, len, &q3);
            if (q3 < len && p[q3] == 'R' && (q3 + 1 == len || !is_regular(p[q3 + 1]))) {
                pobj *o = new_obj(r, O_REF);
                if (!o) return NULL;
                o->ref_num = a > (uint64_t) MAX_OBJECTS ? -1 : (int) a;
                o->ref_gen = b > 65535 ? 0 : (int) b;
                *pos = q3 + 1;
                return o;
            }
        }
    }
    /* plain number */
    char tmp[64];
    size_t n = regular_token(p, len, start);
    if (n == 0) {
        (*pos)++;
        return &NULL_OBJ;
    }
    size_t cn = n < sizeof(tmp) - 1 ? n : sizeof(tmp) - 1;
    memcpy(tmp, p + start, cn);
    tmp[cn] = 0;
    /* tolerate "--5" and "1.2.3" like other readers: use the valid prefix */
    char *end = NULL;
    char *s = tmp;
    while (s[0] == '-' && s[1] == '-') s++;
    double v = strtod(s, &end);
    pobj *o = new_obj(r, O_NUM);
    if (!o) return NULL;
    o->num = (end == s) ? 0 : v;
    *pos = start + n;
    return o;
}

static pobj *parse_value(reader *r, const unsigned char *p, size_t len, size_t *pos, int depth) {
    skip_ws(p, len, pos);
    if (*pos >= len || depth > MAX_PARSE_DEPTH) return &NULL_OBJ;
    int c = p[*pos];

    if (c == '/') {
        size_t q = *pos + 1;
        size_t e = q;
        while (e < len && is_regular(p[e])) e++;
        pobj *o = new_obj(r, O_NAME);
        if (!o) return NULL;
        o->s = (char *) arena_alloc(&r->ar, e - q + 1);
        if (!o->s) return NULL;
        int k = 0;
        for (size_t i = q; i < e; i++) {
            if (p[i] == '#' && i + 2 < e && hexval(p[i + 1]) >= 0 && hexval(p[i + 2]) >= 0) {
                o->s[k++] = (char) (hexval(p[i + 1]) * 16 + hexval(p[i + 2]));
                i += 2;
            } else {
                o->s[k++] = (char) p[i];
            }
        }
        o->s[k] = 0;
        o->slen = k;
        *pos = e;
        return o;
    }
    if (c == '(') {
        size_t q = *pos + 1;
        int nest = 1;
        while (q < len && nest > 0) {
            if (p[q] == '\\') {
                q += 2;
                continue;
            }
            if (p[q] == '(') nest++;
            else if (p[q] == ')') nest--;
            q++;
        }
        if (q > len) q = len;
        pobj *o = new_obj(r, O_STR);
        if (!o) return NULL;
        o->s = (char *) (p + *pos + 1);
        o->slen = (int) (q - *pos - 2 > 0 ? q - *pos - 2 : 0);
        *pos = q;
        return o;
    }
    if (c == '<' && *pos + 1 < len && p[*pos + 1] == '<') {
        *pos += 2;
        pobj *d = new_obj(r, O_DICT);
        if (!d) return NULL;
        int cap = 0;
        for (;;) {
            skip_ws(p, len, pos);
            if (*pos >= len) break;
            if (p[*pos] == '>' && *pos + 1 < len && p[*pos + 1] == '>') {
                *pos += 2;
                break;
            }
            size_t before = *pos;
            pobj *k = parse_value(r, p, len, pos, depth + 1);
            if (!k) return NULL;
            if (k->t == O_KEYWORD && (strcmp(k->s, "endobj") == 0 || strcmp(k->s, "stream") == 0)) {
                *pos = before; /* unterminated dictionary */
                break;
            }
            if (k->t != O_NAME) {
                if (*pos == before) (*pos)++;
                continue; /* not a key: skip it */
            }
            skip_ws(p, len, pos);
            if (*pos + 1 < len && p[*pos] == '>' && p[*pos + 1] == '>') {
                /* key without value */
                obj_push(r, d, k, &cap);
                obj_push(r, d, &NULL_OBJ, &cap);
                continue;
            }
            pobj *v = parse_value(r, p, len, pos, depth + 1);
            if (!v) return NULL;
            obj_push(r, d, k, &cap);
            obj_push(r, d, v, &cap);
        }
        return d;
    }
    if (c == '<') {
        size_t q = *pos + 1;
        while (q < len && p[q] != '>') q++;
        pobj *o = new_obj(r, O_STR);
        if (!o) return NULL;
        o->s = (char *) (p + *pos + 1);
        o->slen = (int) (q - *pos - 1);
        *pos = q < len ? q + 1 : len;
        return o;
    }
    if (c == '[') {
        (*pos)++;
        pobj *a = new_obj(r, O_ARR);
        if (!a) return NULL;
        int cap = 0;
        for (;;) {
            skip_ws(p, len, pos);
            if (*pos >= len) break;
            if (p[*pos] == ']') {
                (*pos)++;
                break;
            }
            size_t before = *pos;
            pobj *v = parse_value(r, p, len, pos, depth + 1);
            if (!v) return NULL;
            if (v->t == O_KEYWORD && (strcmp(v->s, "endobj") == 0 || strcmp(v->s, "stream") == 0)) {
                *pos = before;
                break;
            }
            if (*pos == before) (*pos)++;
            obj_push(r, a, v, &cap);
        }
        return a;
    }
    if (c == ')' || c == '>' || c == ']' || c == '{' || c == '}') {
        (*pos)++;
        return &NULL_OBJ;
    }
    if (c == '+' || c == '-' || c == '.' || isdigit(c)) {
        return parse_number_or_ref(r, p, len, pos);
    }
    /* keyword */
    size_t n = regular_token(p, len, *pos);
    if (n == 0) {
        (*pos)++;
        return &NULL_OBJ;
    }
    if (n == 4 && memcmp(p + *pos, "true", 4) == 0) {
        pobj *o = new_obj(r, O_BOOL);
        if (o) o->num = 1;
        *pos += n;
        return o;
    }
    if (n == 5 && memcmp(p + *pos, "false", 5) == 0) {
        pobj *o = new_obj(r, O_BOOL);
        *pos += n;
        return o;
    }
    if (n == 4 && memcmp(p + *pos, "null", 4) == 0) {
        *pos += n;
        return &NULL_OBJ;
    }
    pobj *o = new_obj(r, O_KEYWORD);
    if (!o) return NULL;
    o->s = (char *) arena_alloc(&r->ar, n + 1);
    if (!o->s) return NULL;
    memcpy(o->s, p + *pos, n);
    o->s[n] = 0;
    o->slen = (int) n;
    *pos += n;
    return o;
}

/* ---------------------------------------------------------------------------------------------- */
/* object access                                                                                   */
/* ---------------------------------------------------------------------------------------------- */

static pobj *resolve(reader *r, pobj *o);

static pobj *dict_get(pobj *d, const char *key) {
    if (!d || d->t != O_DICT) return NULL;
    for (int i = 0; i + 1 < d->n; i += 2) {
        pobj *k = d->items[i];
        if (k && k->t == O_NAME && strcmp(k->s, key) == 0) return d->items[i + 1];
    }
    return NULL;
}

static pobj *dict_getr(reader *r, pobj *d, const char *key) { return resolve(r, dict_get(d, key)); }

static int name_is(pobj *o, const char *name) { return o && o->t == O_NAME && strcmp(o->s, name) == 0; }

static int as_int(pobj *o, int def) {
    if (!o || o->t != O_NUM) return def;
    if (o->num > 2147483647.0 || o->num < -2147483648.0) return def;
    return (int) o->num;
}

/* ---------------------------------------------------------------------------------------------- */
/* inflate (RFC 1950/1951)                                                                         */
/* ---------------------------------------------------------------------------------------------- */

typedef struct {
    const unsigned char *in;
    size_t inlen, inpos;
    uint32_t bitbuf;
    int bitcnt;
    unsigned char *out;
    size_t outlen, outcap;
    int err;
} inflater;

typedef struct {
    short count[16];
    short symbol[320];
} huffman;

static int inf_bits(inflater *s, int need) {
    while (s->bitcnt < need) {
        if (s->inpos >= s->inlen) {
            s->err = 1;
            return 0;
        }
        s->bitbuf |= (uint32_t) s->in[s->inpos++] << s->bitcnt;
        s->bitcnt += 8;
    }
    int v = (int) (s->bitbuf & ((1u << need) - 1u));
    s->bitbuf >>= need;
    s->bitcnt -= need;
    return v;
}

static int inf_put(inflater *s, unsigned char c) {
    if (s->outlen >= s->outcap) {
        size_t ncap = s->outcap ? s->outcap * 2 : 4096;
        if (ncap > MAX_INFLATE_OUT) {
            if (s->outcap >= MAX_INFLATE_OUT) {
                s->err = 1;
                return 0;
            }
            ncap = MAX_INFLATE_OUT;
        }
        unsigned char *n = (unsigned char *) realloc(s->out, ncap);
        if (!n) {
            s->err = 1;
            return 0;
        }
        s->out = n;
        s->outcap = ncap;
    }
    s->out[s->outlen++] = c;
    return 1;
}

/* builds a canonical code; returns 0 on over-subscribed lengths */
static int huff_build(huffman *h, const short *length, int n) {
    short offs[16];
    for (int len = 0; len < 16; len++) h->count[len] = 0;
    for (int sym = 0; sym < n; sym++) h->count[length[sym]]++;
    if (h->count[0] == n) return 1; /* no codes: only an error if used */
    int left = 1;
    for (int len = 1; len < 16; len++) {
        left <<= 1;
        left -= h->count[len];
        if (left < 0) return 0;
    }
    offs[1] = 0;
    for (int len = 1; len < 15; len++) offs[len + 1] = (short) (offs[len] + h->count[len]);
    for (int sym = 0; sym < n; sym++)
        if (length[sym] != 0) h->symbol[offs[length[sym]]++] = (short) sym;
    return 1;
}

static int huff_decode(inflater *s, const huffman *h) {
    int code = 0, first = 0, index = 0;
    for (int len = 1; len < 16; len++) {
        code |= inf_bits(s, 1);
        if (s->err) return -1;
        int count = h->count[len];
        if (code - count < first) return h->symbol[index + (code - first)];
        index += count;
        first += count;
        first <<= 1;
        code <<= 1;
    }
    s->err = 1;
    return -1;
}

static const short LEN_BASE[29] = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
                                   35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
static const short LEN_EXTRA[29] = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
                                    3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
static const short DIST_BASE[30] = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
                                    257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145,
                                    8193, 12289, 16385, 24577};
static const short DIST_EXTRA[30] = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
                                     7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};

static int inf_codes(inflater *s, const huffman *lencode, const huffman *distcode) {
    for (;;) {
        int sym = huff_decode(s, lencode);
        if (sym < 0) return 0;
        if (sym < 256) {
            if (!inf_put(s, (unsigned char) sym)) return 0;
        } else if (sym == 256) {
            return 1;
        } else {
            sym -= 257;
            if (sym >= 29) {
                s->err = 1;
                return 0;
            }
            int len = LEN_BASE[sym] + inf_bits(s, LEN_EXTRA[sym]);
            int dsym = huff_decode(s, distcode);
            if (dsym < 0 || dsym >= 30) {
                s->err = 1;
                return 0;
            }
            size_t dist = (size_t) DIST_BASE[dsym] + (size_t) inf_bits(s, DIST_EXTRA[dsym]);
            if (s->err || dist > s->outlen) {
                s->err = 1;
                return 0;
            }
            while (len--) {
                if (!inf_put(s, s->out[s->outlen - dist])) return 0;
            }
        }
    }
}

static int inf_stored(inflater *s) {
    s->bitbuf = 0;
    s->bitcnt = 0;
    if (s->inpos + 4 > s->inlen) {
        s->err = 1;
        return 0;
    }
    unsigned len = s->in[s->inpos] | (s->in[s->inpos + 1] << 8);
    unsigned nlen = s->in[s->inpos + 2] | (s->in[s->inpos + 3] << 8);
    s->inpos += 4;
    if (len != (~nlen & 0xffff)) {
        s->err = 1;
        return 0;
    }
    while (len--) {
        if (s->inpos >= s->inlen) {
            s->err = 1;
            return 0;
        }
        if (!inf_put(s, s->in[s->inpos++])) return 0;
    }
    return 1;
}

static int inf_fixed(inflater *s) {
    static huffman lencode, distcode;
    static int built = 0;
    if (!built) {
        short lengths[288];
        int sym = 0;
        for (; sym < 144; sym++) lengths[sym] = 8;
        for (; sym < 256; sym++) lengths[sym] = 9;
        for (; sym < 280; sym++) lengths[sym] = 7;
        for (; sym < 288; sym++) lengths[sym] = 8;
        huff_build(&lencode, lengths, 288);
        for (sym = 0; sym < 30; sym++) lengths[sym] = 5;
        huff_build(&distcode, lengths, 30);
        built = 1;
    }
    return inf_codes(s, &lencode, &distcode);
}

static int inf_dynamic(inflater *s) {
    static const short order[19] = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    short lengths[320];
    huffman lencode, distcode;
    int nlen = inf_bits(s, 5) + 257;
    int ndist = inf_bits(s, 5) + 1;
    int ncode = inf_bits(s, 4) + 4;
    if (s->err || nlen > 286 || ndist > 30) {
        s->err = 1;
        return 0;
    }
    int index;
    for (index = 0; index < ncode; index++) lengths[order[index]] = (short) inf_bits(s, 3);
    for (; index < 19; index++) lengths[order[index]] = 0;
    if (s->err || !huff_build(&lencode, lengths, 19)) {
        s->err = 1;
        return 0;
    }
    index = 0;
    while (index < nlen + ndist) {
        int sym = huff_decode(s, &lencode);
        if (sym < 0) return 0;
        if (sym < 16) {
            lengths[index++] = (short) sym;
        } else {
            int len = 0;
            int rep;
            if (sym == 16) {
                if (index == 0) {
                    s->err = 1;
                    return 0;
                }
                len = lengths[index - 1];
                rep = 3 + inf_bits(s, 2);
            } else if (sym == 17) {
                rep = 3 + inf_bits(s, 3);
            } else {
                rep = 11 + inf_bits(s, 7);
            }
            if (s->err || index + rep > nlen + ndist) {
                s->err = 1;
                return 0;
            }
            while (rep--) lengths[index++] = (short) len;
        }
    }
    if (lengths[256] == 0) {
        s->err = 1;
        return 0;
    }
    if (!huff_build(&lencode, lengths, nlen) || !huff_build(&distcode, lengths + nlen, ndist)) {
        s->err = 1;
        return 0;
    }
    return inf_codes(s, &lencode, &distcode);
}

/*
 * Inflates zlib (or raw deflate) data. What was decoded before an error is kept, as PDF readers do
 * with damaged streams. Returns a malloc'd buffer or NULL when nothing could be decoded.
 */
static unsigned char *inflate_data(const unsigned char *in, size_t inlen, size_t *outlen) {
    inflater s;
    memset(&s, 0, sizeof(s));
    s.in = in;
    s.inlen = inlen;
    if (inlen >= 2 && (in[0] & 0x0f) == 8 && (in[0] >> 4) <= 7 && ((in[0] << 8) | in[1]) % 31 == 0 &&
        !(in[1] & 0x20)) {
        s.inpos = 2;
    }
    int last;
    do {
        last = inf_bits(&s, 1);
        int type = inf_bits(&s, 2);
        if (s.err) break;
        int ok;
        if (type == 0) ok = inf_stored(&s);
        else if (type == 1) ok = inf_fixed(&s);
        else if (type == 2) ok = inf_dynamic(&s);
        else {
            s.err = 1;
            ok = 0;
        }
        if (!ok) break;
    } while (!last);
    if (s.outlen == 0) {
        free(s.out);
        return NULL;
    }
    *outlen = s.outlen;
    return s.out;
}

/* undoes a PNG (>= 10) or TIFF (2) predictor in place; returns the new length, or 0 on error */
static size_t unpredict(unsigned char *data, size_t len, int predictor, int colors, int bpc, int columns) {
    if (predictor < 2) return len;
    if (colors < 1) colors = 1;
    if (bpc < 1) bpc = 8;
    if (columns < 1) columns = 1;
    size_t bpp = ((size_t) colors * (size_t) bpc + 7) / 8;
    size_t rowlen = ((size_t) columns * (size_t) colors * (size_t) bpc + 7) / 8;
    if (predictor == 2) {
        if (bpc != 8) return len;
        for (size_t row = 0; row + rowlen <= len; row += rowlen)
            for (size_t i = bpp; i < rowlen; i++) data[row + i] = (unsigned char) (data[row + i] + data[row + i - bpp]);
        return len;
    }
    size_t nrows = len / (rowlen + 1);
    unsigned char *prev = (unsigned char *) calloc(rowlen, 1);
    if (!prev) return 0;
    size_t out = 0;
    for (size_t row = 0; row < nrows; row++) {
        const unsigned char *src = data + row * (rowlen + 1);
        int filter = src[0];
        unsigned char *dst = data + out; /* out <= src position, so in place works */
        for (size_t i = 0; i < rowlen; i++) {
            int raw = src[1 + i];
            int a = i >= bpp ? dst[i - bpp] : 0;
            int b = prev[i];
            int c = i >= bpp ? prev[i - bpp] : 0;
            int v;
            switch (filter) {
                case 0: v = raw; break;
                case 1: v = raw + a; break;
                case 2: v = raw + b; break;
                case 3: v = raw + ((a + b) >> 1); break;
                case 4: {
                    int pp = a + b - c;
                    int pa = abs(pp - a), pb = abs(pp - b), pc = abs(pp - c);
                    int pred = (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
                    v = raw + pred;
                    break;
                }
                default: v = raw; break;
            }
            dst[i] = (unsigned char) v;
        }
        memcpy(prev, dst, rowlen);
        out += rowlen;
    }
    free(prev);
    return out;
}

/* ---------------------------------------------------------------------------------------------- */
/* indirect objects and streams                                                                    */
/* ---------------------------------------------------------------------------------------------- */

static int matches_at(const unsigned char *p, size_t len, size_t pos, const char *s) {
    size_t n = strlen(s);
    return pos + n <= len && memcmp(p + pos, s, n) == 0;
}

static const unsigned char *find_bytes(const unsigned char *p, size_t len, size_t from, const char *s) {
    size_t n = strlen(s);
    if (n == 0 || len < n) return NULL;
    for (size_t i = from; i + n <= len; i++)
        if (p[i] == (unsigned char) s[0] && memcmp(p + i, s, n) == 0) return p + i;
    return NULL;
}

/*
 * Parses "num gen obj <value> [stream ... endstream]" at pos. expect_num < 0 accepts any number.
 */
static indirect *parse_indirect_at(reader *r, size_t pos, int expect_num) {
    const unsigned char *p = r->buf;
    size_t len = r->len;
    uint64_t num, gen;
    skip_ws(p, len, &pos);
    if (!read_uint(p, len, &pos, &num)) return NULL;
    skip_ws(p, len, &pos);
    if (!read_uint(p, len, &pos, &gen)) return NULL;
    skip_ws(p, len, &pos);
    if (!token_is(p, len, pos, "obj")) return NULL;
    if (expect_num >= 0 && num != (uint64_t) expect_num) return NULL;
    pos += 3;
    indirect *ind = (indirect *) arena_alloc(&r->ar, sizeof(indirect));
    if (!ind) return NULL;
    ind->value = parse_value(r, p, len, &pos, 0);
    if (!ind->value) return NULL;
    skip_ws(p, len, &pos);
    if (ind->value->t == O_DICT && token_is(p, len, pos, "stream")) {
        pos += 6;
        if (pos < len && p[pos] == '\r') pos++;
        if (pos < len && p[pos] == '\n') pos++;
        size_t start = pos;
        /* /Length may be an indirect object, which is read below (after this object is stored) */
        ind->stream = p + start;
        ind->stream_len = (size_t) -1;
        pobj *lo = dict_get(ind->value, "Length");
        if (lo && lo->t == O_NUM && lo->num >= 0 && start + (size_t) lo->num <= len) {
            size_t l = (size_t) lo->num;
            size_t e = start + l;
            skip_ws(p, len, &e);
            if (matches_at(p, len, e, "endstream")) ind->stream_len = l;
        }
        if (ind->stream_len == (size_t) -1 && !(lo && lo->t == O_REF)) {
            const unsigned char *es = find_bytes(p, len, start, "endstream");
            size_t e = es ? (size_t) (es - p) : len;
            if (e > start && p[e - 1] == '\n') e--;
            if (e > start && p[e - 1] == '\r') e--;
            ind->stream_len = e - start;
        }
    }
    return ind;
}

static indirect *get_indirect(reader *r, int num);

/* the stream's encoded bytes, with an indirect /Length resolved */
static int stream_bytes(reader *r, indirect *ind, const unsigned char **data, size_t *len) {
    if (!ind || !ind->stream) return 0;
    if (ind->stream_len == (size_t) -1) {
        const unsigned char *p = r->buf;
        size_t start = (size_t) (ind->stream - p);
        pobj *lo = dict_getr(r, ind->value, "Length");
        if (lo && lo->t == O_NUM && lo->num >= 0 && start + (size_t) lo->num <= r->len) {
            size_t e = start + (size_t) lo->num;
            skip_ws(p, r->len, &e);
            if (matches_at(p, r->len, e, "endstream")) ind->stream_len = (size_t) lo->num;
        }
        if (ind->stream_len == (size_t) -1) {
            const unsigned char *es = find_bytes(p, r->len, start, "endstream");
            size_t e = es ? (size_t) (es - p) : r->len;
            if (e > start && p[e - 1] == '\n') e--;
            if (e > start && p[e - 1] == '\r') e--;
            ind->stream_len = e - start;
        }
    }
    *data = ind->stream;
    *len = ind->stream_len;
    return 1;
}

/* decodes a stream with no filter or FlateDecode (+ predictor); returns malloc'd data or NULL */
static unsigned char *decode_stream(reader *r, indirect *ind, size_t *outlen) {
    const unsigned char *data;
    size_t len;
    if (!stream_bytes(r, ind, &data, &len)) return NULL;
    pobj *filter = dict_getr(r, ind->value, "Filter");
    pobj *parms = dict_getr(r, ind->value, "DecodeParms");
    if (filter && filter->t == O_ARR) {
        if (filter->n == 0) filter = NULL;
        else if (filter->n == 1) filter = resolve(r, filter->items[0]);
        else return NULL; /* filter chains are not used for the streams read here */
        if (parms && parms->t == O_ARR) parms = parms->n > 0 ? resolve(r, parms->items[0]) : NULL;
    }
    if (!filter || filter->t == O_NULL) {
        unsigned char *copy = (unsigned char *) malloc(len ? len : 1);
        if (!copy) return NULL;
        memcpy(copy, data, len);
        *outlen = len;
        return copy;
    }
    if (!name_is(filter, "FlateDecode") && !name_is(filter, "Fl")) return NULL;
    size_t n = 0;
    unsigned char *out = inflate_data(data, len, &n);
    if (!out) return NULL;
    if (parms && parms->t == O_DICT) {
        int predictor = as_int(dict_getr(r, parms, "Predictor"), 1);
        if (predictor > 1) {
            n = unpredict(out, n, predictor, as_int(dict_getr(r, parms, "Colors"), 1),
                          as_int(dict_getr(r, parms, "BitsPerComponent"), 8), as_int(dict_getr(r, parms, "Columns"), 1));
            if (n == 0) {
                free(out);
                return NULL;
            }
        }
    }
    *outlen = n;
    return out;
}

/* hands the buffer to the reader, which frees it at the end; frees it at once when it cannot */
static int keep_data(reader *r, unsigned char *data) {
    kept_data *k = (kept_data *) malloc(sizeof(kept_data));
    if (!k) {
        free(data);
        return 0;
    }
    k->data = data;
    k->next = r->kept;
    r->kept = k;
    return 1;
}

static objstm *load_objstm(reader *r, int num) {
    for (int i = 0; i < r->nstms; i++)
        if (r->stms[i].num == num) return &r->stms[i];
    indirect *ind = get_indirect(r, num);
    if (!ind || !ind->stream || !name_is(dict_getr(r, ind->value, "Type"), "ObjStm")) return NULL;
    int n = as_int(dict_getr(r, ind->value, "N"), -1);
    int first = as_int(dict_getr(r, ind->value, "First"), -1);
    if (n < 0 || first < 0 || n > MAX_OBJECTS) return NULL;
    size_t dlen = 0;
    unsigned char *data = decode_stream(r, ind, &dlen);
    if (!data) return NULL;
    /* parsed objects point into the data, so it is kept until the document has been read */
    if (!keep_data(r, data)) return NULL;
    if (r->nstms == MAX_OBJSTM_CACHE) {
        /* forget the oldest stream's index; it is decoded again when needed */
        memmove(&r->stms[0], &r->stms[1], sizeof(objstm) * (MAX_OBJSTM_CACHE - 1));
        r->nstms--;
    }
    objstm *s = &r->stms[r->nstms++];
    memset(s, 0, sizeof(*s));
    s->num = num;
    s->data = data;
    s->len = dlen;
    s->n = n;
    s->first = first;
    s->nums = (int *) arena_alloc(&r->ar, sizeof(int) * (size_t) (n ? n : 1));
    s->offs = (size_t *) arena_alloc(&r->ar, sizeof(size_t) * (size_t) (n ? n : 1));
    if (!s->nums || !s->offs) return NULL;
    size_t pos = 0;
    for (int i = 0; i < n; i++) {
        uint64_t on, oo;
        skip_ws(data, dlen, &pos);
        if (!read_uint(data, dlen, &pos, &on)) break;
        skip_ws(data, dlen, &pos);
        if (!read_uint(data, dlen, &pos, &oo)) break;
        s->nums[i] = on > (uint64_t) MAX_OBJECTS ? -1 : (int) on;
        s->offs[i] = (size_t) oo;
    }
    return s;
}


static indirect *object_from_stm(reader *r, int stmnum, int index, int num) {
    objstm *s = load_objstm(r, stmnum);
    if (!s) return NULL;
    int k = -1;
    if (index >= 0 && index < s->n && s->nums[index] == num) k = index;
    for (int i = 0; k < 0 && i < s->n; i++)
        if (s->nums[i] == num) k = i;
    if (k < 0) return NULL;
    size_t pos = (size_t) s->first + s->offs[k];
    if (pos >= s->len) return NULL;
    indirect *ind = (indirect *) arena_alloc(&r->ar, sizeof(indirect));
    if (!ind) return NULL;
    ind->value = parse_value(r, s->data, s->len, &pos, 0);
    return ind->value ? ind : NULL;
}

/* ---------------------------------------------------------------------------------------------- */
/* cross-reference                                                                                 */
/* ---------------------------------------------------------------------------------------------- */

static int xref_ensure(reader *r, int n) {
    if (n <= r->nxref) return 1;
    if (n > MAX_OBJECTS) return 0;
    int cap = r->nxref ? r->nxref : 64;
    while (cap < n) cap *= 2;
    if (cap > MAX_OBJECTS) cap = MAX_OBJECTS;
    xref_entry *nx = (xref_entry *) realloc(r->xref, sizeof(xref_entry) * (size_t) cap);
    indirect **nc = (indirect **) realloc(r->cache, sizeof(indirect *) * (size_t) cap);
    unsigned char *nr = (unsigned char *) realloc(r->resolving, (size_t) cap);
    if (nx) r->xref = nx;
    if (nc) r->cache = nc;
    if (nr) r->resolving = nr;
    if (!nx || !nc || !nr) return 0;
    memset(r->xref + r->nxref, 0, sizeof(xref_entry) * (size_t) (cap - r->nxref));
    memset(r->cache + r->nxref, 0, sizeof(indirect *) * (size_t) (cap - r->nxref));
    memset(r->resolving + r->nxref, 0, (size_t) (cap - r->nxref));
    r->nxref = cap;
    return 1;
}

/* sets an entry unless a newer section already did */
static void xref_set(reader *r, int num, int type, uint64_t a, uint32_t b, int override) {
    if (num < 0 || !xref_ensure(r, num + 1)) return;
    if (r->xref[num].type != 0 && !override) return;
    if (type == 0 && r->xref[num].type != 0) return;
    r->xref[num].type = (unsigned char) type;
    r->xref[num].a = a;
    r->xref[num].b = b;
}

static void take_trailer(reader *r, pobj *trailer) {
    if (!r->trailer_root) {
        pobj *root = dict_get(trailer, "Root");
        if (root) r->trailer_root = root;
    }
}

/* reads a cross-reference stream at pos; returns its dictionary or NULL */
static pobj *read_xref_stream(reader *r, size_t pos) {
    indirect *ind = parse_indirect_at(r, pos, -1);
    if (!ind || !ind->stream || !name_is(dict_get(ind->value, "Type"), "XRef")) return NULL;
    pobj *w = dict_get(ind->value, "W");
    if (!w || w->t != O_ARR || w->n < 3) return NULL;
    int ws[3];
    for (int i = 0; i < 3; i++) {
        ws[i] = as_int(w->items[i], -1);
        if (ws[i] < 0 || ws[i] > 8) return NULL;
    }
    int size = as_int(dict_get(ind->value, "Size"), 0);
    size_t dlen = 0;
    /* /Length of an xref stream is direct; indirect lengths fall back to "endstream" */
    unsigned char *data = decode_stream(r, ind, &dlen);
    if (!data) return NULL;
    pobj *index = dict_get(ind->value, "Index");
    int ranges[2 * 1024];
    int nranges = 0;
    if (index && index->t == O_ARR) {
        for (int i = 0; i + 1 < index->n && nranges < 1024; i += 2) {
            ranges[2 * nranges] = as_int(index->items[i], 0);
            ranges[2 * nranges + 1] = as_int(index->items[i + 1], 0);
            nranges++;
        }
    } else {
        ranges[0] = 0;
        ranges[1] = size;
        nranges = 1;
    }
    size_t entry = (size_t) (ws[0] + ws[1] + ws[2]);
    size_t pos2 = 0;
    for (int rg = 0; rg < nranges; rg++) {
        int start = ranges[2 * rg], count = ranges[2 * rg + 1];
        for (int i = 0; i < count && entry > 0 && pos2 + entry <= dlen; i++) {
            uint64_t f[3];
            for (int k = 0; k < 3; k++) {
                uint64_t v = 0;
                for (int b = 0; b < ws[k]; b++) v = (v << 8) | data[pos2++];
                f[k] = v;
            }
            int type = ws[0] == 0 ? 1 : (int) f[0];
            int num = start + i;
            if (type == 1) xref_set(r, num, 1, f[1], (uint32_t) f[2], 0);
            else if (type == 2) xref_set(r, num, 2, f[1], (uint32_t) f[2], 0);
            else if (type == 0) xref_set(r, num, 0, 0, 0, 0);
        }
    }
    free(data);
    return ind->value;
}

/* reads a classic table at pos ("xref ... trailer <<>>"); returns the trailer or NULL */
static pobj *read_xref_table(reader *r, size_t pos) {
    const unsigned char *p = r->buf;
    size_t len = r->len;
    skip_ws(p, len, &pos);
    if (!token_is(p, len, pos, "xref")) return NULL;
    pos += 4;
    for (;;) {
        skip_ws(p, len, &pos);
        if (pos >= len) return NULL;
        if (token_is(p, len, pos, "trailer")) {
            pos += 7;
            pobj *t = parse_value(r, p, len, &pos, 0);
            return t && t->t == O_DICT ? t : NULL;
        }
        uint64_t start, count;
        if (!read_uint(p, len, &pos, &start)) return NULL;
        skip_ws(p, len, &pos);
        if (!read_uint(p, len, &pos, &count)) return NULL;
        for (uint64_t i = 0; i < count; i++) {
            uint64_t off, gen;
            skip_ws(p, len, &pos);
            if (!read_uint(p, len, &pos, &off)) return NULL;
            skip_ws(p, len, &pos);
            if (!read_uint(p, len, &pos, &gen)) return NULL;
            skip_ws(p, len, &pos);
            if (pos >= len) return NULL;
            int kind = p[pos++];
            uint64_t num = start + i;
            if (num >= (uint64_t) MAX_OBJECTS) continue;
            if (kind == 'n') xref_set(r, (int) num, 1, off, (uint32_t) gen, 0);
            else xref_set(r, (int) num, 0, 0, 0, 0);
        }
    }
}

/* follows startxref and the /Prev chain; returns 1 when a Root was found */
static int read_xref_chain(reader *r) {
    const unsigned char *p = r->buf;
    size_t len = r->len;
    size_t from = len > 2048 ? len - 2048 : 0;
    const unsigned char *sx = NULL;
    for (size_t i = from; i + 9 <= len; i++) {
        if (p[i] == 's' && memcmp(p + i, "startxref", 9) == 0) sx = p + i; /* the last one */
    }
    if (!sx) return 0;
    size_t pos = (size_t) (sx - p) + 9;
    uint64_t off;
    skip_ws(p, len, &pos);
    if (!read_uint(p, len, &pos, &off)) return 0;

    uint64_t visited[MAX_XREF_SECTIONS];
    int nvisited = 0;
    while (off < len && nvisited < MAX_XREF_SECTIONS) {
        for (int i = 0; i < nvisited; i++)
            if (visited[i] == off) return r->trailer_root != NULL;
        visited[nvisited++] = off;
        size_t at = (size_t) off;
        skip_ws(p, len, &at);
        pobj *trailer;
        if (token_is(p, len, at, "xref")) {
            trailer = read_xref_table(r, at);
            if (trailer) {
                pobj *xs = dict_get(trailer, "XRefStm");
                if (xs && xs->t == O_NUM && xs->num >= 0 && xs->num < (double) len) read_xref_stream(r, (size_t) xs->num);
            }
        } else {
            trailer = read_xref_stream(r, at);
        }
        if (!trailer) break;
        take_trailer(r, trailer);
        pobj *prev = dict_get(trailer, "Prev");
        if (!prev || prev->t != O_NUM || prev->num < 0) break;
        off = (uint64_t) prev->num;
    }
    return r->trailer_root != NULL;
}

/*
 * Builds the table by scanning for "num gen obj" headers (later ones win, as with incremental
 * updates) and takes the Root from the last trailer or cross-reference stream found.
 */
static void scan_objects(reader *r) {
    const unsigned char *p = r->buf;
    size_t len = r->len;
    r->scanned = 1;
    for (size_t i = 0; i + 3 <= len; i++) {
        if (p[i] != 'o' || memcmp(p + i, "obj", 3) != 0) continue;
        if (i + 3 < len && is_regular(p[i + 3])) continue;
        /* walk back over "num ws gen ws" */
        size_t j = i;
        if (j == 0 || !is_ws(p[j - 1])) continue;
        while (j > 0 && is_ws(p[j - 1])) j--;
        size_t ge = j;
        while (j > 0 && isdigit(p[j - 1])) j--;
        if (j == ge || j == 0 || !is_ws(p[j - 1])) continue;
        while (j > 0 && is_ws(p[j - 1])) j--;
        size_t ne = j;
        while (j > 0 && isdigit(p[j - 1])) j--;
        if (j == ne || (j > 0 && is_regular(p[j - 1]))) continue;
        size_t q = j;
        uint64_t num;
        if (!read_uint(p, len, &q, &num) || num >= (uint64_t) MAX_OBJECTS) continue;
        xref_set(r, (int) num, 1, j, 0, 1);
        if (num < (uint64_t) r->nxref) r->cache[num] = NULL;
    }
    /* trailer dictionaries: the last one with a Root wins */
    const unsigned char *t = NULL;
    size_t from = 0;
    while ((t = find_bytes(p, len, from, "trailer")) != NULL) {
        size_t pos = (size_t) (t - p) + 7;
        pobj *d = parse_value(r, p, len, &pos, 0);
        if (d && d->t == O_DICT && dict_get(d, "Root")) r->trailer_root = dict_get(d, "Root");
        from = (size_t) (t - p) + 7;
    }
}

/* ---------------------------------------------------------------------------------------------- */
/* object lookup                                                                                   */
/* ---------------------------------------------------------------------------------------------- */

static indirect *get_indirect(reader *r, int num) {
    if (num < 0 || num >= r->nxref) return NULL;
    if (r->cache[num]) return r->cache[num];
    if ((r->resolving[num] & 1) || r->resolve_depth >= MAX_RESOLVE_DEPTH) return NULL; /* reference loop */
    r->resolving[num] |= 1;
    r->resolve_depth++;
    indirect *ind = NULL;
    xref_entry e = r->xref[num];
    if (e.type == 1 && e.a < r->len) {
        ind = parse_indirect_at(r, (size_t) e.a, num);
    } else if (e.type == 2 && e.a < (uint64_t) MAX_OBJECTS && (int) e.a != num) {
        ind = object_from_stm(r, (int) e.a, (int) e.b, num);
    }
    if (!ind && !r->scanned) {
        /* wrong or missing offset: index the whole file once and try again */
        scan_objects(r);
        if (num < r->nxref && r->xref[num].type == 1) {
            ind = parse_indirect_at(r, (size_t) r->xref[num].a, num);
        }
    }
    r->resolve_depth--;
    if (num < r->nxref) {
        r->resolving[num] &= (unsigned char) ~1;
        r->cache[num] = ind;
    }
    return ind;
}

static pobj *resolve(reader *r, pobj *o) {
    int guard = 0;
    while (o && o->t == O_REF && guard++ < MAX_RESOLVE_DEPTH) {
        indirect *ind = get_indirect(r, o->ref_num);
        o = ind ? ind->value : NULL;
    }
    if (o && o->t == O_REF) return NULL;
    return o;
}

/* ---------------------------------------------------------------------------------------------- */
/* page tree                                                                                       */
/* ---------------------------------------------------------------------------------------------- */

typedef struct {
    double box[4];
    int has_box;
    int rotate;
    double user_unit;
} inherited;

static int read_box(reader *r, pobj *o, double box[4]) {
    o = resolve(r, o);
    if (!o || o->t != O_ARR || o->n < 4) return 0;
    for (int i = 0; i < 4; i++) {
        pobj *v = resolve(r, o->items[i]);
        if (!v || v->t != O_NUM) return 0;
        box[i] = v->num;
    }
    return 1;
}

static void add_page(reader *r, const inherited *in) {
    if (r->npages >= MAX_PAGES) return;
    if (r->npages == r->capPages) {
        int cap = r->capPages ? r->capPages * 2 : 64;
        int *w = (int *) realloc(r->widths, sizeof(int) * (size_t) cap);
        if (w) r->widths = w;
        int *h = (int *) realloc(r->heights, sizeof(int) * (size_t) cap);
        if (h) r->heights = h;
        if (!w || !h) return;
        r->capPages = cap;
    }
    double w = 612, h = 792; /* US Letter when no MediaBox is given anywhere */
    if (in->has_box) {
        w = fabs(in->box[2] - in->box[0]);
        h = fabs(in->box[3] - in->box[1]);
    }
    double uu = in->user_unit > 0 ? in->user_unit : 1;
    w *= uu;
    h *= uu;
    int rot = ((in->rotate % 360) + 360) % 360;
    if (rot == 90 || rot == 270) {
        double t = w;
        w = h;
        h = t;
    }
    if (w > 2147483647.0) w = 2147483647.0;
    if (h > 2147483647.0) h = 2147483647.0;
    r->widths[r->npages] = (int) floor(w + 0.5);
    r->heights[r->npages] = (int) floor(h + 0.5);
    r->npages++;
}

static void walk_pages(reader *r, pobj *node_ref, inherited in, int depth) {
    if (depth > MAX_TREE_DEPTH || r->npages >= MAX_PAGES) return;
    int num = node_ref && node_ref->t == O_REF ? node_ref->ref_num : -1;
    if (num >= 0 && num < r->nxref) {
        if (r->resolving[num] & 2) return; /* node already on the path: a loop */
    }
    pobj *node = resolve(r, node_ref);
    if (!node || node->t != O_DICT) return;

    double box[4];
    if (read_box(r, dict_get(node, "MediaBox"), box)) {
        memcpy(in.box, box, sizeof(box));
        in.has_box = 1;
    }
    pobj *rot = dict_getr(r, node, "Rotate");
    if (rot && rot->t == O_NUM) in.rotate = (int) rot->num;
    pobj *uu = dict_getr(r, node, "UserUnit");
    if (uu && uu->t == O_NUM && uu->num > 0) in.user_unit = uu->num;

    pobj *type = dict_getr(r, node, "Type");
    pobj *kids = dict_getr(r, node, "Kids");
    int is_pages = name_is(type, "Pages") || (!name_is(type, "Page") && kids && kids->t == O_ARR);
    if (!is_pages) {
        add_page(r, &in);
        return;
    }
    if (!kids || kids->t != O_ARR) return;
    if (num >= 0 && num < r->nxref) r->resolving[num] |= 2;
    for (int i = 0; i < kids->n; i++) walk_pages(r, kids->items[i], in, depth + 1);
    if (num >= 0 && num < r->nxref) r->resolving[num] &= (unsigned char) ~2;
}

/* ---------------------------------------------------------------------------------------------- */
/* document                                                                                        */
/* ---------------------------------------------------------------------------------------------- */

typedef struct {
    int npages;
    int *widths;
    int *heights;
    int selected;
} pdf_doc;

static void reader_free(reader *r) {
    for (kept_data *k = r->kept; k;) {
        kept_data *n = k->next;
        free(k->data);
        free(k);
        k = n;
    }
    r->kept = NULL;
    arena_free(&r->ar);
    free(r->xref);
    free(r->cache);
    free(r->resolving);
}

/*
 * Reads the page sizes of the PDF in buf. Returns the page count (> 0) and fills the arrays, or
 * -1 when no page tree can be found.
 */
static int read_pdf(const unsigned char *buf, size_t len, int **widths, int **heights) {
    reader rd;
    memset(&rd, 0, sizeof(rd));
    reader *r = &rd;
    r->buf = buf;
    r->len = len;

    if (len < 8 || !find_bytes(buf, len < 1024 ? len : 1024, 0, "%PDF-")) return -1;

    if (!read_xref_chain(r)) {
        scan_objects(r);
    }
    pobj *root = resolve(r, r->trailer_root);
    if ((!root || root->t != O_DICT) && !r->scanned) {
        scan_objects(r);
        root = resolve(r, r->trailer_root);
    }
    if (!root || root->t != O_DICT) {
        /* no usable trailer: look for the catalog itself */
        root = NULL;
        for (int i = 0; i < r->nxref && !root; i++) {
            if (r->xref[i].type == 0) continue;
            indirect *ind = get_indirect(r, i);
            if (ind && ind->value && ind->value->t == O_DICT && name_is(dict_get(ind->value, "Type"), "Catalog"))
                root = ind->value;
        }
    }
    if (root) {
        inherited in;
        memset(&in, 0, sizeof(in));
        in.user_unit = 1;
        walk_pages(r, dict_get(root, "Pages"), in, 0);
    }

    int n = r->npages;
    if (n > 0) {
        *widths = r->widths;
        *heights = r->heights;
    } else {
        free(r->widths);
        free(r->heights);
    }
    reader_free(r);
    return n > 0 ? n : -1;
}

static int open_pdf_file(const char *path, pdf_doc *doc) {
    int fd = open(path, O_RDONLY);
    if (fd < 0) return -1;
    struct stat st;
    if (fstat(fd, &st) != 0 || !S_ISREG(st.st_mode) || st.st_size <= 0) {
        close(fd);
        return -1;
    }
    size_t len = (size_t) st.st_size;
    const unsigned char *buf = (const unsigned char *) mmap(NULL, len, PROT_READ, MAP_PRIVATE, fd, 0);
    unsigned char *copy = NULL;
    if (buf == MAP_FAILED) {
        copy = (unsigned char *) malloc(len);
        if (!copy) {
            close(fd);
            return -1;
        }
        size_t got = 0;
        while (got < len) {
            ssize_t k = read(fd, copy + got, len - got);
            if (k < 0 && errno == EINTR) continue;
            if (k <= 0) break;
            got += (size_t) k;
        }
        len = got;
        buf = copy;
    }
    close(fd);

    int *w = NULL, *h = NULL;
    int n = read_pdf(buf, len, &w, &h);

    if (copy) free(copy);
    else munmap((void *) buf, (size_t) st.st_size);

    if (n <= 0) return -1;
    doc->npages = n;
    doc->widths = w;
    doc->heights = h;
    doc->selected = -1;
    return n;
}

static void close_pdf(pdf_doc *doc) {
    if (!doc) return;
    free(doc->widths);
    free(doc->heights);
    free(doc);
}

/* ---------------------------------------------------------------------------------------------- */
/* JNI                                                                                             */
/* ---------------------------------------------------------------------------------------------- */

static jfieldID handle_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetFieldID(env, cls, "docHandle", "J");
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

static pdf_doc *get_doc(JNIEnv *env, jobject thiz) {
    jfieldID f = handle_field(env, thiz);
    if (!f) return NULL;
    return (pdf_doc *) (intptr_t) (*env)->GetLongField(env, thiz, f);
}

static void set_doc(JNIEnv *env, jobject thiz, pdf_doc *doc) {
    jfieldID f = handle_field(env, thiz);
    if (f) (*env)->SetLongField(env, thiz, f, (jlong) (intptr_t) doc);
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject thiz) {
    pdf_doc *doc = get_doc(env, thiz);
    if (doc) {
        close_pdf(doc);
        set_doc(env, thiz, NULL);
    }
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject thiz, jstring path,
                                                                     jint cacheSize) {
    (void) cacheSize; /* nothing is rendered, so nothing is cached */
    Java_com_obnomex_pdf_engine_PDFCore_releaseFile(env, thiz);
    if (!path) return -1;
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (!cpath) return -1;
    pdf_doc *doc = (pdf_doc *) calloc(1, sizeof(pdf_doc));
    int n = doc ? open_pdf_file(cpath, doc) : -1;
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (n <= 0) {
        free(doc);
        return -1;
    }
    set_doc(env, thiz, doc);
    return n;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject thiz, jint idx) {
    pdf_doc *doc = get_doc(env, thiz);
    if (!doc || idx < 0 || idx >= doc->npages) return 0;
    return doc->widths[idx];
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject thiz, jint idx) {
    pdf_doc *doc = get_doc(env, thiz);
    if (!doc || idx < 0 || idx >= doc->npages) return 0;
    return doc->heights[idx];
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject thiz, jint idx) {
    pdf_doc *doc = get_doc(env, thiz);
    if (doc) doc->selected = (idx >= 0 && idx < doc->npages) ? idx : -1;
}

static jboolean check_render(pdf_doc *doc, int idx, jobject bitmap, jint a, jint b, jint c, jint d, jint e, jint f) {
    if (!doc || !bitmap || idx < 0 || idx >= doc->npages) return JNI_FALSE;
    if (a <= 0 || b <= 0 || c < 0 || d < 0 || e <= 0 || f <= 0) return JNI_FALSE;
    /* a renderer would draw the page here; the stand-in leaves the bitmap as it is */
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(JNIEnv *env, jobject thiz, jint idx,
                                                                           jobject bitmap, jint a, jint b, jint c,
                                                                           jint d, jint e, jint f) {
    return check_render(get_doc(env, thiz), idx, bitmap, a, b, c, d, e, f);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(JNIEnv *env, jobject thiz,
                                                                                   jobject bitmap, jint a, jint b,
                                                                                   jint c, jint d, jint e, jint f) {
    pdf_doc *doc = get_doc(env, thiz);
    return check_render(doc, doc ? doc->selected : -1, bitmap, a, b, c, d, e, f);
}
