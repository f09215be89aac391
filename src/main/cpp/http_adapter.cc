#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

#include <atomic>
#include <chrono>
#include <cstdlib>
#include <map>
#include <sstream>
#include <string>
#include <thread>
#include <vector>

#include "http_request.h"
#include "jni_support.h"

namespace adapter {

using Clock = std::chrono::steady_clock;

// The HTTP server behind one Java HttpAdapter. One native thread, attached to the JVM, accepts
// connections, cuts each one's bytes into whole requests and calls the Java callbacks.
class HttpAdapter : public std::enable_shared_from_this<HttpAdapter> {
 public:
  HttpAdapter(JNIEnv* env, jobject java) : java_(env->NewGlobalRef(java)) {
    env->GetJavaVM(&vm_);
    jclass java_class = env->GetObjectClass(java);
    on_request_ = env->GetMethodID(java_class, "HttpRequestResponse", "([BLjava/lang/String;)V");
    on_close_ = env->GetMethodID(java_class, "HttpClose", "(Ljava/lang/String;)V");
    heartbeat_ = env->GetMethodID(java_class, "Heartbeat", "()V");
    env->DeleteLocalRef(java_class);
  }

  ~HttpAdapter() {
    JNIEnv* env;
    vm_->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6);
    env->DeleteGlobalRef(java_);
  }

  // cmd is "tcp -h IP -p PORT -t MS". Returns 0 when serving, 1 when IP:PORT can't be listened on.
  int Start(const std::string& cmd) {
    Stop();
    std::istringstream words(cmd);
    std::string word, host;
    int port = 0;
    while (words >> word) {
      if (word == "-h") words >> host;
      if (word == "-p") words >> port;
      if (word == "-t") words >> timeout_ms_;
    }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    int on = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    sockaddr_in address{};
    address.sin_family = AF_INET;
    address.sin_port = htons(port);
    if (inet_pton(AF_INET, host.c_str(), &address.sin_addr) != 1 ||
        bind(fd, reinterpret_cast<sockaddr*>(&address), sizeof(address)) != 0 ||
        listen(fd, SOMAXCONN) != 0) {
      close(fd);
      return 1;
    }
    serving_ = true;
    thread_ = std::thread([self = shared_from_this(), fd]() mutable {
      JNIEnv* env;
      JavaVM* vm = self->vm_;
      vm->AttachCurrentThread(reinterpret_cast<void**>(&env), nullptr);
      self->Serve(env, fd);
      self.reset();  // may free this object, whose destructor needs the thread attached
      vm->DetachCurrentThread();
    });
    return 0;
  }

  void Stop() {
    serving_ = false;
    if (!thread_.joinable()) return;
    if (thread_.get_id() == std::this_thread::get_id()) {
      thread_.detach();
    } else {
      thread_.join();
    }
  }

  bool serving() const { return serving_; }

  void Send(const std::string& id, const std::string& data) {
    std::lock_guard<std::mutex> lock(mutex_);
    auto it = connections_.find(id);
    for (size_t sent = 0; it != connections_.end() && sent < data.size();) {
      ssize_t n = send(it->second.fd, data.data() + sent, data.size() - sent, MSG_NOSIGNAL);
      if (n <= 0) break;
      sent += n;
    }
  }

  // Wakes the server thread, which then closes the connection and calls HttpClose.
  void Shutdown(const std::string& id) {
    std::lock_guard<std::mutex> lock(mutex_);
    auto it = connections_.find(id);
    if (it != connections_.end()) shutdown(it->second.fd, SHUT_RDWR);
  }

 private:
  struct Connection {
    int fd;
    std::string buffer;
    Clock::time_point last_read;
  };

  // Only the server thread adds or removes connections, always under mutex_, so it alone may
  // read them without the lock; the Java callbacks are called without it.
  void Serve(JNIEnv* env, int listen_fd) {
    auto last_heartbeat = Clock::now();
    while (serving_) {
      std::vector<pollfd> fds{{listen_fd, POLLIN, 0}};
      std::vector<std::string> ids;
      for (const auto& connection : connections_) {
        fds.push_back({connection.second.fd, POLLIN, 0});
        ids.push_back(connection.first);
      }
      poll(fds.data(), fds.size(), 100);
      auto now = Clock::now();
      if (now - last_heartbeat >= std::chrono::seconds(1)) {
        last_heartbeat = now;
        Call(env, heartbeat_);
      }
      if (fds[0].revents & POLLIN) {
        int fd = accept(listen_fd, nullptr, nullptr);
        std::lock_guard<std::mutex> lock(mutex_);
        if (fd >= 0) connections_[std::to_string(++last_id_)] = {fd, "", now};
      }
      for (size_t i = 1; i < fds.size(); ++i) {
        Connection& connection = connections_[ids[i - 1]];
        if (fds[i].revents == 0) {
          if (now - connection.last_read > std::chrono::milliseconds(timeout_ms_)) {
            Close(env, ids[i - 1]);
          }
          continue;
        }
        char data[8192];
        ssize_t n = recv(connection.fd, data, sizeof(data), 0);
        if (n <= 0) {
          Close(env, ids[i - 1]);
          continue;
        }
        connection.buffer.append(data, n);
        connection.last_read = now;
        HandleRequests(env, ids[i - 1], &connection.buffer);
      }
    }
    while (!connections_.empty()) Close(env, connections_.begin()->first);
    close(listen_fd);
  }

