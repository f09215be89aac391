// What the native side of every Java class shares: the table that turns Java's int handles into
// native objects (a pointer does not fit in a Java int on 64-bit hosts), and the conversions of
// byte arrays and strings (UTF-8) between Java and C++.
#ifndef HTTPSERVER_JNI_SUPPORT_H_
#define HTTPSERVER_JNI_SUPPORT_H_

#include <jni.h>

#include <map>
#include <memory>
#include <mutex>
#include <string>

// Declares the exported function behind a native method of one of the package's Java classes.
#define JNI_METHOD(type, Class, method) \
  JNIEXPORT type JNICALL Java_com_tencent_qlauncher_httpserver_##Class##_##method

namespace adapter {

// Hands out ids from 1 that are never reused, so an id that is 0, unknown or already removed
// finds nothing.
template <typename T>
class HandleTable {
 public:
  jint Add(std::shared_ptr<T> object) {
    std::lock_guard<std::mutex> lock(mutex_);
    objects_[++last_id_] = std::move(object);
    return last_id_;
  }

  std::shared_ptr<T> Get(jint id) {
    std::lock_guard<std::mutex> lock(mutex_);
    auto it = objects_.find(id);
    return it == objects_.end() ? nullptr : it->second;
  }

  std::shared_ptr<T> Remove(jint id) {
    std::shared_ptr<T> object = Get(id);
    std::lock_guard<std::mutex> lock(mutex_);
    objects_.erase(id);
    return object;
  }

 private:
  std::mutex mutex_;
  jint last_id_ = 0;
  std::map<jint, std::shared_ptr<T>> objects_;
};

inline std::string FromJBytes(JNIEnv* env, jbyteArray bytes) {
  if (bytes == nullptr) return "";
  std::string data(env->GetArrayLength(bytes), '\0');
  env->GetByteArrayRegion(bytes, 0, data.size(), reinterpret_cast<jbyte*>(&data[0]));
  return data;
}

inline jbyteArray ToJBytes(JNIEnv* env, const std::string& data) {
  jbyteArray bytes = env->NewByteArray(data.size());
  env->SetByteArrayRegion(bytes, 0, data.size(), reinterpret_cast<const jbyte*>(data.data()));
  return bytes;
}

// Goes through String's own UTF-8 charset, since JNI's "modified UTF-8" differs from UTF-8 for
// characters outside the BMP.
inline std::string FromJString(JNIEnv* env, jstring text) {
  if (text == nullptr) return "";
  jclass string_class = env->GetObjectClass(text);
  jstring charset = env->NewStringUTF("UTF-8");
  auto bytes = static_cast<jbyteArray>(env->CallObjectMethod(
      text, env->GetMethodID(string_class, "getBytes", "(Ljava/lang/String;)[B"), charset));
  std::string result = FromJBytes(env, bytes);
  env->DeleteLocalRef(bytes);
  env->DeleteLocalRef(charset);
  env->DeleteLocalRef(string_class);
  return result;
}

inline jstring ToJString(JNIEnv* env, const std::string& text) {
  jclass string_class = env->FindClass("java/lang/String");
  jbyteArray bytes = ToJBytes(env, text);
  jstring charset = env->NewStringUTF("UTF-8");
  auto result = static_cast<jstring>(env->NewObject(
      string_class, env->GetMethodID(string_class, "<init>", "([BLjava/lang/String;)V"), bytes,
      charset));
  env->DeleteLocalRef(charset);
  env->DeleteLocalRef(bytes);
  env->DeleteLocalRef(string_class);
  return result;
}

}  // namespace adapter

#endif  // HTTPSERVER_JNI_SUPPORT_H_
