/*
 * Checks the Streaming job end to end against an in-JVM Kafka broker and the stub orchestrator.
 * Training runs first and stops its Spark session so the job can build its own. The job then posts
 * one JSON level per metric line, and stores the level from the status message in the state file.
 * A later middle load must keep that stored level.
 */
package com.welsatec.spark

import java.nio.file.Files
import java.util.concurrent.TimeUnit.SECONDS

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.{Orchestrator, Post}

class StreamingTest {

  @Test
  def postsEachPredictionThenStoresTheStatusLevel(): Unit = {
    val brokers = Fixtures.startBroker()
    val model = Fixtures.train(TrainingGetFromKafka.main)
    val orchestrator = new Orchestrator(0)
    val state = Fixtures.dir.resolve("level.txt")
    // cpu 0.91, 0.12, 0.85 and 0.5, then the status message il_vCDN_small; the job starts at il_vCDN_big,
    // and a middle load keeps the current level
    Fixtures.send(brokers, "metrics", Fixtures.lines("data/metrics.jsonl"))
    Fixtures.start(Streaming.main(Array("dev", brokers, "metrics", model, "ns-1", "1", orchestrator.url("/aiml"), state.toString)))
    try {
      // Seq.fill polls four times in order; a poll that times out yields null and fails the
      // comparison.
      val posts = Seq.fill(4)(orchestrator.posts.poll(120, SECONDS))
      assertEquals(Seq("big", "small", "big", "big").map(level => Post("/aiml", "application/json", Fixtures.aiml(s"il_vCDN_$level"))), posts)
      // await gives up after two minutes without failing, so the assert below reports a stale
      // file.
      Fixtures.await(new String(Files.readAllBytes(state)) == "il_vCDN_small")
      assertEquals("il_vCDN_small", new String(Files.readAllBytes(state)))
      // The middle load again, now at il_vCDN_small
      Fixtures.send(brokers, "metrics", Fixtures.lines("data/metrics.jsonl").slice(3, 4))
      assertEquals(Post("/aiml", "application/json", Fixtures.aiml("il_vCDN_small")), orchestrator.posts.poll(60, SECONDS))
    } finally Fixtures.stop()
  }
}
