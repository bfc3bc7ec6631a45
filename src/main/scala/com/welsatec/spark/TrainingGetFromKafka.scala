/*
 * Trains and saves the same four-stage random-forest pipeline as Training, but from only two
 * features: the CPU load in column _c1 and the alphabetical index of the current level in _c3,
 * with _c4 as the label. Rows whose categorical feature values were not seen while fitting the
 * vector indexer are skipped instead of failing. Arguments match Training: config section, CSV
 * path and model output path.
 */
package com.welsatec.spark

import com.typesafe.config.ConfigFactory
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

import org.apache.spark.ml.Pipeline
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.classification.RandomForestClassifier
import org.apache.spark.ml.feature._

object TrainingGetFromKafka {

  def main(args: Array[String]): Unit = {
    Logger.getLogger("org").setLevel(Level.ERROR)

    val conf = ConfigFactory.load()
    // access to config file
    val envProps = conf.getConfig(args(0))

    val spark = SparkSession.builder()
      .appName("TrainingApp")
      .getOrCreate()
    import spark.implicits._

    val data = spark.read
      .csv(args(1))

    // Only three columns are cast; the other CSV columns stay as strings and are not used as
    // features.
    val df = data.withColumn("cpu_load", $"_c1".cast(DoubleType))
        .withColumn("current_instantiation_level", $"_c3".cast(StringType))
        .withColumn("target_instantiation_level", $"_c4".cast(StringType))

    df.filter(row => {!row.mkString("").isEmpty || row.length <= 0}).show(false)

    // Shows the first 20 rows of the unfiltered data.
    df.show(20)

    /******************INIT PIP LINE */
    // Alphabetical, so the streaming programs get the same indexes from the model's level names.
    val indexed = new StringIndexer()
      .setInputCol("current_instantiation_level")
      .setOutputCol("current_instantiation_levelIndex")
      .setStringOrderType("alphabetAsc")
      .fit(df)
      .transform(df)

    val labelIndexer = new StringIndexer()
      .setInputCol("target_instantiation_level")
      .setOutputCol("indexedLabel")
      .fit(indexed)

    // The feature vector holds two entries, CPU load first and level index second.
    val assembler = new VectorAssembler()
      .setInputCols(Array("cpu_load", "current_instantiation_levelIndex"))
      .setOutputCol("features")

    val transformed_data = assembler
      .transform(indexed)

     transformed_data.show(20, false)

        // The skip setting drops rows carrying unseen category values when the fitted indexer
        // transforms them.
        val featureIndexer = new VectorIndexer()
          .setInputCol("features")
          .setOutputCol("indexedFeatures")
          .setHandleInvalid("skip")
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
    pipeline
      .setStages(Array(
        labelIndexer
        , featureIndexer
        , rf
        , labelConverter
      ))

    // Train model. This also runs the indexers.
    val model = pipeline.fit(transformed_data)

    // Saved in the same layout as Training, so the model's first stage is again the label indexer.
    model.save(args(2))

  }
}
