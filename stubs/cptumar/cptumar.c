/*
 * Stand-in for the native crypto provider library "cptumar", which cannot be had. It is loaded by
 * kz.prilano.tumarcsp.LibraryWrapper.initialize("cptumar") through java.library.path and exports
 * only the 64-bit natives that the library's own classes and the sample call
 * (cpGetTumarCspBit answers 64).
 *
 * Model
 * - Handles are small numbers into one table: provider contexts, keys and hashes.
 * - A key is a parameter table (tag -> bytes); what a caller sets it reads back.
 * - A key container is a PKCS#12 file opened with libcrypto and the password of its URL; each of
 *   this stand-in's keys sits in it as a secret bag holding the key's table (blob kind 5); key and
 *   certificate bags of PKCS#12 files made elsewhere (openssl) are read too. The empty profile ""
 *   is a container kept in memory for the life of the process.
 * - Profile URL: [file://PATH][;pass=PASSWORD][;sn=SERIAL-HEX]  (%XX escapes in values).
 * - Hash (any hash algorithm id) = SHA-256. Signature = HMAC-SHA256 keyed with the key's public
 *   value (so a certificate verifies it, another key fails); MAC = HMAC-SHA256 keyed with the
 *   shared secret. Session keys and the key deposit use AES-256-GCM.
 *
 * Blob format, the same as stubs/java/stubs/ca/Blob.java:
 *   blob  = "TSB1" field*
 *   field = tag (2 bytes, big-endian) | length (4 bytes, big-endian) | value
 *   Integers are 4 bytes big-endian, strings are bytes without a terminating zero.
 *   Tag 1 is the kind: 1 CMP message, 2 certificate, 3 OCSP request, 4 OCSP response, 5 key,
 *   6 signed data. Other tags carry the wrapper's KP_ numbers (80 type, 81 transaction id,
 *   77 status, 75 fail info, 78 time, 86 sender, 90/91 general OID/value, 95 reason,
 *   26 signer certificate, 150 issued certificate, 151 CA certificate, 52 serial, 104/105
 *   validity, 106/107 issuer/subject DN, 7 algorithm, 121-125 OCSP answer) and 200 a key to
 *   certify, 1001-1010 the stand-in's own (1001 MAC, 1002 signature: HMAC over all bytes before
 *   that last field; 1003 key OID, 1004 public value, 1005 private value, 1006 key state,
 *   1007 creation time, 1010 signature value).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <iconv.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/pkcs12.h>
#include <openssl/x509.h>

#define JF(name) JNICALL Java_kz_prilano_tumarcsp_LibraryWrapper_##name

enum { NTE_BAD_UID = 0x80090001, NTE_BAD_KEY = 0x80090003, NTE_BAD_DATA = 0x80090005,
       NTE_BAD_SIGNATURE = 0x80090006, NTE_BAD_ALGID = 0x80090008, NTE_BAD_TYPE = 0x8009000A,
       NTE_NO_KEY = 0x8009000D, NTE_NOT_FOUND = 0x80090011, NTE_BAD_KEYSET = 0x80090016,
       NTE_FAIL = 0x80090020, WRONG_PASSWORD = 0x8010006B, NO_MORE_ITEMS = 259 };
enum { T_KIND = 1, T_MAC = 1001, T_SIG = 1002, T_OID = 1003, T_PUB = 1004, T_PRIV = 1005,
       T_STATE = 1006, T_CTIME = 1007, T_SIGVAL = 1010, T_REQKEY = 200, T_CERTS = 150, T_CACERT = 151 };
enum { ALG_SIGN = 43578, ALG_EXCH = 41029, ALG_CMP = 41050 };

static __thread unsigned last_err;
static unsigned E(unsigned code) { last_err = code; return 0; }

/* ---- byte buffers and parameter tables ---- */
typedef struct { unsigned char *p; int n, cap; } buf;
static void bput(buf *b, const void *d, int n) {
    if (b->n + n > b->cap) { b->cap = (b->n + n) * 2 + 64; b->p = realloc(b->p, b->cap); }
    if (n) memcpy(b->p + b->n, d, n);
    b->n += n;
}
static void bput32(buf *b, unsigned v) { unsigned char x[4] = { v >> 24, v >> 16, v >> 8, v }; bput(b, x, 4); }
static unsigned rd32(const unsigned char *p) { return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

typedef struct { int tag, len; unsigned char *v; } fld;
typedef struct { int n; fld *f; } tbl;

static fld *tget(tbl *t, int tag) {
    for (int i = 0; t && i < t->n; i++) if (t->f[i].tag == tag) return &t->f[i];
    return NULL;
}
static void tadd(tbl *t, int tag, const void *v, int len) {
    t->f = realloc(t->f, (t->n + 1) * sizeof(fld));
    fld *f = &t->f[t->n++];
    f->tag = tag; f->len = len; f->v = malloc(len + 1);
    memcpy(f->v, v, len); f->v[len] = 0;
}
static void tset(tbl *t, int tag, const void *v, int len) {
    fld *f = tget(t, tag);
    if (!f) { tadd(t, tag, v, len); return; }
    unsigned char *nv = malloc(len + 1);
    memcpy(nv, v, len); nv[len] = 0;
    free(f->v); f->v = nv; f->len = len;
}
static void tsetint(tbl *t, int tag, unsigned v) { unsigned char x[4] = { v >> 24, v >> 16, v >> 8, v }; tset(t, tag, x, 4); }
static void taddint(tbl *t, int tag, unsigned v) { unsigned char x[4] = { v >> 24, v >> 16, v >> 8, v }; tadd(t, tag, x, 4); }
static void tsetstr(tbl *t, int tag, const char *s) { tset(t, tag, s, strlen(s)); }
static int tint(tbl *t, int tag, unsigned *v) {
    fld *f = tget(t, tag);
    if (!f || f->len != 4) return 0;
    *v = rd32(f->v);
    return 1;
}
static void tfree(tbl *t) {
    if (!t) return;
    for (int i = 0; i < t->n; i++) free(t->f[i].v);
    free(t->f); t->f = NULL; t->n = 0;
}
static void ser_fields(buf *b, tbl *t) {
    for (int i = 0; i < t->n; i++) {
        unsigned char h[2] = { t->f[i].tag >> 8, t->f[i].tag };
        bput(b, h, 2); bput32(b, t->f[i].len); bput(b, t->f[i].v, t->f[i].len);
    }
}
static buf ser(tbl *t) { buf b = { 0 }; bput(&b, "TSB1", 4); ser_fields(&b, t); return b; }
/* Parses a blob; on success *protEnd is the offset of its last field (what a MAC/signature covers). */
static int parse(const unsigned char *p, int n, tbl *t, int *protEnd) {
    memset(t, 0, sizeof(*t));
    if (n < 4 || memcmp(p, "TSB1", 4)) return 0;
    int off = 4, last = 4;
    while (off < n) {
        if (n - off < 6) { tfree(t); return 0; }
        int tag = p[off] << 8 | p[off + 1];
        unsigned len = rd32(p + off + 2);
        if (len > (unsigned)(n - off - 6)) { tfree(t); return 0; }
        tadd(t, tag, p + off + 6, len);
        last = off; off += 6 + len;
    }
    if (protEnd) *protEnd = last;
    return 1;
}
static int kind_of(tbl *t) { unsigned k = 0; tint(t, T_KIND, &k); return k; }

/* ---- small crypto helpers ---- */
static void hmac(const void *k, int kn, const void *d, int n, unsigned char out[32]) {
    unsigned int l = 32;
    HMAC(EVP_sha256(), k, kn, d, n, out, &l);
}
static int aes_gcm(int enc, const unsigned char key[32], const unsigned char *in, int n, buf *out) {
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    int l = 0, ok = 0;
    out->n = 0;
    if (enc) {
        unsigned char iv[12];
        RAND_bytes(iv, 12);
        bput(out, iv, 12); bput(out, NULL, 0);
        unsigned char *tmp = malloc(n + 32);
        if (EVP_EncryptInit_ex(x, EVP_aes_256_gcm(), NULL, key, iv) && EVP_EncryptUpdate(x, tmp, &l, in, n)) {
            int l2 = 0;
            EVP_EncryptFinal_ex(x, tmp + l, &l2);
            bput(out, tmp, l + l2);
            unsigned char tag[16];
            ok = EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_GCM_GET_TAG, 16, tag);
            bput(out, tag, 16);
        }
        free(tmp);
    } else if (n >= 28) {
        unsigned char *tmp = malloc(n);
        int l2 = 0;
        if (EVP_DecryptInit_ex(x, EVP_aes_256_gcm(), NULL, key, in)
            && EVP_DecryptUpdate(x, tmp, &l, in + 12, n - 28)
            && EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_GCM_SET_TAG, 16, (void *)(in + n - 16))
            && EVP_DecryptFinal_ex(x, tmp + l, &l2) > 0) { bput(out, tmp, l + l2); ok = 1; }
        free(tmp);
    }
    EVP_CIPHER_CTX_free(x);
    return ok;
}
static void now_str(char out[16], long shift) {
    time_t t = time(NULL) + shift; struct tm tm;
    gmtime_r(&t, &tm);
    strftime(out, 16, "%Y%m%d%H%M%SZ", &tm);
}
static void gen_code(char out[17]) { /* 16 characters, the alphabet of CSPUtil.genReference */
    static const char a[] = "0123456789ABCDEFGHJKMNPRSTUVWXYZ";
    unsigned char r[16];
    RAND_bytes(r, 16);
    for (int i = 0; i < 16; i++) out[i] = a[r[i] & 31];
    out[16] = 0;
}
static void hex(const unsigned char *p, int n, char *out) {
    for (int i = 0; i < n; i++) sprintf(out + 2 * i, "%02X", p[i]);
    out[2 * n] = 0;
}

