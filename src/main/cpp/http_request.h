// A raw HTTP request read into its URL, headers and content. The server uses it too, to find
// where one request ends in the bytes of a connection.
#ifndef HTTPSERVER_HTTP_REQUEST_H_
#define HTTPSERVER_HTTP_REQUEST_H_

#include <string>
#include <utility>
#include <vector>

namespace adapter {

class HttpRequest {
 public:
  // Reads the request line (METHOD URL VERSION), the "Name: value" lines up to the first empty
  // line, and the rest as content. Returns the size of the header block with its empty line, or 0
  // while there is no empty line yet.
  size_t Parse(const std::string& data);

  const std::string& url() const { return url_; }
  const std::string& content() const { return content_; }
  // The trimmed value of the header, whose name is compared without regard to case; "" if absent.
  std::string GetHeader(const std::string& name) const;

 private:
  std::string url_;
  std::string content_;
  std::vector<std::pair<std::string, std::string>> headers_;
};

}  // namespace adapter

#endif  // HTTPSERVER_HTTP_REQUEST_H_
