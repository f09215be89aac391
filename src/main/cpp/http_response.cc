#include <strings.h>

#include <string>
#include <utility>
#include <vector>

#include "jni_support.h"

namespace adapter {

// The headers and body of a response, encoded as "HTTP/1.1 200 OK".
class HttpResponse {
 public:
  // A header set again, under any case of its name, keeps its place and takes the new value.
  void SetHeader(const std::string& name, const std::string& value) {
    for (auto& header : headers_) {
      if (strcasecmp(header.first.c_str(), name.c_str()) == 0) {
        header.second = value;
        return;
      }
    }
    headers_.emplace_back(name, value);
  }

  void SetContent(const std::string& content) { content_ = content; }

  std::string Encode() const {
    std::string text = "HTTP/1.1 200 OK\r\n";
    bool has_length = false;
    for (const auto& header : headers_) {
      text += header.first + ": " + header.second + "\r\n";
      has_length |= strcasecmp(header.first.c_str(), "Content-Length") == 0;
    }
    if (!has_length) text += "Content-Length: " + std::to_string(content_.size()) + "\r\n";
    return text + "\r\n" + content_;
  }

 private:
  std::vector<std::pair<std::string, std::string>> headers_;
  std::string content_;
};

namespace {

HandleTable<HttpResponse> responses;

}  // namespace

extern "C" {

JNI_METHOD(jint, HttpResponse, nativeInit)(JNIEnv*, jobject) {
  return responses.Add(std::make_shared<HttpResponse>());
}

JNI_METHOD(void, HttpResponse, nativeDestroy)(JNIEnv*, jobject, jint id) { responses.Remove(id); }

JNI_METHOD(void, HttpResponse, nativeSetHeader)(JNIEnv* env, jobject, jint id, jstring k,
                                               jstring v) {
  if (auto response = responses.Get(id)) {
    response->SetHeader(FromJString(env, k), FromJString(env, v));
  }
}

JNI_METHOD(void, HttpResponse, nativeSetContent)(JNIEnv* env, jobject, jint id,
                                                jbyteArray content) {
  if (auto response = responses.Get(id)) response->SetContent(FromJBytes(env, content));
}

JNI_METHOD(jbyteArray, HttpResponse, nativeEncode)(JNIEnv* env, jobject, jint id) {
  auto response = responses.Get(id);
  return response ? ToJBytes(env, response->Encode()) : nullptr;
}

}  // extern "C"

}  // namespace adapter
