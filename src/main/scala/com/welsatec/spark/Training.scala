/*
 * Trains a random-forest classifier from a headerless CSV of five columns and saves it as a
 * pipeline model for the streaming job. The current level is indexed alphabetically outside the
 * pipeline, while the label indexer, vector indexer, forest and label converter are fitted
 * together, so the saved model's first stage holds the target level names. args(0) selects a
 * config section, args(1) is the CSV path and args(2) the output path.
 */
package com.welsatec.spark

import com.typesafe.config.ConfigFactory
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

import org.apache.spark.ml.Pipeline
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.classification.RandomForestClassifier
import org.apache.spark.ml.feature._

object Training {

  def main(args: Array[String]): Unit = {
    Logger.getLogger("org").setLevel(Level.ERROR)

    val conf = ConfigFactory.load()
    // access to config file
    val envProps = conf.getConfig(args(0))

    val spark = SparkSession.builder()
      .appName("TrainingApp")
      .getOrCreate()
    import spark.implicits._

    // Without a header every column is read as a string named _c0 to _c4.
    val data = spark.read
      .csv(args(1))

    val df = data.withColumn("ingress_traffic_bps", $"_c0".cast(DoubleType))
      .withColumn("cpu_load", $"_c1".cast(DoubleType))
      .withColumn("processing_time_ms", $"_c2".cast(DoubleType))
      .withColumn("current_instantiation_level", $"_c3".cast(StringType))
      .withColumn("target_instantiation_level", $"_c4".cast(StringType))

    // The filtered rows are only displayed; the steps below use the unfiltered df.
    df.filter(row => {!row.mkString("").isEmpty || row.length <= 0}).show(false)

    //Start pipeline stages
    // Alphabetical, so the streaming programs get the same indexes from the model's level names.
    val indexed = new StringIndexer()
      .setInputCol("current_instantiation_level")
      .setOutputCol("current_instantiation_levelIndex")
      .setStringOrderType("alphabetAsc")
      .fit(df)
      .transform(df)

    // With the default frequency ordering, the most common target level gets index 0.
    val labelIndexer = new StringIndexer()
      .setInputCol("target_instantiation_level")
      .setOutputCol("indexedLabel")
      .fit(indexed)

    val assembler = new VectorAssembler()
      .setInputCols(Array("ingress_traffic_bps", "cpu_load", "processing_time_ms", "current_instantiation_levelIndex"))
      .setOutputCol("features")

    val transformed_data = assembler
      .transform(indexed)

    // Features with at most four distinct values, such as a level index over four levels, are
    // treated as categorical.
    val featureIndexer = new VectorIndexer()
      .setInputCol("features")
      .setOutputCol("indexedFeatures")
      .setMaxCategories(4)
      .fit(transformed_data)

    // Train a RandomForest model.
    val rf = new RandomForestClassifier()
      .setLabelCol("indexedLabel")
      .setFeaturesCol("indexedFeatures")
      .setNumTrees(10)

    // Convert indexed labels back to original labels.
    val labelConverter = new IndexToString()
      .setInputCol("prediction")
      .setOutputCol("predictedLabel")
      .setLabels(labelIndexer.labels)

    // Chain indexers and forest in a Pipeline.
    val pipeline = new Pipeline()
    // Order matters: each stage reads the column the previous one writes, from indexedLabel
    // through prediction to predictedLabel.
    pipeline
      .setStages(Array(
        labelIndexer
        , featureIndexer
        , rf
        , labelConverter
      ))

    // Train model. This also runs the indexers.
    val model = pipeline.fit(transformed_data)

    // The streaming job loads this path as its third argument.
    model.save(args(2))
  }
}
