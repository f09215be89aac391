#include "http_request.h"

#include <strings.h>

#include <sstream>

#include "jni_support.h"

namespace adapter {

namespace {

HandleTable<HttpRequest> requests;

std::string Trim(const std::string& text) {
  size_t first = text.find_first_not_of(" \t\r");
  if (first == std::string::npos) return "";
  return text.substr(first, text.find_last_not_of(" \t\r") - first + 1);
}

}  // namespace

size_t HttpRequest::Parse(const std::string& data) {
  size_t end = data.find("\r\n\r\n");
  size_t head = end == std::string::npos ? data.size() : end + 4;
  std::istringstream lines(data.substr(0, end));
  std::string line, method;
  std::getline(lines, line);
  std::istringstream(line) >> method >> url_;
  headers_.clear();
  while (std::getline(lines, line)) {
    size_t colon = line.find(':');
    if (colon != std::string::npos) {
      headers_.emplace_back(line.substr(0, colon), Trim(line.substr(colon + 1)));
    }
  }
  content_ = data.substr(head);
  return end == std::string::npos ? 0 : head;
}

std::string HttpRequest::GetHeader(const std::string& name) const {
  for (const auto& header : headers_) {
    if (strcasecmp(header.first.c_str(), name.c_str()) == 0) return header.second;
  }
  return "";
}

extern "C" {

JNI_METHOD(jint, HttpRequest, nativeInit)(JNIEnv* env, jobject, jbyteArray data) {
  auto request = std::make_shared<HttpRequest>();
  request->Parse(FromJBytes(env, data));
  return requests.Add(request);
}

JNI_METHOD(void, HttpRequest, nativeDestroy)(JNIEnv*, jobject, jint id) { requests.Remove(id); }

JNI_METHOD(jstring, HttpRequest, nativeGetRequestUrl)(JNIEnv* env, jobject, jint id) {
  auto request = requests.Get(id);
  return request ? ToJString(env, request->url()) : nullptr;
}

JNI_METHOD(jstring, HttpRequest, nativeGetHeader)(JNIEnv* env, jobject, jint id, jstring key) {
  auto request = requests.Get(id);
  return request ? ToJString(env, request->GetHeader(FromJString(env, key))) : nullptr;
}

JNI_METHOD(jbyteArray, HttpRequest, nativeGetContent)(JNIEnv* env, jobject, jint id) {
  auto request = requests.Get(id);
  return request ? ToJBytes(env, request->content()) : nullptr;
}

}  // extern "C"

}  // namespace adapter
