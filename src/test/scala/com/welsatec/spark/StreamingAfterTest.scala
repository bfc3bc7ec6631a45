package com.welsatec.spark

import java.net.URLEncoder
import java.util.concurrent.TimeUnit.SECONDS

import org.junit.jupiter.api.Assertions.{assertEquals, assertNull}
import org.junit.jupiter.api.Test
import stubs.Orchestrator

class StreamingAfterTest {

  private def metric(cpu: String) =
    s"""{"metric":{"__name__":"VcpuUsageMean","nsId":"ns-1","vnfdId":"vnf-1"},"value":[1589546766.1,"$cpu"],"type_message":"metric"}"""

  private def form(level: String) = "JSON=" + URLEncoder.encode(Fixtures.aiml(level), "ISO-8859-1")

  @Test
  def postsOnlyTheNewLevelWhenItChanges(): Unit = {
    val brokers = Fixtures.startBroker()
    val model = Fixtures.train(TrainingGetFromKafka.main)
    val orchestrator = new Orchestrator(0)
    // The job starts at il_vCDN_big, and a batch's rows are all predicted from the level stored when it
    // began: the low load gives il_vCDN_small, the middle one keeps il_vCDN_big.
    Fixtures.send(brokers, "metrics", Seq(metric("0.12"), metric("0.5")))
    Fixtures.start(StreamingAfter.main(Array("dev", brokers, "metrics", model, "ns-1", "1", orchestrator.url("/aiml"),
      Fixtures.dir.resolve("level.txt").toString)))
    try {
      assertEquals(form("il_vCDN_small"), orchestrator.posts.poll(120, SECONDS).body)
      assertEquals(form("il_vCDN_big"), orchestrator.posts.poll(60, SECONDS).body)
      Fixtures.send(brokers, "metrics", Seq(metric("0.08")))
      assertEquals(form("il_vCDN_small"), orchestrator.posts.poll(60, SECONDS).body)
      assertNull(orchestrator.posts.poll(3, SECONDS))
    } finally Fixtures.stop()
  }
}
