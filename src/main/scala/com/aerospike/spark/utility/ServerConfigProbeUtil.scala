/*
 * Asks an Aerospike cluster about itself through info commands and turns the replies into
 * decisions for the connector. The feature-key check picks a random node, parses its reply into a
 * key-to-value map, and throws one of the two sealed exceptions unless the edition reply equals EE
 * and a Spark-related key is set to true. The version gates read the version from the first node
 * and compare it part by part with a fixed threshold. The index lister queries the first node for
 * one namespace.
 */
package com.aerospike.spark.utility

import asdbjavaclientshad.{ AerospikeClient, Info }
import org.apache.spark.internal.Logging

import scala.util.{ Failure, Random, Success, Try }

object ServerConfigProbeUtil extends Logging {

  def isBooleanBinSupported(client: AerospikeClient): Boolean = {
    compareVersions(getServerVersion(client), BooleanSupportVersion) >= 0
  }

  /**
   * A true value for any one of these keys in the feature-key reply is enough to pass validation.
   */
  val SparkFeatureKeys = Set("raf-realtime-analysis-framework", "spark-connector")
  val EE = "Aerospike Enterprise Edition"
  val ValidUntilDate = "valid-until-date"
  val CommunityEdition = "Aerospike Community Edition"
  val BooleanSupportVersion = "5.6.0.0"

  val filtersSupportVersion = "5.2.0.2"

  val SecondaryIndexSupportVersion = "6.0.0.0"
  //BatchWrite Support started from version 6.0.0.0
  val BatchWriteSupportVersion = "6.0.0.0"

  /**
   * Sealed, so a match on it has only the two case classes below to cover.
   */
  sealed trait FeatureKeyException extends Throwable

  case class UnsupportedCommunityEdition(errMessage: String) extends FeatureKeyException

  case class SparkFeatureNotSupported(errMessage: String) extends FeatureKeyException

  def validateFeatureKeyWithServer(client: AerospikeClient): Unit = {
    val allNodes = client.getNodes().toSeq
    val random = new Random()
    val randomNode = allNodes(random.nextInt(allNodes.size))
    val features = Info.request(null, randomNode, "feature-key")
    // The reply is split into ';' entries and each entry into key and value around '='; if a key
    // repeats, the later entry replaces the earlier one in the map.
    val featureKeyInfo = features
      .split(";")
      .map(_.split("="))
      .map(item => (item(0).trim, item(1).trim)).toMap
    val isServerEnterprise = Info.request(randomNode, "edition").equals(EE)
    if (isServerEnterprise) {
      // check features if one of the desired features is available, return success, else failure.
      val sparkKeys = featureKeyInfo.keySet.intersect(SparkFeatureKeys)
      // Reads each matching key's value as a Boolean and combines them with OR, so a single true
      // value is enough.
      val atleastOneSparkKeyEnabled = sparkKeys
        .map(key => featureKeyInfo(key).toBoolean)
        .reduceLeft((x1, x2) => x1 || x2)
      if (!atleastOneSparkKeyEnabled)
        throw SparkFeatureNotSupported("unlicensed server")
      logInfo("feature verification was successful on server side")
    } else {
      throw UnsupportedCommunityEdition("unlicensed server")
    }
  }

  def getFeatureString(aerospikeClient: AerospikeClient): String = {
    val nodes = aerospikeClient.getNodes()
    require(nodes.nonEmpty)
    Info.request(nodes(0), "features")
  }

  def getServerVersion(client: AerospikeClient) = {
    // The version string is the fifth whitespace-separated token of the first node's reply.
    Info.request(null, client.getNodes()(0), "version").split("\\s")(4)
  }

  /**
    * compares semantic version
    *
    * @return -1 if version1 < version2 , 0 if version1 = version2  , 1  if version1 >  version2
    */
  def compareVersions(version1: String, version2: String): Int = {
    var comparisonResult = 0
    val version1Splits = version1.split("\\.")
    val version2Splits = version2.split("\\.")
    val maxLengthOfVersionSplits = Math.max(version1Splits.length, version2Splits.length)
    var stop = false
    // The stop flag ends the comparison at the first part that differs, so later parts cannot
    // change the result.
    for (i <- 0 until maxLengthOfVersionSplits if !stop) {
      val v1 = if (i < version1Splits.length) {
        Try(version1Splits(i).toInt) match {
          case Failure(exception) =>
            logDebug(s"found non numerical token:${version1Splits(i)} in version:${version1}")
            0
          case Success(value) => value
        }
      } else
        0
      val v2 = if (i < version2Splits.length) {
        Try(version2Splits(i).toInt) match {
          case Failure(exception) =>
            logDebug(s"found non numerical token:${version2Splits(i)} in version:${version2}")
            0
          case Success(value) => value
        }
      } else 0
      val compare = v1.compareTo(v2)
      if (compare != 0) {
        comparisonResult = compare
        stop = true
      }
    }
    comparisonResult
  }

  def isFilterExpressionSupported(client: AerospikeClient): Boolean = {
    compareVersions(getServerVersion(client), filtersSupportVersion) >= 0
  }

  def batchWriteSupported(client: AerospikeClient): Boolean = {
    compareVersions(getServerVersion(client), BatchWriteSupportVersion) >= 0
  }

  def isSecondaryIndexSupported(client: AerospikeClient): Boolean = {
    compareVersions(getServerVersion(client), SecondaryIndexSupportVersion) >= 0
  }

  /**
   * The namespace defaults to "test" and is trimmed before it is put into the query.
   */
  def sindexList(client: AerospikeClient, nameSpace: String = "test"): Seq[String] = {
    val nodes = client.getNodes()
    require(nodes.nonEmpty, "found server nodes empty")
    require(nameSpace.trim.nonEmpty, "cleaned namespace is empty")
    val queryString = s"sindex/${nameSpace.trim}"
    // Empty entries are dropped and the rest are sorted as strings, so the order does not depend
    // on the order of the server reply.
    val sIndices = Info.request(nodes(0), queryString).split(";").filter(_.nonEmpty).sorted
    logDebug("all indices sorted: " + sIndices.mkString(";"))
    sIndices
  }
}
