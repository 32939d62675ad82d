/*
 * Stand-in for the media engine's native library lib_blink_so.so (the maker's renamed WebRTC build).
 * The Java side only loads it (System.loadLibrary("_blink_so")); the media classes in stubs/ are plain Java, so
 * this library exports nothing they call. It is built without jni.h, so the JNI version is written out.
 */

#define BLINK_JNI_VERSION_1_6 0x00010006

/* Called by the JVM when the library is loaded: says which JNI version it needs. */
int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return BLINK_JNI_VERSION_1_6;
}
