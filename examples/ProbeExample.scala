// Usage: ProbeExample host port [namespace]
// Prints what ServerConfigProbeUtil finds out about the Aerospike server at host:port.
import asdbjavaclientshad.AerospikeClient
import com.aerospike.spark.utility.ServerConfigProbeUtil._

object ProbeExample {
  def main(args: Array[String]): Unit = {
    // Every probe below goes through this client. args(0) is the host and args(1) the port, so a
    // missing argument or a non-numeric port throws before any request is sent.
    val client = new AerospikeClient(args(0), args(1).toInt)
    println(s"server version: ${getServerVersion(client)}")
    println(s"features: ${getFeatureString(client)}")
    println(s"boolean bins: ${isBooleanBinSupported(client)}")
    println(s"filter expressions: ${isFilterExpressionSupported(client)}")
    println(s"batch writes: ${batchWriteSupported(client)}")
    println(s"secondary indexes: ${isSecondaryIndexSupported(client)}")
    // A third argument names the namespace whose indexes are listed. With only two arguments, the
    // one-argument overload is used.
    val indexes = if (args.length > 2) sindexList(client, args(2)) else sindexList(client)
    println(s"indexes of the namespace: ${indexes.mkString(", ")}")
    try {
      validateFeatureKeyWithServer(client)
      println("feature key: accepted")
    } catch {
      // Only FeatureKeyException is caught here; any other exception escapes main.
      case e: FeatureKeyException => println(s"feature key refused: ${e.getClass.getSimpleName}")
    }
  }
}
