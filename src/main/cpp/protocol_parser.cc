#include <nlohmann/json.hpp>

#include <exception>
#include <string>

#include "jni_support.h"

namespace adapter {

// Every record kind has the same binary form: the MessagePack encoding of its JSON value, with
// keys kept in their order. Text or bytes that do not convert give null to Java.
class ProtocolParser {
 public:
  static jbyteArray FromJson(JNIEnv* env, jint id, jstring text);
  static jstring ToJson(JNIEnv* env, jint id, jbyteArray data);
};

namespace {

HandleTable<ProtocolParser> parsers;

}  // namespace

jbyteArray ProtocolParser::FromJson(JNIEnv* env, jint id, jstring text) {
  if (!parsers.Get(id)) return nullptr;
  try {
    auto binary = nlohmann::ordered_json::to_msgpack(
        nlohmann::ordered_json::parse(FromJString(env, text)));
    return ToJBytes(env, std::string(binary.begin(), binary.end()));
  } catch (const std::exception&) {
    return nullptr;
  }
}

jstring ProtocolParser::ToJson(JNIEnv* env, jint id, jbyteArray data) {
  if (!parsers.Get(id)) return nullptr;
  try {
    return ToJString(env, nlohmann::ordered_json::from_msgpack(FromJBytes(env, data)).dump());
  } catch (const std::exception&) {
    return nullptr;
  }
}

// The pair of entry points of one record kind.
#define RECORD_KIND(Kind) \
  JNI_METHOD(jbyteArray, ProtocolParser, nativeParse##Kind##FromJson) \
  (JNIEnv* env, jobject, jint id, jstring data) { \
    return ProtocolParser::FromJson(env, id, data); \
  } \
  JNI_METHOD(jstring, ProtocolParser, nativeWrite##Kind##ToJson) \
  (JNIEnv* env, jobject, jint id, jbyteArray data) { \
    return ProtocolParser::ToJson(env, id, data); \
  }

extern "C" {

JNI_METHOD(jint, ProtocolParser, nativeInit)(JNIEnv*, jobject) {
  return parsers.Add(std::make_shared<ProtocolParser>());
}

JNI_METHOD(void, ProtocolParser, nativeDestroy)(JNIEnv*, jobject, jint id) { parsers.Remove(id); }

RECORD_KIND(QubeDeskData)
RECORD_KIND(QubeWallPaper)
RECORD_KIND(QubeVideoList)
RECORD_KIND(QubeAudioList)
RECORD_KIND(QubePictureList)
RECORD_KIND(QubeFileListInfo)

}  // extern "C"

}  // namespace adapter