/* ---- algorithm tables (PP_ENUMALGS_EX 22, PP_ENUM_SIGN_KEY_ALG 52, PP_ENUM_EXCH_KEY_ALG 51) ---- */
typedef struct { int id; const char *name, *oid; } alg;
static const alg ALGS[] = {
    { 32797, "SHA-256", "2.16.840.1.101.3.4.2.1" },
    { 26144, "AES-256-GCM", "2.16.840.1.101.3.4.1.46" },
    { ALG_CMP, "PasswordBasedMac", "1.2.840.113533.7.66.13" },
    { ALG_SIGN, "HMAC-SHA256 sign key", "1.2.840.113549.2.9" },
    { ALG_EXCH, "AES-256 wrap exch key", "2.16.840.1.101.3.4.1.45" } };
static const alg *alg_find(int id) {
    for (unsigned i = 0; i < sizeof ALGS / sizeof *ALGS; i++) if (ALGS[i].id == id) return &ALGS[i];
    return NULL;
}
/* The rule of CSPUtil.getTypeKey: 2 (AT_SIGNATURE) for the 0x0400/0x0A00 classes, else 1. */
static int spec_of(unsigned a) { a &= 0x1E00; return (a == 1024 || a == 2560) ? 2 : 1; }

/* ---- containers and handles ---- */
typedef struct { char *path, *pass; int n; tbl **k; } ctr;
static ctr defctr;                       /* the profile "" */
enum { H_FREE, H_PROV, H_KEY, H_HASH };
typedef struct {
    int kind; long prov;                 /* owning context for keys and hashes */
    ctr *c; int verify; char sn[130];    /* contexts */
    int cur[256];                        /* enumeration cursors by provider parameter */
    tbl *t; int owned;                   /* keys and hashes */
} hnd;
#define NH 4096
static hnd H[NH];
static long h_new(int kind, long prov) {
    for (int i = 1; i < NH; i++)
        if (H[i].kind == H_FREE) { memset(&H[i], 0, sizeof(hnd)); H[i].kind = kind; H[i].prov = prov; return i; }
    return E(NTE_FAIL);
}
static hnd *h_get(long h, int kind) {
    if (h <= 0 || h >= NH || H[h].kind != kind) { E(NTE_BAD_UID); return NULL; }
    return &H[h];
}
static void h_free(long h) {
    if (H[h].owned) { tfree(H[h].t); free(H[h].t); }
    H[h].kind = H_FREE;
}
static long key_handle(long prov, tbl *t, int owned) {
    long h = h_new(H_KEY, prov);
    if (h) { H[h].t = t; H[h].owned = owned; }
    return h;
}

/* profiles seen in this process, listed by PP_ENUMPROFILES */
static char *profiles[64]; static int nprofiles;

typedef struct { char path[1024], pass[512], sn[130]; } url;
static void unesc(const char *s, int n, char *out, int cap) {
    int j = 0;
    for (int i = 0; i < n && j < cap - 1; i++) {
        if (s[i] == '%' && i + 2 < n) {
            char h[3] = { s[i + 1], s[i + 2], 0 };
            out[j++] = (char)strtol(h, NULL, 16); i += 2;
        } else out[j++] = s[i];
    }
    out[j] = 0;
}
static void esc(const char *s, buf *b) {
    for (; *s; s++) {
        if (*s == '%' || *s == ';' || *s == '=') { char x[4]; sprintf(x, "%%%02X", (unsigned char)*s); bput(b, x, 3); }
        else bput(b, s, 1);
    }
}
static int url_parse(const char *s, url *u) {
    memset(u, 0, sizeof(*u));
    const char *p = s;
    if (!strncmp(s, "file://", 7)) {
        const char *e = strchr(s + 7, ';');
        int n = e ? (int)(e - s - 7) : (int)strlen(s + 7);
        if (n <= 0 || n >= (int)sizeof u->path) return 0;
        memcpy(u->path, s + 7, n); p = s + 7 + n;
    } else if (*s && *s != ';') return 0;
    while (*p == ';') {
        const char *e = strchr(p + 1, ';');
        int n = e ? (int)(e - p - 1) : (int)strlen(p + 1);
        if (!strncmp(p + 1, "pass=", 5)) unesc(p + 6, n - 5, u->pass, sizeof u->pass);
        else if (!strncmp(p + 1, "sn=", 3)) unesc(p + 4, n - 3, u->sn, sizeof u->sn);
        p += 1 + n;
    }
    return 1;
}
static char *url_str(url *u) {
    buf b = { 0 };
    if (u->path[0]) { bput(&b, "file://", 7); bput(&b, u->path, strlen(u->path)); }
    if (u->pass[0]) { bput(&b, ";pass=", 6); esc(u->pass, &b); }
    if (u->sn[0]) { bput(&b, ";sn=", 4); esc(u->sn, &b); }
    bput(&b, "", 1);
    return (char *)b.p;
}
static void remember_profile(const char *path, const char *pass) {
    url u; memset(&u, 0, sizeof u);
    snprintf(u.path, sizeof u.path, "%s", path); snprintf(u.pass, sizeof u.pass, "%s", pass);
    char *s = url_str(&u);
    for (int i = 0; i < nprofiles; i++) {
        url o;
        if (url_parse(profiles[i], &o) && !strcmp(o.path, path)) { free(profiles[i]); profiles[i] = s; return; }
    }
    if (nprofiles < 64) profiles[nprofiles++] = s; else free(s);
}

