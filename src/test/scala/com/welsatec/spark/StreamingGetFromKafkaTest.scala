package com.welsatec.spark

import java.io.ByteArrayOutputStream

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StreamingGetFromKafkaTest {

  @Test
  def printsOneLinePerPrediction(): Unit = {
    val brokers = Fixtures.startBroker()
    // ConfigFactory.load reads system properties over application.conf.
    System.setProperty("dev.bootstrap.server", brokers)
    val model = Fixtures.train(Training.main)
    // cpu 0.91 at il_vCDN_small, 0.08 at il_vCDN_big, then 0.5 at il_vCDN_big, which a middle load keeps
    Fixtures.send(brokers, "levels", Fixtures.lines("data/weather.jsonl"))
    val out = new ByteArrayOutputStream()
    Fixtures.start(Console.withOut(out)(StreamingGetFromKafka.main(Array("dev", "levels", model, "ns-1"))))
    try {
      def printed = out.toString("UTF-8").linesIterator.filter(_.startsWith("{\"aiml\"")).toList
      Fixtures.await(printed.size >= 4)
      // First the line printed once a batch, then one a predicted row.
      assertEquals(Seq("big", "big", "small", "big").map(level => Fixtures.aiml(s"il_vCDN_$level")), printed)
    } finally Fixtures.stop()
  }
}