  // Hands each whole request in buffer (headers, empty line and Content-Length bytes of body) to
  // Java, and keeps what follows it. Only the header block is parsed, so a body that arrives in
  // many reads is not copied again at each one.
  void HandleRequests(JNIEnv* env, const std::string& id, std::string* buffer) {
    for (size_t end; (end = buffer->find("\r\n\r\n")) != std::string::npos;) {
      HttpRequest request;
      size_t size = request.Parse(buffer->substr(0, end + 4)) +
                    std::strtoul(request.GetHeader("Content-Length").c_str(), nullptr, 10);
      if (buffer->size() < size) return;
      jbyteArray bytes = ToJBytes(env, buffer->substr(0, size));
      buffer->erase(0, size);
      jstring java_id = ToJString(env, id);
      Call(env, on_request_, bytes, java_id);
      env->DeleteLocalRef(java_id);
      env->DeleteLocalRef(bytes);
    }
  }

  void Close(JNIEnv* env, std::string id) {
    {
      std::lock_guard<std::mutex> lock(mutex_);
      close(connections_[id].fd);
      connections_.erase(id);
    }
    jstring java_id = ToJString(env, id);
    Call(env, on_close_, java_id);
    env->DeleteLocalRef(java_id);
  }

  // A Java exception thrown by a callback is described and cleared; serving goes on.
  template <typename... Args>
  void Call(JNIEnv* env, jmethodID method, Args... args) {
    env->CallVoidMethod(java_, method, args...);
    if (env->ExceptionCheck()) {
      env->ExceptionDescribe();
      env->ExceptionClear();
    }
  }

  JavaVM* vm_;
  jobject java_;
  jmethodID on_request_;
  jmethodID on_close_;
  jmethodID heartbeat_;
  long timeout_ms_ = 0;
  std::atomic<bool> serving_{false};
  std::thread thread_;
  std::mutex mutex_;
  long last_id_ = 0;
  std::map<std::string, Connection> connections_;
};

namespace {

HandleTable<HttpAdapter> adapters;

}  // namespace

extern "C" {

JNI_METHOD(jint, HttpAdapter, nativeInit)(JNIEnv* env, jobject java) {
  return adapters.Add(std::make_shared<HttpAdapter>(env, java));
}

JNI_METHOD(void, HttpAdapter, nativeDestroy)(JNIEnv*, jobject, jint id) {
  if (auto server = adapters.Remove(id)) server->Stop();
}

JNI_METHOD(jint, HttpAdapter, nativeStart)(JNIEnv* env, jobject, jint id, jstring cmd) {
  auto server = adapters.Get(id);
  return server ? server->Start(FromJString(env, cmd)) : 1;
}

JNI_METHOD(void, HttpAdapter, nativeStop)(JNIEnv*, jobject, jint id) {
  if (auto server = adapters.Get(id)) server->Stop();
}

JNI_METHOD(void, HttpAdapter, nativeSendHttpResponse)(JNIEnv* env, jobject, jint id,
                                                     jbyteArray data, jstring connection_id) {
  if (auto server = adapters.Get(id)) {
    server->Send(FromJString(env, connection_id), FromJBytes(env, data));
  }
}

JNI_METHOD(void, HttpAdapter, nativeDoClose)(JNIEnv* env, jobject, jint id,
                                            jstring connection_id) {
  if (auto server = adapters.Get(id)) server->Shutdown(FromJString(env, connection_id));
}

JNI_METHOD(jint, HttpAdapter, nativeIsAlive)(JNIEnv*, jobject, jint id) {
  auto server = adapters.Get(id);
  return server && server->serving() ? 1 : 0;
}

}  // extern "C"

}  // namespace adapter