/* ---- PKCS#12 containers ---- */
static void asn1_time_str(const ASN1_TIME *t, char out[16]) {
    struct tm tm;
    ASN1_TIME_to_tm(t, &tm);
    strftime(out, 16, "%Y%m%d%H%M%SZ", &tm);
}
static void name_str(const X509_NAME *n, tbl *t, int tag) {  /* DN as text in CP1251, as the callers read it */
    BIO *b = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(b, n, 0, XN_FLAG_SEP_COMMA_PLUS | XN_FLAG_FN_SN | ASN1_STRFLGS_UTF8_CONVERT);
    char *d; long n8 = BIO_get_mem_data(b, &d);
    char out[2048]; char *in = d, *op = out; size_t il = n8, ol = sizeof out;
    iconv_t cv = iconv_open("CP1251//TRANSLIT", "UTF-8");
    if (cv == (iconv_t)-1 || iconv(cv, &in, &il, &op, &ol) == (size_t)-1) { tset(t, tag, d, n8); }
    else tset(t, tag, out, op - out);
    if (cv != (iconv_t)-1) iconv_close(cv);
    BIO_free(b);
}
static void x509_fields(X509 *x, tbl *t) {  /* the parameters of an X.509 certificate */
    unsigned char *der = NULL, *pk = NULL;
    int dn = i2d_X509(x, &der), pn = i2d_PUBKEY(X509_get0_pubkey(x), &pk);
    char s[16];
    tset(t, 26, der, dn);
    tset(t, T_PUB, pk, pn);
    BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
    unsigned char sn[64]; int sl = BN_bn2bin(bn, sn);
    tset(t, 52, sn, sl);
    BN_free(bn);
    asn1_time_str(X509_get0_notBefore(x), s); tsetstr(t, 104, s);
    asn1_time_str(X509_get0_notAfter(x), s); tsetstr(t, 105, s);
    name_str(X509_get_issuer_name(x), t, 106);
    name_str(X509_get_subject_name(x), t, 107);
    tsetint(t, 7, ALG_SIGN);
    OPENSSL_free(der); OPENSSL_free(pk);
}
static int p12_write(ctr *c) {
    STACK_OF(PKCS12_SAFEBAG) *bags = sk_PKCS12_SAFEBAG_new_null();
    STACK_OF(PKCS7) *safes = NULL;
    for (int i = 0; i < c->n; i++) {
        buf b = ser(c->k[i]);
        PKCS12_add_secret(&bags, NID_pkcs7_data, b.p, b.n);
        free(b.p);
    }
    int ok = 0;
    if (PKCS12_add_safe(&safes, bags, NID_aes_256_cbc, 0, c->pass)) {
        PKCS12 *p = PKCS12_add_safes(safes, 0);
        FILE *f = p ? fopen(c->path, "wb") : NULL;
        if (f && PKCS12_set_mac(p, c->pass, -1, NULL, 0, PKCS12_DEFAULT_ITER, EVP_sha256()) && i2d_PKCS12_fp(f, p)) ok = 1;
        if (f) fclose(f);
        PKCS12_free(p);
    }
    sk_PKCS12_SAFEBAG_pop_free(bags, PKCS12_SAFEBAG_free);
    sk_PKCS7_pop_free(safes, PKCS7_free);
    return ok ? 1 : E(NTE_FAIL);
}
static void ctr_add(ctr *c, tbl *t) { c->k = realloc(c->k, (c->n + 1) * sizeof(tbl *)); c->k[c->n++] = t; }
static int ctr_save(ctr *c) { return c->path ? p12_write(c) : 1; }
static void ctr_free(ctr *c) {
    for (int i = 0; i < c->n; i++) { tfree(c->k[i]); free(c->k[i]); }
    free(c->k); free(c->path); free(c->pass); free(c);
}
static ctr *p12_read(const char *path, const char *pass) {
    FILE *f = fopen(path, "rb");
    PKCS12 *p = f ? d2i_PKCS12_fp(f, NULL) : NULL;
    if (f) fclose(f);
    if (!p) { E(NTE_BAD_KEYSET); return NULL; }
    if (!PKCS12_verify_mac(p, pass, -1) && !(!*pass && PKCS12_verify_mac(p, NULL, 0))) {
        PKCS12_free(p); E(WRONG_PASSWORD); return NULL;
    }
    ctr *c = calloc(1, sizeof(ctr));
    c->path = strdup(path); c->pass = strdup(pass);
    EVP_PKEY *keys[32];
    int nkeys = 0;
    STACK_OF(X509) *certs = sk_X509_new_null();
    STACK_OF(PKCS7) *safes = PKCS12_unpack_authsafes(p);
    for (int i = 0; i < sk_PKCS7_num(safes); i++) {
        PKCS7 *p7 = sk_PKCS7_value(safes, i);
        int nid = OBJ_obj2nid(p7->type);
        STACK_OF(PKCS12_SAFEBAG) *bags = nid == NID_pkcs7_data ? PKCS12_unpack_p7data(p7)
            : nid == NID_pkcs7_encrypted ? PKCS12_unpack_p7encdata(p7, pass, -1) : NULL;
        for (int j = 0; j < sk_PKCS12_SAFEBAG_num(bags); j++) {
            PKCS12_SAFEBAG *bag = sk_PKCS12_SAFEBAG_value(bags, j);
            PKCS8_PRIV_KEY_INFO *p8 = NULL;
            switch (PKCS12_SAFEBAG_get_nid(bag)) {
            case NID_secretBag: {
                const ASN1_TYPE *o = PKCS12_SAFEBAG_get0_bag_obj(bag);
                tbl t;
                if (o && o->type == V_ASN1_OCTET_STRING
                    && parse(o->value.octet_string->data, o->value.octet_string->length, &t, NULL)) {
                    tbl *k = malloc(sizeof(tbl)); *k = t; ctr_add(c, k);
                }
                break; }
            case NID_keyBag:
                if (nkeys < 32) keys[nkeys++] = EVP_PKCS82PKEY(PKCS12_SAFEBAG_get0_p8inf(bag));
                break;
            case NID_pkcs8ShroudedKeyBag:
                p8 = PKCS12_decrypt_skey(bag, pass, -1);
                if (p8 && nkeys < 32) keys[nkeys++] = EVP_PKCS82PKEY(p8);
                PKCS8_PRIV_KEY_INFO_free(p8);
                break;
            case NID_certBag:
                sk_X509_push(certs, PKCS12_SAFEBAG_get1_cert(bag));
                break;
            }
        }
        sk_PKCS12_SAFEBAG_pop_free(bags, PKCS12_SAFEBAG_free);
    }
    sk_PKCS7_pop_free(safes, PKCS7_free);
    PKCS12_free(p);
    for (int i = 0; i < nkeys; i++) {  /* keys of a file made elsewhere */
        EVP_PKEY *pk = keys[i];
        if (!pk) continue;
        tbl *k = calloc(1, sizeof(tbl));
        X509 *own = NULL, *ca = NULL;
        for (int j = 0; j < sk_X509_num(certs); j++) {
            X509 *x = sk_X509_value(certs, j);
            if (!own && X509_check_private_key(x, pk)) own = x; else if (!ca) ca = x;
        }
        unsigned char *d = NULL; int n = i2d_PrivateKey(pk, &d);
        tset(k, T_PRIV, d, n); OPENSSL_free(d);
        d = NULL; n = i2d_PUBKEY(pk, &d); tset(k, T_PUB, d, n); OPENSSL_free(d);
        char s[16], oid[128];
        X509_PUBKEY *xp = X509_PUBKEY_new();
        ASN1_OBJECT *ao = NULL;
        X509_PUBKEY_set(&xp, pk);
        X509_PUBKEY_get0_param(&ao, NULL, NULL, NULL, xp);
        OBJ_obj2txt(oid, sizeof oid, ao, 1);
        X509_PUBKEY_free(xp);
        tsetstr(k, T_OID, oid);
        if (own) {
            tbl x = { 0 };
            x509_fields(own, &x);
            tset(k, 26, tget(&x, 26)->v, tget(&x, 26)->len);
            tset(k, 52, tget(&x, 52)->v, tget(&x, 52)->len);
            tsetstr(k, T_CTIME, (char *)tget(&x, 104)->v);
            tfree(&x);
        } else {
            unsigned char sn[8]; RAND_bytes(sn, 8); tset(k, 52, sn, 8);
            now_str(s, 0); tsetstr(k, T_CTIME, s);
        }
        if (ca) { unsigned char *cd = NULL; int cn = i2d_X509(ca, &cd); tset(k, 68, cd, cn); OPENSSL_free(cd); }
        tsetint(k, 7, ALG_SIGN);
        tsetint(k, T_STATE, 0);
        ctr_add(c, k);
    }
    for (int i = 0; i < nkeys; i++) EVP_PKEY_free(keys[i]);
    sk_X509_pop_free(certs, X509_free);
    return c;
}

