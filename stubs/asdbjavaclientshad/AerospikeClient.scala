// Stand-in for the Aerospike Java client, shaded as asdbjavaclientshad: only what
// ServerConfigProbeUtil calls. Info.request really asks the node over TCP, in the info wire form.
package asdbjavaclientshad

import java.io.{ DataInputStream, DataOutputStream }
import java.net.Socket
import java.nio.charset.StandardCharsets.UTF_8

class Node(val host: String, val port: Int)

class AerospikeClient(host: String, port: Int) {
  def getNodes(): Array[Node] = Array(new Node(host, port))
}

object Info {
  // The policy is not used.
  def request(policy: AnyRef, node: Node, name: String): String = request(node, name)

  // Sends "name\n" behind an 8-byte header (version 2, type 1, 48-bit length); the reply body
  // is "name\tvalue\n".
  def request(node: Node, name: String): String = {
    val socket = new Socket(node.host, node.port)
    try {
      val body = (name + "\n").getBytes(UTF_8)
      val out = new DataOutputStream(socket.getOutputStream)
      out.writeLong(2L << 56 | 1L << 48 | body.length)
      out.write(body)
      out.flush()
      val in = new DataInputStream(socket.getInputStream)
      val reply = new Array[Byte]((in.readLong() & 0xFFFFFFFFFFFFL).toInt)
      in.readFully(reply)
      new String(reply, UTF_8).stripSuffix("\n").split("\t", 2)(1)
    } finally socket.close()
  }
}
