/*
 * JeusNet: the native side of jeus.util.net pipe sockets, over AF_UNIX stream sockets.
 * Calls that hand back a descriptor or a size return -1 when they fail, as PipeSocketImpl expects
 * a value of 0 or less then; the stream calls throw IOException.
 */
#include <errno.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#include <jni.h>
#include "jeus_util_net_PipeSocketImpl.h"
#include "jeus_util_net_PipeInputStream.h"
#include "jeus_util_net_PipeOutputStream.h"

#ifndef MSG_NOSIGNAL
#define MSG_NOSIGNAL 0
#endif

#define CHUNK 8192

static void throwNew(JNIEnv *env, const char *className, const char *message) {
	jclass cls = (*env)->FindClass(env, className);
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, message);
	}
}

/* Fills addr with the path; 0 when the path fits, -1 otherwise. */
static int toAddress(JNIEnv *env, jstring path, struct sockaddr_un *addr) {
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	int rc = -1;
	if (cpath == NULL) {
		return -1;
	}
	memset(addr, 0, sizeof(*addr));
	addr->sun_family = AF_UNIX;
	if (strlen(cpath) < sizeof(addr->sun_path)) {
		strcpy(addr->sun_path, cpath);
		rc = 0;
	}
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	return rc;
}

/* Connects fd to path; returns fd, or -1 after closing fd. */
static int connectTo(JNIEnv *env, int fd, jstring path) {
	struct sockaddr_un addr;
	if (fd < 0 || toAddress(env, path, &addr) < 0
			|| connect(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
		if (fd >= 0) {
			close(fd);
		}
		return -1;
	}
	return fd;
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_pipeSocket(JNIEnv *env, jobject self) {
	return socket(AF_UNIX, SOCK_STREAM, 0);
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_pipeConnect(JNIEnv *env, jobject self, jstring path) {
	return connectTo(env, socket(AF_UNIX, SOCK_STREAM, 0), path);
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_pipeSocketConnect(JNIEnv *env, jobject self, jint fd, jstring path) {
	return connectTo(env, fd, path);
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_pipeListen(JNIEnv *env, jobject self, jstring path, jint backlog) {
	struct sockaddr_un addr;
	int fd = socket(AF_UNIX, SOCK_STREAM, 0);
	if (fd < 0) {
		return -1;
	}
	if (toAddress(env, path, &addr) < 0 || bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0
			|| listen(fd, backlog) < 0) {
		close(fd);
		return -1;
	}
	return fd;
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_pipeAccept(JNIEnv *env, jobject self, jint listenfd) {
	int fd;
	do {
		fd = accept(listenfd, NULL, NULL);
	} while (fd < 0 && errno == EINTR);
	return fd;
}

JNIEXPORT void JNICALL Java_jeus_util_net_PipeSocketImpl_pipeClose(JNIEnv *env, jobject self, jint fd) {
	if (fd >= 0) {
		close(fd);
	}
}

static jint setBuffer(int fd, int option, int size) {
	if (setsockopt(fd, SOL_SOCKET, option, &size, sizeof(size)) < 0) {
		return -1;
	}
	return size;
}

static jint getBuffer(int fd, int option) {
	int size;
	socklen_t len = sizeof(size);
	if (getsockopt(fd, SOL_SOCKET, option, &size, &len) < 0) {
		return -1;
	}
	return size;
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_setsndbuf(JNIEnv *env, jobject self, jint fd, jint size) {
	return setBuffer(fd, SO_SNDBUF, size);
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_getsndbuf(JNIEnv *env, jobject self, jint fd) {
	return getBuffer(fd, SO_SNDBUF);
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_setrcvbuf(JNIEnv *env, jobject self, jint fd, jint size) {
	return setBuffer(fd, SO_RCVBUF, size);
}

JNIEXPORT jint JNICALL Java_jeus_util_net_PipeSocketImpl_getrcvbuf(JNIEnv *env, jobject self, jint fd) {
	return getBuffer(fd, SO_RCVBUF);
}

/* Only java.net.SocketOptions.SO_SNDBUF is passed down, with an Integer value. */
JNIEXPORT void JNICALL Java_jeus_util_net_PipeSocketImpl_setsockopt(JNIEnv *env, jobject self, jint fd, jint opt, jobject val) {
	jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID intValue = (*env)->GetMethodID(env, integerClass, "intValue", "()I");
	int size = (*env)->CallIntMethod(env, val, intValue);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	if (setBuffer(fd, SO_SNDBUF, size) < 0) {
		throwNew(env, "java/net/SocketException", strerror(errno));
	}
}

JNIEXPORT jobject JNICALL Java_jeus_util_net_PipeSocketImpl_getsockopt(JNIEnv *env, jobject self, jint fd, jint opt) {
	jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
	int size = getBuffer(fd, SO_SNDBUF);
	if (size < 0) {
		throwNew(env, "java/net/SocketException", strerror(errno));
		return NULL;
	}
	return (*env)->CallStaticObjectMethod(env, integerClass, valueOf, size);
}

JNIEXPORT jboolean JNICALL Java_jeus_util_net_PipeSocketImpl_isBigEndian(JNIEnv *env, jclass cls) {
	unsigned int one = 1;
	return *(unsigned char *) &one == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_jeus_util_net_PipeSocketImpl_getenv(JNIEnv *env, jclass cls, jstring key) {
	const char *ckey = (*env)->GetStringUTFChars(env, key, NULL);
	const char *value;
	if (ckey == NULL) {
		return NULL;
	}
	value = getenv(ckey);
	(*env)->ReleaseStringUTFChars(env, key, ckey);
	return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

/* Waits at most timeout ms (0: no limit) for data, then reads once; -1 at the end of the stream. */
JNIEXPORT jint JNICALL Java_jeus_util_net_PipeInputStream_pipeRead(JNIEnv *env, jclass cls, jint fd, jbyteArray b, jint off, jint len, jint timeout) {
	char buf[CHUNK];
	struct pollfd pfd;
	int rc;
	ssize_t n;

	if (len <= 0) {
		return 0;
	}
	if (timeout > 0) {
		pfd.fd = fd;
		pfd.events = POLLIN;
		do {
			rc = poll(&pfd, 1, timeout);
		} while (rc < 0 && errno == EINTR);
		if (rc == 0) {
			throwNew(env, "java/net/SocketTimeoutException", "Read timed out");
			return -1;
		}
	}
	do {
		n = recv(fd, buf, len < CHUNK ? len : CHUNK, 0);
	} while (n < 0 && errno == EINTR);
	if (n < 0) {
		throwNew(env, "java/io/IOException", strerror(errno));
		return -1;
	}
	if (n == 0) {
		return -1;
	}
	(*env)->SetByteArrayRegion(env, b, off, (jsize) n, (jbyte *) buf);
	return (jint) n;
}

JNIEXPORT void JNICALL Java_jeus_util_net_PipeOutputStream_pipeWrite(JNIEnv *env, jclass cls, jint fd, jbyteArray b, jint off, jint len) {
	char buf[CHUNK];
	while (len > 0) {
		int chunk = len < CHUNK ? len : CHUNK;
		int sent = 0;
		(*env)->GetByteArrayRegion(env, b, off, chunk, (jbyte *) buf);
		if ((*env)->ExceptionCheck(env)) {
			return;
		}
		while (sent < chunk) {
			ssize_t n = send(fd, buf + sent, chunk - sent, MSG_NOSIGNAL);
			if (n < 0) {
				if (errno == EINTR) {
					continue;
				}
				throwNew(env, "java/io/IOException", strerror(errno));
				return;
			}
			sent += n;
		}
		off += chunk;
		len -= chunk;
	}
}