/* ---- keys in a context ---- */
static int key_matches_sn(tbl *k, const char *sn) {
    if (!*sn) return 1;
    fld *f = tget(k, 52);
    char h[130];
    if (!f || f->len > 64) return 0;
    hex(f->v, f->len, h);
    return !strcasecmp(h, sn);
}
static int ctx_keys(hnd *p, tbl **out) {  /* the container's keys this context sees */
    int n = 0;
    for (int i = 0; p->c && i < p->c->n; i++) if (key_matches_sn(p->c->k[i], p->sn)) out[n++] = p->c->k[i];
    return n;
}
static tbl *user_key(hnd *p, int spec) {  /* the newest certified key of the type, else the newest */
    tbl *ks[512], *best = NULL;
    int n = ctx_keys(p, ks);
    for (int i = 0; i < n; i++) {
        unsigned a = 0;
        tint(ks[i], 7, &a);
        if (spec && spec_of(a) != spec) continue;
        if (!best || tget(ks[i], 26) || !tget(best, 26)) best = ks[i];
    }
    if (!best) E(NTE_NO_KEY);
    return best;
}
/* A certificate (this stand-in's blob or X.509 DER) as a parameter table. */
static int cert_table(const unsigned char *p, int n, tbl *t) {
    if (parse(p, n, t, NULL)) {
        if (kind_of(t) == 2) { tset(t, 26, p, n); return 1; }
        tfree(t); return 0;
    }
    const unsigned char *q = p;
    X509 *x = d2i_X509(NULL, &q, n);
    if (!x) return 0;
    memset(t, 0, sizeof(*t));
    x509_fields(x, t);
    X509_free(x);
    return 1;
}
static int same_pub(tbl *a, tbl *b) {
    fld *x = tget(a, T_PUB), *y = tget(b, T_PUB);
    return x && y && x->len == y->len && !memcmp(x->v, y->v, x->len);
}
/* Sets KP_CERTIFICATE (26) or KP_CERTIFICATE_CA (68) on a container key from a certificate or
   from a CMP response, whose issued certificates go to the container keys they were made for. */
static int install_cert(hnd *p, tbl *key, int param, const unsigned char *v, int n) {
    tbl m, c;
    if (parse(v, n, &m, NULL) && kind_of(&m) == 1) {
        int done = 0;
        fld *ca = tget(&m, T_CACERT);
        for (int i = 0; i < m.n; i++) {
            if (m.f[i].tag != T_CERTS || !cert_table(m.f[i].v, m.f[i].len, &c)) continue;
            for (int j = 0; p->c && j < p->c->n; j++) {
                tbl *k = p->c->k[j];
                if (!same_pub(k, &c)) continue;
                if (param == 26) {
                    tset(k, 26, m.f[i].v, m.f[i].len);
                    tset(k, 52, tget(&c, 52)->v, tget(&c, 52)->len);
                    tsetint(k, T_STATE, 0);
                    done++;
                } else if (ca) { tset(k, 68, ca->v, ca->len); done++; }
            }
            tfree(&c);
        }
        tfree(&m);
        if (!done) return E(NTE_NOT_FOUND);
    } else {
        if (m.n) tfree(&m);
        if (!cert_table(v, n, &c)) return E(NTE_BAD_DATA);
        if (param == 26) {
            if (!same_pub(key, &c)) { tfree(&c); return E(NTE_BAD_KEY); }
            tset(key, 52, tget(&c, 52)->v, tget(&c, 52)->len);
            tsetint(key, T_STATE, 0);
        }
        tset(key, param, v, n);
        tfree(&c);
    }
    return p->c ? ctr_save(p->c) : 1;
}

/* ---- JNI helpers ---- */
static jbyteArray jbytes(JNIEnv *env, const void *p, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (n) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
    return a;
}
static unsigned char *jget(JNIEnv *env, jbyteArray a, int *n, int want) {
    if (!a) { *n = 0; return calloc(1, 1); }
    int len = (*env)->GetArrayLength(env, a);
    if (want >= 0 && want < len) len = want;
    unsigned char *p = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)p);
    p[len] = 0; *n = len;
    return p;
}
static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}
static int host_int(const unsigned char *p, int n) { int v = 0; memcpy(&v, p, n < 4 ? n : 4); return v; }

/* ---- natives ---- */
JNIEXPORT jint JF(cpGetTumarCspBit)(JNIEnv *env, jclass c) { return 64; }

