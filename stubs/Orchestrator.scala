// Stand-in for the orchestrator that Streaming and StreamingAfter POST instantiation levels to; not
// the real orchestrator, which commands the network services. It prints each POST and answers 200.
package stubs

import java.net.{InetSocketAddress, URLDecoder}
import java.util.concurrent.LinkedBlockingQueue

import com.sun.net.httpserver.{HttpExchange, HttpServer}

/** A POST as received: path, content type and raw body. */
case class Post(path: String, contentType: String, body: String)

class Orchestrator(port: Int) {
  val posts = new LinkedBlockingQueue[Post]()
  val server: HttpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0)

  server.createContext("/", (exchange: HttpExchange) => {
    val post = Post(exchange.getRequestURI.getPath, exchange.getRequestHeaders.getFirst("Content-Type"),
      new String(exchange.getRequestBody.readAllBytes(), "ISO-8859-1"))
    // A form is read as a receiver reads it: the first JSON field, decoded.
    val shown = if (String.valueOf(post.contentType).startsWith("application/x-www-form-urlencoded"))
      post.body.split("&").find(_.startsWith("JSON=")).map(f => URLDecoder.decode(f.drop(5), "ISO-8859-1")).getOrElse("")
    else post.body
    println(s"POST ${post.path} ${post.contentType}\n$shown")
    posts.put(post)
    val answer = """{"status":"accepted"}""".getBytes("UTF-8")
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, answer.length)
    exchange.getResponseBody.write(answer)
    exchange.close()
  })
  server.start()

  def url(path: String): String = s"http://localhost:${server.getAddress.getPort}$path"
}

object Orchestrator {
  /** Arguments: port. */
  def main(args: Array[String]): Unit = {
    val orchestrator = new Orchestrator(args(0).toInt)
    println(s"Orchestrator stand-in listening at ${orchestrator.url("/")}")
  }
}
