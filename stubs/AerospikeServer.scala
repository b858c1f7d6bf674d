// Stand-in for an Aerospike Community Edition server: it answers info requests in the wire form
// (8-byte header: version 2, type 1, 48-bit body length) with the values it was given.
package stubs

import java.io.{ DataInputStream, DataOutputStream }
import java.net.ServerSocket
import java.nio.charset.StandardCharsets.UTF_8

import scala.util.Try

object AerospikeServer {
  val Edition = "Aerospike Community Edition"

  // Port 0 takes a free port; read it with getLocalPort.
  def start(port: Int, values: Map[String, String]): ServerSocket = {
    val server = new ServerSocket(port)
    val answers = values + ("edition" -> Edition)
    val thread = new Thread(() => while (!server.isClosed) Try(server.accept()).foreach { socket =>
      Try {
        val in = new DataInputStream(socket.getInputStream)
        val body = new Array[Byte]((in.readLong() & 0xFFFFFFFFFFFFL).toInt)
        in.readFully(body)
        val reply = new String(body, UTF_8).split("\n").filter(_.nonEmpty)
          .map(name => s"$name\t${answers.getOrElse(name, "")}\n").mkString.getBytes(UTF_8)
        val out = new DataOutputStream(socket.getOutputStream)
        out.writeLong(2L << 56 | 1L << 48 | reply.length)
        out.write(reply)
        out.flush()
      }
      socket.close()
    })
    thread.setDaemon(true)
    thread.start()
    server
  }

  // Usage: AerospikeServer port [name=value ...]
  def main(args: Array[String]): Unit = {
    val values = args.tail.map(_.split("=", 2)).map { case Array(name, value) => name -> value }
    val server = start(args(0).toInt, values.toMap)
    println(s"stand-in Aerospike server on port ${server.getLocalPort}")
    Thread.currentThread().join()
  }
}