JNIEXPORT jlong JF(cpAcquireContext__Ljava_lang_String_2IJ)(JNIEnv *env, jclass cl, jstring jc, jint flags, jlong pv) {
    last_err = 0;
    char *s = jstr(env, jc);
    url u;
    long h = 0;
    ctr *c = NULL;
    if ((flags & 0xF0000000) == 0xF0000000) {
        h = h_new(H_PROV, 0);
        if (h) H[h].verify = 1;
        free(s);
        return h;
    }
    if (!url_parse(s, &u)) { free(s); return E(NTE_BAD_KEYSET); }
    free(s);
    if (!u.path[0]) c = &defctr;
    else if (access(u.path, F_OK) && (flags & 8)) {
        c = calloc(1, sizeof(ctr));
        c->path = strdup(u.path); c->pass = strdup(u.pass);
        if (!ctr_save(c)) { ctr_free(c); return 0; }
    } else if (!(c = p12_read(u.path, u.pass))) return 0;
    if (c->path) remember_profile(c->path, c->pass);
    h = h_new(H_PROV, 0);
    if (!h) return 0;
    H[h].c = c;
    snprintf(H[h].sn, sizeof H[h].sn, "%s", u.sn);
    return h;
}

/* CSPUtil.genReference passes an int literal and so reaches the int variant directly. */
JNIEXPORT jint JF(cpAcquireContext__Ljava_lang_String_2II)(JNIEnv *env, jclass cl, jstring jc, jint flags, jint pv) {
    return (jint)Java_kz_prilano_tumarcsp_LibraryWrapper_cpAcquireContext__Ljava_lang_String_2IJ(env, cl, jc, flags, pv);
}

JNIEXPORT jint JF(cpReleaseContext__JI)(JNIEnv *env, jclass cl, jlong hp, jint flags) {
    last_err = 0;
    hnd *p = h_get(hp, H_PROV);
    if (!p) return 0;
    for (int i = 1; i < NH; i++) if (H[i].kind != H_FREE && H[i].kind != H_PROV && H[i].prov == hp) h_free(i);
    if (p->c && p->c != &defctr) ctr_free(p->c);
    h_free(hp);
    return 1;
}

