/*
 * Stand-in for the reader's native cocos2d-x engine, libgame (the engine is not rebuilt here):
 * the five native methods of com.neusoft.bookengine.engine.BookEngine. It keeps what it is
 * given and draws nothing; the book sets no orientation, so the caller's extra decides.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *db_path;
static char *book_root_path;
static char *book_id;
static int chapter_index;
static int page_index;

static void keep(JNIEnv *env, jstring value, char **slot) {
    free(*slot);
    *slot = NULL;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        *slot = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

JNIEXPORT void JNICALL Java_com_neusoft_bookengine_engine_BookEngine_setAppDBPath(JNIEnv *env, jclass cls, jstring path) {
    keep(env, path, &db_path);
}

JNIEXPORT void JNICALL Java_com_neusoft_bookengine_engine_BookEngine_setPageInfo(JNIEnv *env, jclass cls,
        jint chapter, jint page, jboolean page_flip_mode, jstring bookid, jstring uuid, jboolean probation,
        jstring probation_url, jstring user_id, jstring user_name, jboolean change_copyright,
        jstring copyright_path, jboolean autoturn, jboolean is_record) {
    chapter_index = chapter;
    page_index = page;
    keep(env, bookid, &book_id);
}

JNIEXPORT void JNICALL Java_com_neusoft_bookengine_engine_BookEngine_setBookRootPath(JNIEnv *env, jclass cls, jstring path) {
    keep(env, path, &book_root_path);
}

JNIEXPORT jint JNICALL Java_com_neusoft_bookengine_engine_BookEngine_getOrientation(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_neusoft_bookengine_engine_BookEngine_quitBook(JNIEnv *env, jclass cls) {
    free(book_id);
    book_id = NULL;
    return 0;
}
