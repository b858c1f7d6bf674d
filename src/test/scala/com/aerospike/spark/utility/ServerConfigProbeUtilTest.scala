/*
 * Tests ServerConfigProbeUtil's version comparison, feature probes, index listing and feature-key
 * check against a stub socket server that answers each info name from a fixed map. JUnit 4 builds
 * a fresh instance for each test, so every test gets its own server, which stop closes afterwards.
 */
package com.aerospike.spark.utility

import asdbjavaclientshad.AerospikeClient
import com.aerospike.spark.utility.ServerConfigProbeUtil._
import org.junit.Assert.{ assertEquals, assertFalse, assertThrows, assertTrue }
import org.junit.{ After, Test }
import stubs.AerospikeServer

class ServerConfigProbeUtilTest {
  /**
   * Port 0 takes a free port. The stub also answers edition with Community Edition, which
   * refusesCommunityEdition depends on.
   */
  private val server = AerospikeServer.start(0, Map(
    "version" -> "Aerospike Community Edition build 5.6.0.4",
    "features" -> "pscans;batch-index",
    "feature-key" -> "serial-number=1",
    "sindex/test" -> "ns=test:indexname=b;ns=test:indexname=a"))
  private val client = new AerospikeClient("127.0.0.1", server.getLocalPort)

  @After def stop(): Unit = server.close()

  @Test def comparesVersions(): Unit = {
    assertEquals(1, compareVersions("10.0", "9.9.9"))
    assertEquals(0, compareVersions("6.0", "6.0.0.0"))
    assertEquals(-1, compareVersions("5.2.0.2-rc1", "5.2.0.2"))
  }

  @Test def decidesSupportFromServerVersion(): Unit = {
    // The server answers version with a full build string, and only its trailing number is
    // expected back.
    assertEquals("5.6.0.4", getServerVersion(client))
    assertTrue(isBooleanBinSupported(client))
    assertTrue(isFilterExpressionSupported(client))
    assertFalse(batchWriteSupported(client))
    assertFalse(isSecondaryIndexSupported(client))
  }

  @Test def readsFeatureString(): Unit =
    assertEquals("pscans;batch-index", getFeatureString(client))

  @Test def listsSecondaryIndexesSorted(): Unit = {
    assertEquals(Seq("ns=test:indexname=a", "ns=test:indexname=b"), sindexList(client))
    // No sindex/bar value is configured, so the stub replies with an empty value, which must yield
    // an empty list.
    assertEquals(Seq(), sindexList(client, "bar"))
    assertThrows(classOf[IllegalArgumentException], () => sindexList(client, " "))
  }

  @Test def refusesCommunityEdition(): Unit =
    assertThrows(classOf[UnsupportedCommunityEdition], () => validateFeatureKeyWithServer(client))
}
