/*
 * Stand-in for the maker's virus scanning engine (native library "AntiVirus"), which cannot be had.
 * Implements the six native methods of com.dortarex.MobiImoreClients.AntiVirus.AntiVirusFunction over a
 * plain text database, one record a line, '|'-separated:
 *   version|<display version>|<version to compare with server>
 *   <virus id>|<virus name>|<md5 hex lowercase or ->|<package name or ->
 * Files are matched by MD5 (computed here, libc only), packages by name. The app scans from several threads
 * while the database may be reloaded, so one lock guards the database.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <pthread.h>

typedef struct { char *id, *name, *md5, *pkg; } Entry;

static Entry *entries;
static int count;
static char version[64], cmpVersion[64];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- MD5 (RFC 1321) ---- */
typedef struct { uint32_t h[4]; uint64_t len; unsigned char buf[64]; } Md5;

static const uint32_t K[64] = {
	0xd76aa478,0xe8c7b756,0x242070db,0xc1bdceee,0xf57c0faf,0x4787c62a,0xa8304613,0xfd469501,
	0x698098d8,0x8b44f7af,0xffff5bb1,0x895cd7be,0x6b901122,0xfd987193,0xa679438e,0x49b40821,
	0xf61e2562,0xc040b340,0x265e5a51,0xe9b6c7aa,0xd62f105d,0x02441453,0xd8a1e681,0xe7d3fbc8,
	0x21e1cde6,0xc33707d6,0xf4d50d87,0x455a14ed,0xa9e3e905,0xfcefa3f8,0x676f02d9,0x8d2a4c8a,
	0xfffa3942,0x8771f681,0x6d9d6122,0xfde5380c,0xa4beea44,0x4bdecfa9,0xf6bb4b60,0xbebfbc70,
	0x289b7ec6,0xeaa127fa,0xd4ef3085,0x04881d05,0xd9d4d039,0xe6db99e5,0x1fa27cf8,0xc4ac5665,
	0xf4292244,0x432aff97,0xab9423a7,0xfc93a039,0x655b59c3,0x8f0ccc92,0xffeff47d,0x85845dd1,
	0x6fa87e4f,0xfe2ce6e0,0xa3014314,0x4e0811a1,0xf7537e82,0xbd3af235,0x2ad7d2bb,0xeb86d391 };
static const int R[16] = { 7,12,17,22, 5,9,14,20, 4,11,16,23, 6,10,15,21 };

static void md5Block(Md5 *m, const unsigned char *p) {
	uint32_t w[16], a = m->h[0], b = m->h[1], c = m->h[2], d = m->h[3];
	for (int i = 0; i < 16; i++)
		w[i] = p[i*4] | (p[i*4+1] << 8) | (p[i*4+2] << 16) | ((uint32_t) p[i*4+3] << 24);
	for (int i = 0; i < 64; i++) {
		uint32_t f; int g;
		if (i < 16) { f = (b & c) | (~b & d); g = i; }
		else if (i < 32) { f = (d & b) | (~d & c); g = (5*i + 1) % 16; }
		else if (i < 48) { f = b ^ c ^ d; g = (3*i + 5) % 16; }
		else { f = c ^ (b | ~d); g = (7*i) % 16; }
		uint32_t t = d; d = c; c = b;
		uint32_t x = a + f + K[i] + w[g]; int s = R[(i / 16) * 4 + i % 4];
		b = b + ((x << s) | (x >> (32 - s))); a = t;
	}
	m->h[0] += a; m->h[1] += b; m->h[2] += c; m->h[3] += d;
}

static void md5Update(Md5 *m, const unsigned char *p, size_t n) {
	size_t used = m->len % 64;
	m->len += n;
	while (n--) { m->buf[used++] = *p++; if (used == 64) { md5Block(m, m->buf); used = 0; } }
}

/* hex: 33 bytes out; returns 0 ok, -1 when the file cannot be read */
static int md5File(const char *path, char *hex) {
	FILE *f = fopen(path, "rb");
	if (!f) return -1;
	Md5 m = { { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 }, 0, { 0 } };
	unsigned char data[8192], pad[72] = { 0x80 };
	size_t n;
	while ((n = fread(data, 1, sizeof data, f)) > 0) md5Update(&m, data, n);
	fclose(f);
	uint64_t bits = m.len * 8;
	size_t padLen = (m.len % 64 < 56) ? 56 - m.len % 64 : 120 - m.len % 64;
	for (int i = 0; i < 8; i++) pad[padLen + i] = (unsigned char) (bits >> (8 * i));
	md5Update(&m, pad, padLen + 8);
	for (int i = 0; i < 16; i++) sprintf(hex + 2*i, "%02x", (m.h[i / 4] >> (8 * (i % 4))) & 0xff);
	return 0;
}

