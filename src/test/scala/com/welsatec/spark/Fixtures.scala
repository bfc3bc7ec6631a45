package com.welsatec.spark

import java.net.InetSocketAddress
import java.nio.file.{Files, Path}
import java.util.Properties

import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.security.auth.SecurityProtocol
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.kafka.common.utils.Time
import org.apache.spark.sql.SparkSession
import org.apache.spark.streaming.StreamingContext
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}

/** What the streaming tests share: a real Kafka broker in this JVM, a trained model, the job in a thread. */
object Fixtures {
  val dir: Path = Files.createTempDirectory("streaming")

  /** Starts ZooKeeper and one Kafka broker on free ports; returns the broker's address. */
  def startBroker(): String = {
    val zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 16)
    zookeeper.startup(new ZooKeeperServer(dir.resolve("zookeeper").toFile, dir.resolve("zookeeper").toFile, 500))
    val props = new Properties()
    props.put("broker.id", "0")
    props.put("listeners", "PLAINTEXT://localhost:0")
    props.put("log.dirs", dir.resolve("kafka").toString)
    props.put("zookeeper.connect", s"localhost:${zookeeper.getLocalPort}")
    props.put("offsets.topic.replication.factor", "1")
    val broker = new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, None, false)
    broker.startup()
    s"localhost:${broker.boundPort(ListenerName.forSecurityProtocol(SecurityProtocol.PLAINTEXT))}"
  }

  def send(brokers: String, topic: String, lines: Seq[String]): Unit = {
    val props = new Properties()
    props.put("bootstrap.servers", brokers)
    val producer = new KafkaProducer[String, String](props, new StringSerializer, new StringSerializer)
    lines.foreach(line => producer.send(new ProducerRecord(topic, line)).get())
    producer.close()
  }

  def lines(file: String): Seq[String] = scala.io.Source.fromFile(file).getLines().toList

  /** Trains with a trainer's main on the sample CSV, then stops its context so the job can make its own. */
  def train(trainer: Array[String] => Unit): String = {
    val model = dir.resolve("model").toString
    trainer(Array("dev", "data/training.csv", model))
    SparkSession.active.stop()
    model
  }

  /** Runs a streaming program's main in a thread, as its own start would; stop() ends it. */
  def start(job: => Unit): Unit = new Thread(() => job).start()

  /** The JSON that the programs write for ns-1 at a level. */
  def aiml(level: String): String = s"""{"aiml":{"nsId":"ns-1","instantiationLevel":"$level"}}"""

  /** Waits up to two minutes for what a running job makes true. */
  def await(done: => Boolean): Unit = {
    val deadline = System.nanoTime() + 120e9.toLong
    while (!done && System.nanoTime() < deadline) Thread.sleep(200)
  }

  def stop(): Unit = StreamingContext.getActive().foreach(_.stop(stopSparkContext = true, stopGracefully = false))
}