JNIEXPORT jstring JF(cpCreateUrl__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2IIJ)(
        JNIEnv *env, jclass cl, jstring jname, jstring jdev, jstring jname2, jstring jpass, jstring jpath, jstring jfmt,
        jint algEx, jint algSign, jlong hp) {
    /* Called as (name, "file", name, password, folder, "p12", 41029, 43578, hProv): makes the
       empty container folder/name.p12 when it is not there and answers its URL. */
    last_err = 0;
    if (!h_get(hp, H_PROV)) return NULL;
    char *name = jstr(env, jname), *pass = jstr(env, jpass), *dir = jstr(env, jpath);
    url u; memset(&u, 0, sizeof u);
    snprintf(u.path, sizeof u.path, "%s/%s.p12", dir, name);
    snprintf(u.pass, sizeof u.pass, "%s", pass);
    free(name); free(pass); free(dir);
    if (access(u.path, F_OK)) {
        ctr c = { u.path, u.pass, 0, NULL };
        if (!p12_write(&c)) return NULL;
    }
    remember_profile(u.path, u.pass);
    char *s = url_str(&u);
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

JNIEXPORT jstring JF(cpUrlToNewUrl__Ljava_lang_String_2Ljava_lang_String_2IJ)(JNIEnv *env, jclass cl, jstring jurl, jstring jval, jint field, jlong hp) {
    /* field 0 (URL_PASS) sets the password, 1 (URL_SN) picks one key by serial number. */
    last_err = 0;
    if (!h_get(hp, H_PROV)) return NULL;
    char *s = jstr(env, jurl), *v = jstr(env, jval);
    url u;
    int ok = url_parse(s, &u);
    if (ok && field == 0) snprintf(u.pass, sizeof u.pass, "%s", v);
    else if (ok && field == 1) snprintf(u.sn, sizeof u.sn, "%s", v);
    else ok = 0;
    free(s); free(v);
    if (!ok) { E(NTE_BAD_TYPE); return NULL; }
    char *r = url_str(&u);
    jstring js = (*env)->NewStringUTF(env, r);
    free(r);
    return js;
}

JNIEXPORT jint JF(cpSetProvParam__JI_3BI)(JNIEnv *env, jclass cl, jlong hp, jint param, jbyteArray data, jint flags) {
    /* PP_CHANGE_PASSWORD (7): the container is written again under the new password. */
    last_err = 0;
    hnd *p = h_get(hp, H_PROV);
    if (!p) return 0;
    if (param != 7) return E(NTE_BAD_TYPE);
    if (!p->c || !p->c->path) return E(NTE_BAD_KEYSET);
    int n;
    unsigned char *v = jget(env, data, &n, -1);
    free(p->c->pass);
    p->c->pass = strdup((char *)v);
    free(v);
    if (!ctr_save(p->c)) return 0;
    remember_profile(p->c->path, p->c->pass);
    return 1;
}

JNIEXPORT jbyteArray JF(cpGetProvParamByte__JIII)(JNIEnv *env, jclass cl, jlong hp, jint param, jint flags, jint field) {
    if (param == 55) { unsigned e = last_err; return jbytes(env, &e, 4); }  /* PP_LAST_ERROR, host order */
    last_err = 0;
    hnd *p = h_get(hp, H_PROV);
    if (!p) return NULL;
    int *cur = &p->cur[param & 255];
    if (flags & 1) *cur = 0;
    if (param == 57) {  /* PP_ENUMPROFILES: "" and every PKCS#12 profile seen */
        int i = (*cur)++;
        if (i == 0) return jbytes(env, "", 0);
        if (i - 1 < nprofiles) return jbytes(env, profiles[i - 1], strlen(profiles[i - 1]));
        E(NO_MORE_ITEMS); return NULL;
    }
    if (param == 22) {  /* PP_ENUMALGS_EX: id at 0 (big-endian), name at 24, OID at 48, whole record reversed */
        int i = (*cur)++;
        if (i >= (int)(sizeof ALGS / sizeof *ALGS)) { E(NO_MORE_ITEMS); return NULL; }
        unsigned char r[112] = { 0 }, o[112];
        r[0] = ALGS[i].id >> 24; r[1] = ALGS[i].id >> 16; r[2] = ALGS[i].id >> 8; r[3] = ALGS[i].id;
        memcpy(r + 24, ALGS[i].name, strlen(ALGS[i].name) > 23 ? 23 : strlen(ALGS[i].name));
        memcpy(r + 48, ALGS[i].oid, strlen(ALGS[i].oid));
        for (int j = 0; j < 112; j++) o[j] = r[111 - j];
        return jbytes(env, o, 112);
    }
    if (param == 51 || param == 52) {  /* exchange / signature key algorithms */
        if (*cur) { E(NO_MORE_ITEMS); return NULL; }
        (*cur)++;
        const alg *a = alg_find(param == 52 ? ALG_SIGN : ALG_EXCH);
        if (field == 4) return jbytes(env, a->oid, strlen(a->oid));
        if (field == 5) return jbytes(env, a->name, strlen(a->name));
        if (field == 1) return jbytes(env, &a->id, 4);
        E(NTE_BAD_TYPE); return NULL;
    }
    if (param == 6) {  /* PP_CONTAINER: the URL the context was opened on, without a serial */
        url u; memset(&u, 0, sizeof u);
        if (p->c && p->c->path) { snprintf(u.path, sizeof u.path, "%s", p->c->path); snprintf(u.pass, sizeof u.pass, "%s", p->c->pass); }
        char *s = url_str(&u);
        jbyteArray r = jbytes(env, s, strlen(s));
        free(s);
        return r;
    }
    tbl *ks[512];
    int n = ctx_keys(p, ks);
    if (param == 47) return jbytes(env, &n, 4);  /* PP_CNT_KEYS_COUNT, host order */
    if (param == 45) {  /* PP_ENUM_CNT_PRIV_KEYS, one field of the next key */
        int i = (*cur)++;
        if (i >= n) { E(NO_MORE_ITEMS); return NULL; }
        tbl *k = ks[i];
        fld *f;
        unsigned v = 0;
        switch (field) {
        case 1: f = tget(k, T_CTIME); return jbytes(env, f->v, f->len);
        case 2: f = tget(k, T_OID); return f ? jbytes(env, f->v, f->len) : jbytes(env, "", 0);
        case 3: f = tget(k, 52); return jbytes(env, f->v, f->len);
        case 4: f = tget(k, T_PUB); return jbytes(env, f->v, f->len);
        case 5: f = tget(k, 26); return f ? jbytes(env, f->v, f->len) : jbytes(env, "", 0);
        case 6: tint(k, T_STATE, &v); return jbytes(env, &v, 4);
        case 7: {
            tbl c; char s[16];
            f = tget(k, 26);
            now_str(s, 0);
            if (f && cert_table(f->v, f->len, &c)) { fld *to = tget(&c, 105); v = to && strcmp((char *)to->v, s) < 0; tfree(&c); }
            return jbytes(env, &v, 4); }
        case 8: tint(k, 7, &v); return jbytes(env, &v, 4);
        }
        E(NTE_BAD_TYPE); return NULL;
    }
    E(NTE_BAD_TYPE); return NULL;
}

JNIEXPORT jbyteArray JF(cpGenRandom__JI)(JNIEnv *env, jclass cl, jlong hp, jint n) {
    last_err = 0;
    if (!h_get(hp, H_PROV) || n < 0) return NULL;
    unsigned char *r = malloc(n + 1);
    RAND_bytes(r, n);
    jbyteArray a = jbytes(env, r, n);
    free(r);
    return a;
}

JNIEXPORT jlong JF(cpGenKey__JII)(JNIEnv *env, jclass cl, jlong hp, jint algId, jint flags) {
    last_err = 0;
    hnd *p = h_get(hp, H_PROV);
    if (!p) return 0;
    tbl *t = calloc(1, sizeof(tbl));
    tsetint(t, 7, algId);
    if (algId == ALG_CMP) return key_handle(hp, t, 1);  /* a table of CMP message parameters */
    unsigned char priv[32], pub[32];
    RAND_bytes(priv, 32);
    tset(t, T_PRIV, priv, 32);
    if ((algId & 0xE000) == 0x6000) return key_handle(hp, t, 1);  /* a session (cipher) key */
    const alg *a = alg_find(algId);
    if (!a || (algId != ALG_SIGN && algId != ALG_EXCH)) { tfree(t); free(t); return E(NTE_BAD_ALGID); }
    if (!p->c) { tfree(t); free(t); return E(NTE_BAD_KEYSET); }
    char s[16];
    unsigned char sn[8];
    SHA256(priv, 32, pub);
    RAND_bytes(sn, 8);
    now_str(s, 0);
    tset(t, T_PUB, pub, 32);
    tset(t, 52, sn, 8);
    tsetstr(t, T_OID, a->oid);
    tsetstr(t, T_CTIME, s);
    tsetint(t, T_STATE, 1);  /* KEY_STATE_NEW until a certificate is set */
    ctr_add(p->c, t);
    if (!ctr_save(p->c)) return 0;
    return key_handle(hp, t, 0);
}

JNIEXPORT jlong JF(cpGetUserKey__JI)(JNIEnv *env, jclass cl, jlong hp, jint spec) {
    last_err = 0;
    hnd *p = h_get(hp, H_PROV);
    if (!p) return 0;
    if (!p->c) return E(NTE_NO_KEY);
    tbl *k = user_key(p, spec);
    return k ? key_handle(hp, k, 0) : 0;
}

JNIEXPORT jint JF(cpDestroyKey__JJ)(JNIEnv *env, jclass cl, jlong hp, jlong hk) {
    last_err = 0;
    if (!h_get(hp, H_PROV) || !h_get(hk, H_KEY)) return 0;
    h_free(hk);
    return 1;
}

static const int INT_TAGS[] = { 7, 75, 76, 77, 79, 80, 84, 85, 88, 95, 123, 125 };
static int is_int(int tag) { for (unsigned i = 0; i < sizeof INT_TAGS / sizeof *INT_TAGS; i++) if (INT_TAGS[i] == tag) return 1; return 0; }
static int is_str(int tag) { return tag == 78 || tag == 81 || tag == 86 || tag == 87 || tag == 90 || tag == 99; }

JNIEXPORT jint JF(cpSetKeyParam__JJI_3BI)(JNIEnv *env, jclass cl, jlong hp, jlong hk, jint param, jbyteArray data, jint flags) {
    /* The wrapper adds one zero byte to every value: strings are read up to their first zero,
       integers from their first 4 bytes (host order), other values without that last byte. */
    last_err = 0;
    hnd *p = h_get(hp, H_PROV), *k = h_get(hk, H_KEY);
    if (!p || !k) return 0;
    int n, r = 1;
    unsigned char *v = jget(env, data, &n, -1);
    if (is_str(param)) tsetstr(k->t, param, (char *)v);
    else if (is_int(param)) { if (n < 4) r = E(NTE_BAD_DATA); else tsetint(k->t, param, host_int(v, 4)); }
    else if ((param == 26 || param == 68) && !k->owned) r = install_cert(p, k->t, param, v, n > 0 ? n - 1 : 0);
    else tset(k->t, param, v, n > 0 ? n - 1 : 0);
    free(v);
    return r;
}

static void kdf(tbl *k, unsigned char out[32]) {  /* deposit wrapping key from secret (87) and OTP (99) */
    fld *s = tget(k, 87), *o = tget(k, 99);
    hmac(s->v, s->len, o->v, o->len, out);
}

JNIEXPORT jbyteArray JF(cpGetKeyParamData__JJII)(JNIEnv *env, jclass cl, jlong hp, jlong hk, jint param, jint flags) {
    last_err = 0;
    hnd *p = h_get(hp, H_PROV), *k = h_get(hk, H_KEY);
    if (!p || !k) return NULL;
    if (param == 92) {  /* KP_CMP_GEN_CNT: the deposited key, opened with secret and OTP */
        fld *w = tget(k->t, 91);
        unsigned char key[32];
        buf out = { 0 };
        if (!w || !tget(k->t, 87) || !tget(k->t, 99)) { E(NTE_NOT_FOUND); return NULL; }
        kdf(k->t, key);
        if (!aes_gcm(0, key, w->v, w->len, &out)) { free(out.p); E(NTE_BAD_DATA); return NULL; }
        jbyteArray r = jbytes(env, out.p, out.n);
        free(out.p);
        return r;
    }
    fld *f = tget(k->t, param);
    if (!f) { E(NTE_NOT_FOUND); return NULL; }
    if (is_int(param) && f->len == 4 && param != 77 && param != 75 && param != 76) {
        int v = rd32(f->v);   /* host order; CMP status, fail info and check-after stay big-endian */
        return jbytes(env, &v, 4);
    }
    return jbytes(env, f->v, f->len);
}

JNIEXPORT jlong JF(cpImportKey__J_3BIJI)(JNIEnv *env, jclass cl, jlong hp, jbyteArray data, jint len, jlong hpub, jint flags) {
    last_err = 0;
    hnd *p = h_get(hp, H_PROV);
    if (!p) return 0;
    int n;
    unsigned char *v = jget(env, data, &n, len);
    tbl t;
    long h = 0;
    if (parse(v, n, &t, NULL)) {
        int kind = kind_of(&t);
        if (kind == 2) tset(&t, 26, v, n);
        if (kind == 5) {  /* a private key: into the container, once */
            tfree(&t);
            if (!p->c) { free(v); return E(NTE_BAD_KEYSET); }
            parse(v, n, &t, NULL);
            tbl *nk = NULL;
            for (int i = 0; i < p->c->n; i++) if (same_pub(p->c->k[i], &t)) nk = p->c->k[i];
            if (nk) tfree(&t);
            else {
                nk = malloc(sizeof(tbl)); *nk = t;
                for (int i = 0; i < nk->n; i++) if (nk->f[i].tag == T_KIND) nk->f[i].tag = 0;
                ctr_add(p->c, nk);
                if (!ctr_save(p->c)) { free(v); return 0; }
            }
            free(v);
            return key_handle(hp, nk, 0);
        }
        if (kind < 1 || kind > 6) { tfree(&t); free(v); return E(NTE_BAD_TYPE); }
    } else if (!cert_table(v, n, &t)) { free(v); return E(NTE_BAD_DATA); }
    free(v);
    tbl *o = malloc(sizeof(tbl)); *o = t;
    h = key_handle(hp, o, 1);
    return h;
}

/* Signs with the key's public value; the signer's certificate goes before the signature. */
static int protect(buf *b, tbl *x, hnd *p) {
    unsigned hs;
    unsigned char mac[32];
    tbl tmp = { 0 };
    if (tint(x, 88, &hs)) {
        hnd *s = h_get(hs, H_KEY);
        fld *c, *pub;
        if (!s || !(c = tget(s->t, 26)) || !(pub = tget(s->t, T_PUB))) return E(NTE_NO_KEY);
        tadd(&tmp, 26, c->v, c->len); ser_fields(b, &tmp); tfree(&tmp);
        hmac(pub->v, pub->len, b->p, b->n, mac);
        tadd(&tmp, T_SIG, mac, 32);
    } else {
        fld *sec = tget(x, 87);
        if (!sec) return E(NTE_BAD_KEY);
        hmac(sec->v, sec->len, b->p, b->n, mac);
        tadd(&tmp, T_MAC, mac, 32);
    }
    ser_fields(b, &tmp); tfree(&tmp);
    return 1;
}
static void add_key_entry(tbl *m, tbl *k) {  /* a key to certify: algorithm, public value, key serial */
    tbl e = { 0 };
    fld *f;
    unsigned a = 0;
    tint(k, 7, &a); tsetint(&e, 7, a);
    if ((f = tget(k, T_PUB))) tset(&e, T_PUB, f->v, f->len);
    if ((f = tget(k, 52))) tset(&e, 52, f->v, f->len);
    buf b = ser(&e);
    tadd(m, T_REQKEY, b.p, b.n);
    free(b.p); tfree(&e);
}

JNIEXPORT jbyteArray JF(cpExportKeyData__JJJII)(JNIEnv *env, jclass cl, jlong hp, jlong hk, jlong hx, jint blobType, jint flags) {
    /* 57 (PUBLICKEYBLOB_CMP): a CMP request built from the parameters set on hExpKey;
       65 (PUBLICKEYBLOB_OCSP): an OCSP request for the certificate hKey, signed by hExpKey. */
    last_err = 0;
    hnd *p = h_get(hp, H_PROV), *x = h_get(hx, H_KEY), *k = hk ? h_get(hk, H_KEY) : NULL;
    if (!p || !x || (hk && !k)) return NULL;
    tbl m = { 0 };
    buf b = { 0 };
    char s[16];
    fld *f;
    unsigned type, add;
    now_str(s, 0);
    if (blobType == 65) {
        fld *sn = k ? tget(k->t, 52) : NULL;
        if (!sn) { E(NTE_BAD_KEY); return NULL; }
        taddint(&m, T_KIND, 3);
        tadd(&m, 52, sn->v, sn->len);
        tsetstr(&m, 78, s);
        b = ser(&m); tfree(&m);
        tbl sig = { 0 };
        unsigned long hx2 = hx;
        taddint(&sig, 88, hx2);
        int ok = protect(&b, &sig, p);
        tfree(&sig);
        if (!ok) { free(b.p); return NULL; }
    } else if (blobType == 57) {
        if (!tint(x->t, 80, &type)) type = tget(x->t, 90) ? 21 : (tget(x->t, 88) || !tget(x->t, 87)) ? 2 : 0;
        if (!tget(x->t, 81)) { char tid[17]; gen_code(tid); tsetstr(x->t, 81, tid); }
        taddint(&m, T_KIND, 1);
        taddint(&m, 80, type);
        f = tget(x->t, 81); tadd(&m, 81, f->v, f->len);
        tsetstr(&m, 78, s);
        if ((f = tget(x->t, 86))) tadd(&m, 86, f->v, f->len);
        hnd *k2 = tint(x->t, 79, &add) ? h_get(add, H_KEY) : NULL;
        if (type == 0 || type == 2) {
            if (!k) { tfree(&m); E(NTE_BAD_KEY); return NULL; }
            add_key_entry(&m, k->t);
            if (k2) add_key_entry(&m, k2->t);
        } else if (type == 11) {
            unsigned reason = 0;
            tint(x->t, 95, &reason);
            taddint(&m, 95, reason);
            if (k && (f = tget(k->t, 52))) tadd(&m, 52, f->v, f->len);
            if (k2 && (f = tget(k2->t, 52))) tadd(&m, 52, f->v, f->len);
        } else if (type == 21) {
            f = tget(x->t, 90);
            tadd(&m, 90, f->v, f->len);
            if (!strcmp((char *)f->v, "1.3.6.1.5.5.7.4.50.1")) {  /* key deposit: the key, closed with a new OTP */
                char otp[17];
                unsigned char key[32];
                buf w = { 0 };
                if (!k || !tget(k->t, T_PRIV) || !tget(x->t, 87)) { tfree(&m); E(NTE_BAD_KEY); return NULL; }
                gen_code(otp); tsetstr(x->t, 99, otp);
                tbl rec = { 0 };
                taddint(&rec, T_KIND, 5);
                for (int i = 0; i < k->t->n; i++) tadd(&rec, k->t->f[i].tag, k->t->f[i].v, k->t->f[i].len);
                buf r = ser(&rec); tfree(&rec);
                kdf(x->t, key);
                aes_gcm(1, key, r.p, r.n, &w);
                tadd(&m, 91, w.p, w.n);
                free(r.p); free(w.p);
            }
        }
        b = ser(&m); tfree(&m);
        if (!protect(&b, x->t, p)) { free(b.p); return NULL; }
    } else { E(NTE_BAD_TYPE); return NULL; }
    jbyteArray r = jbytes(env, b.p, b.n);
    free(b.p);
    return r;
}

JNIEXPORT jlong JF(cpCreateHash__JIJI)(JNIEnv *env, jclass cl, jlong hp, jint algId, jlong hk, jint flags) {
    last_err = 0;
    if (!h_get(hp, H_PROV)) return 0;
    if ((algId & 0xE000) != 0x8000) return E(NTE_BAD_ALGID);
    long h = h_new(H_HASH, hp);
    if (h) { H[h].t = calloc(1, sizeof(tbl)); H[h].owned = 1; tset(H[h].t, 1, "", 0); }
    return h;
}

JNIEXPORT jint JF(cpHashData__JJ_3BII)(JNIEnv *env, jclass cl, jlong hp, jlong hh, jbyteArray data, jint len, jint flags) {
    last_err = 0;
    hnd *h = h_get(hh, H_HASH);
    if (!h_get(hp, H_PROV) || !h) return 0;
    int n;
    unsigned char *v = jget(env, data, &n, len);
    fld *f = tget(h->t, 1);  /* the data hashed so far */
    buf b = { 0 };
    bput(&b, f->v, f->len); bput(&b, v, n);
    tset(h->t, 1, b.p, b.n);
    free(b.p); free(v);
    return 1;
}

JNIEXPORT jint JF(cpSetHashParam__JJI_3BI)(JNIEnv *env, jclass cl, jlong hp, jlong hh, jint param, jbyteArray data, jint flags) {
    last_err = 0;  /* HP_PKCS7_BODY (20): the signed data the next verification reads */
    hnd *h = h_get(hh, H_HASH);
    if (!h_get(hp, H_PROV) || !h) return 0;
    if (param != 20) return E(NTE_BAD_TYPE);
    int n;
    unsigned char *v = jget(env, data, &n, -1);
    tset(h->t, 20, v, n > 0 ? n - 1 : 0);
    free(v);
    return 1;
}

JNIEXPORT jint JF(cpDestroyHash__JJ)(JNIEnv *env, jclass cl, jlong hp, jlong hh) {
    last_err = 0;
    if (!h_get(hp, H_PROV) || !h_get(hh, H_HASH)) return 0;
    h_free(hh);
    return 1;
}

static void hash_sig(tbl *h, fld *pub, unsigned char out[32]) {
    unsigned char d[32];
    fld *f = tget(h, 1);
    SHA256(f->v, f->len, d);
    hmac(pub->v, pub->len, d, 32, out);
}

JNIEXPORT jbyteArray JF(cpSignHashData__JJILjava_lang_String_2I)(JNIEnv *env, jclass cl, jlong hp, jlong hh, jint spec, jstring pass, jint flags) {
    /* flags 0: the raw signature in little-endian order (the wrapper turns it round);
       CRYPT_SIGN_PKCS7 (0x80000): signed data with the signer's certificate. */
    last_err = 0;
    hnd *p = h_get(hp, H_PROV), *h = h_get(hh, H_HASH);
    if (!p || !h) return NULL;
    if (!p->c) { E(NTE_NO_KEY); return NULL; }
    tbl *k = user_key(p, spec);
    fld *pub = k ? tget(k, T_PUB) : NULL;
    unsigned char sig[32], rev[32];
    if (!pub) { E(NTE_NO_KEY); return NULL; }
    hash_sig(h->t, pub, sig);
    if (!(flags & 0x80000)) {
        for (int i = 0; i < 32; i++) rev[i] = sig[31 - i];
        return jbytes(env, rev, 32);
    }
    tbl s = { 0 };
    fld *c = tget(k, 26);
    taddint(&s, T_KIND, 6);
    if (c) tadd(&s, 26, c->v, c->len);
    tadd(&s, T_SIGVAL, sig, 32);
    buf b = ser(&s);
    tfree(&s);
    jbyteArray r = jbytes(env, b.p, b.n);
    free(b.p);
    return r;
}

JNIEXPORT jint JF(cpVerifySignature__JJ_3BIJLjava_lang_String_2I)(JNIEnv *env, jclass cl, jlong hp, jlong hh, jbyteArray sig,
        jint len, jlong hk, jstring desc, jint flags) {
    /* Without a hash: checks the MAC (key with a secret, 87) or signature (key with a public
       value) that ends a message blob. With a hash: checks a signature of the hashed data, raw or
       inside the signed data set as HP_PKCS7_BODY. */
    last_err = 0;
    hnd *p = h_get(hp, H_PROV), *k = h_get(hk, H_KEY), *h = hh ? h_get(hh, H_HASH) : NULL;
    if (!p || !k || (hh && !h)) return 0;
    int n, ok = 0;
    unsigned char *v = jget(env, sig, &n, len), mac[32];
    fld *sec = tget(k->t, 87), *pub = tget(k->t, T_PUB), *body;
    tbl t;
    if (h) {
        if (pub) {
            hash_sig(h->t, pub, mac);
            if ((body = tget(h->t, 20))) {
                fld *sv;
                if (parse(body->v, body->len, &t, NULL)) {
                    ok = kind_of(&t) == 6 && (sv = tget(&t, T_SIGVAL)) && sv->len == 32 && !CRYPTO_memcmp(sv->v, mac, 32);
                    tfree(&t);
                }
            } else ok = n == 32 && !CRYPTO_memcmp(v, mac, 32);
        }
    } else {
        int end;
        if (parse(v, n, &t, &end)) {
            fld *last = &t.f[t.n - 1];
            int known = (last->tag == T_MAC && sec) || (last->tag == T_SIG && pub);
            if (last->tag == T_MAC && sec) hmac(sec->v, sec->len, v, end, mac);
            else if (known) hmac(pub->v, pub->len, v, end, mac);
            ok = known && last->len == 32 && !CRYPTO_memcmp(last->v, mac, 32);
            tfree(&t);
        }
    }
    free(v);
    return ok ? 1 : E(NTE_BAD_SIGNATURE);
}

static jbyteArray do_crypt(JNIEnv *env, jlong hp, jlong hk, jbyteArray data, int len, int enc) {
    last_err = 0;
    hnd *k = h_get(hk, H_KEY);
    if (!h_get(hp, H_PROV) || !k) return NULL;
    fld *s = tget(k->t, T_PRIV);
    if (!s) { E(NTE_BAD_KEY); return NULL; }
    unsigned char key[32];
    SHA256(s->v, s->len, key);
    int n;
    unsigned char *v = jget(env, data, &n, len);
    buf out = { 0 };
    int ok = aes_gcm(enc, key, v, n, &out);
    free(v);
    jbyteArray r = ok ? jbytes(env, out.p, out.n) : NULL;
    free(out.p);
    if (!ok) E(NTE_BAD_DATA);
    return r;
}
JNIEXPORT jbyteArray JF(cpEncrypt__JJJII_3BII)(JNIEnv *env, jclass cl, jlong hp, jlong hk, jlong hh, jint fin, jint flags,
        jbyteArray data, jint len, jint bufLen) { return do_crypt(env, hp, hk, data, len, 1); }
JNIEXPORT jbyteArray JF(cpDecrypt__JJJII_3BI)(JNIEnv *env, jclass cl, jlong hp, jlong hk, jlong hh, jint fin, jint flags,
        jbyteArray data, jint len) { return do_crypt(env, hp, hk, data, len, 0); }