/* ---- database ---- */
static void release(void) {
	for (int i = 0; i < count; i++) free(entries[i].id);
	free(entries); entries = NULL; count = 0;
	version[0] = cmpVersion[0] = 0;
}

/* splits line in place at '|' into at most n fields; returns the number found */
static int split(char *line, char **f, int n) {
	int k = 0;
	line[strcspn(line, "\r\n")] = 0;
	while (k < n) { f[k++] = line; char *bar = strchr(line, '|'); if (!bar) break; *bar = 0; line = bar + 1; }
	return k;
}

/* reads the records of f into the (released) database; 0 ok, -2 when the version line is wrong */
static int parse(FILE *f) {
	char line[1024], *fld[4];
	if (!fgets(line, sizeof line, f) || split(line, fld, 3) != 3 || strcmp(fld[0], "version")) return -2;
	snprintf(version, sizeof version, "%s", fld[1]);
	snprintf(cmpVersion, sizeof cmpVersion, "%s", fld[2]);
	int cap = 0;
	while (fgets(line, sizeof line, f)) {
		char *copy = strdup(line);
		if (split(copy, fld, 4) != 4) { free(copy); continue; }
		if (count == cap) { cap = cap ? cap * 2 : 16; entries = realloc(entries, cap * sizeof(Entry)); }
		entries[count++] = (Entry) { fld[0], fld[1], fld[2], fld[3] };
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dortarex_MobiImoreClients_AntiVirus_AntiVirusFunction_LoadVirusDB(
		JNIEnv *env, jobject self, jstring jpath) {
	(void) self;
	if (!jpath) return -1;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	FILE *f = fopen(path, "r");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!f) return -1;
	pthread_mutex_lock(&lock);
	release();
	int ret = parse(f);
	if (ret != 0) release();
	pthread_mutex_unlock(&lock);
	fclose(f);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_dortarex_MobiImoreClients_AntiVirus_AntiVirusFunction_ScanFile(
		JNIEnv *env, jobject self, jstring jfile, jstring jpkg, jstring jreserved, jint mode) {
	(void) self; (void) jreserved;
	char md5[33] = "", pkg[512] = "";
	if (jpkg) {
		const char *p = (*env)->GetStringUTFChars(env, jpkg, NULL);
		snprintf(pkg, sizeof pkg, "%s", p);
		(*env)->ReleaseStringUTFChars(env, jpkg, p);
		size_t n = strlen(pkg);
		if (n > 4 && !strcmp(pkg + n - 4, ".apk")) pkg[n - 4] = 0;
		else if (n == 4 && !strcmp(pkg, ".apk")) pkg[0] = 0;
	}
	if (mode == 0 && jfile) {
		const char *p = (*env)->GetStringUTFChars(env, jfile, NULL);
		if (*p && md5File(p, md5) != 0) md5[0] = 0;
		(*env)->ReleaseStringUTFChars(env, jfile, p);
	}
	int found = -1;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < count && found < 0; i++)
		if ((md5[0] && !strcmp(entries[i].md5, md5)) || (pkg[0] && strcmp(entries[i].pkg, "-") && !strcmp(entries[i].pkg, pkg)))
			found = i;
	pthread_mutex_unlock(&lock);
	return found;
}

JNIEXPORT jstring JNICALL Java_com_dortarex_MobiImoreClients_AntiVirus_AntiVirusFunction_GetVirusDetails(
		JNIEnv *env, jobject self, jint index, jint type) {
	(void) self;
	pthread_mutex_lock(&lock);
	const char *s = "";
	if (index >= 0 && index < count) s = type == 0 ? entries[index].id : type == 3 ? entries[index].name : "";
	jstring ret = (*env)->NewStringUTF(env, s);
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_dortarex_MobiImoreClients_AntiVirus_AntiVirusFunction_GetDBVersion(
		JNIEnv *env, jobject self) {
	(void) self;
	pthread_mutex_lock(&lock);
	jstring ret = (*env)->NewStringUTF(env, version);
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_dortarex_MobiImoreClients_AntiVirus_AntiVirusFunction_GetDBVersionToCmpWithServer(
		JNIEnv *env, jobject self) {
	(void) self;
	pthread_mutex_lock(&lock);
	jstring ret = (*env)->NewStringUTF(env, cmpVersion);
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT void JNICALL Java_com_dortarex_MobiImoreClients_AntiVirus_AntiVirusFunction_ReleaseVirusDB(
		JNIEnv *env, jobject self) {
	(void) env; (void) self;
	pthread_mutex_lock(&lock);
	release();
	pthread_mutex_unlock(&lock);
}
