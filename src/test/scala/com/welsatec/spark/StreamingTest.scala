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
    // cpu 0.91, 0.12 and 0.85, then the status message il_vCDN_small
    Fixtures.send(brokers, "metrics", Fixtures.lines("data/metrics.jsonl"))
    Fixtures.start(Streaming.main(Array("dev", brokers, "metrics", model, "ns-1", "1", orchestrator.url("/aiml"), state.toString)))
    try {
      val posts = Seq.fill(3)(orchestrator.posts.poll(120, SECONDS))
      assertEquals(Seq("big", "small", "big").map(level => Post("/aiml", "application/json", Fixtures.aiml(s"il_vCDN_$level"))), posts)
      Fixtures.await(new String(Files.readAllBytes(state)) == "il_vCDN_small")
      assertEquals("il_vCDN_small", new String(Files.readAllBytes(state)))
    } finally Fixtures.stop()
  }
}
