/*
 * Runs each trainer's main on the sample CSV into a fresh temporary directory, then loads the
 * saved PipelineModel. It transforms one high-load and one low-load vector and expects the labels
 * big then small. Training's vectors carry four features, and TrainingGetFromKafka's carry two:
 * cpu load and level.
 */
package com.welsatec.spark

import java.nio.file.Files

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Each trainer's main fits on the sample CSV; its saved model must tell a high cpu_load from a low one. */
class TrainingTest {

  private def train(main: Array[String] => Unit, highAndLow: Seq[Array[Double]]): Seq[String] = {
    val model = Files.createTempDirectory("model").resolve("saved").toString
    main(Array("dev", "data/training.csv", model))
    // Reuses the session that main left running.
    val spark = SparkSession.active
    import spark.implicits._
    // Tuple1 gives toDF a one-column frame named features.
    val rows = highAndLow.map(v => Tuple1(Vectors.dense(v))).toDF("features")
    // collect keeps row order, so labels line up with highAndLow.
    PipelineModel.load(model).transform(rows).select("predictedLabel").as[String].collect().toSeq
  }

  @Test
  def trainingSavesModelOfFourFeatures(): Unit =
    assertEquals(Seq("il_vCDN_big", "il_vCDN_small"),
      train(Training.main, Seq(Array(92e6, 0.93, 33.0, 0.0), Array(9e6, 0.08, 7.0, 0.0))))

  @Test
  def trainingGetFromKafkaSavesModelOfCpuLoadAndLevel(): Unit =
    assertEquals(Seq("il_vCDN_big", "il_vCDN_small"),
      train(TrainingGetFromKafka.main, Seq(Array(0.93, 0.0), Array(0.08, 0.0))))
}
