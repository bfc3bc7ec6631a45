/*
 * Runs a Spark Streaming job that reads JSON messages from a Kafka topic in 5-second batches,
 * turns each batch into the four feature columns used in training, and classifies them with a
 * saved pipeline model. Arguments are positional: args(0) names the config section holding
 * bootstrap.server, args(1) the topic, args(2) the model path, and args(3) the first field of each
 * JSON record printed. For each non-empty batch it prints the schema, the features, the
 * predictions, an accuracy against the messages' own target level, and one JSON line per predicted
 * label. The model is loaded once and shared by every batch.
 */
package com.welsatec.spark

import com.typesafe.config.ConfigFactory
import org.apache.spark.{SparkConf}
import org.apache.spark.streaming._
import org.apache.spark.streaming.kafka010._
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.spark.sql.{SparkSession}
import org.apache.spark.sql.types._

import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator
import org.apache.spark.ml.feature.{StringIndexerModel, VectorAssembler}
import org.apache.spark.ml._

object StreamingGetFromKafka {
  def main(args: Array[String]): Unit = {
    Logger.getLogger("org").setLevel(Level.ERROR)

    val conf = ConfigFactory.load()
    // access to config file
    val envProps = conf.getConfig(args(0))
    // define batch duration
    val SPARK_BATCH_DURATION = 5;

    // create spark configuration object
    val sparkConf = new SparkConf().setAppName("StreamingApp")
    // local[2] unless a master is given, as spark-submit's --master gives one.
    sparkConf.setIfMissing("spark.master", "local[2]")

    // create spark streaming context
    val sparkStreamingContext = new StreamingContext(sparkConf, Seconds(SPARK_BATCH_DURATION))

    // getOrCreate picks up the SparkContext the StreamingContext already started, so batch RDDs
    // and DataFrames share one context.
    val spark = SparkSession.builder()
      .config(sparkConf)
      .getOrCreate()
    import spark.implicits._

    // Kafka consumer parameters
    val kafkaParams = scala.collection.mutable.Map[String, Object](
      "bootstrap.servers" -> envProps.getString("bootstrap.server"),
      "key.deserializer" -> classOf[StringDeserializer],
      "value.deserializer" -> classOf[StringDeserializer],
      "group.id" -> "group_id_1",
      "auto.offset.reset" -> "earliest",
      "enable.auto.commit" -> (false: java.lang.Boolean)
    )

    // Subscribes to a single topic, the name given as the second argument.
    val topicsSet = Array(args(1))
    // Create direct kafka stream with brokers and topics
    val kafkaStream = KafkaUtils.createDirectStream[String, String](
      sparkStreamingContext,
      LocationStrategies.PreferConsistent,
      ConsumerStrategies.Subscribe[String, String](topicsSet, kafkaParams)
    )

    // Loaded on the driver before the stream starts, so every batch reuses the same fitted stages.
    val model = PipelineModel.load(args(2));

    // Get the messages on value
    kafkaStream.map(_.value().toString()).foreachRDD { rdd =>{

      // An empty batch would give a DataFrame with no columns, so the main.temp lookups below
      // could not resolve.
      if (!rdd.isEmpty) {
        val data = spark.read.option("multiline",true).json(rdd)
        data.printSchema()
        // Maps the message fields onto the training column names, e.g. main.temp becomes
        // ingress_traffic_bps and weather.main becomes the target level.
        val df = data.withColumn("ingress_traffic_bps", $"main.temp".cast(DoubleType))
          .withColumn("cpu_load", $"main.temp_max".cast(DoubleType))
          .withColumn("processing_time_ms", $"main.temp_min".cast(DoubleType))
          .withColumn("current_instantiation_level", $"name".cast(StringType))
          .withColumn("target_instantiation_level", $"weather.main".cast(StringType))

        // Indexed as in training: alphabetically over the level names of the model's label indexer.
        val indexed = new StringIndexerModel(model.stages(0).asInstanceOf[StringIndexerModel].labels.sorted)
          .setInputCol("current_instantiation_level")
          .setOutputCol("current_instantiation_levelIndex")
          .transform(df)

        // Same inputs in the same order as in Training, because the forest reads features by
        // position in the vector.
        val assembler = new VectorAssembler()
          .setInputCols(Array("ingress_traffic_bps", "cpu_load", "processing_time_ms", "current_instantiation_levelIndex"))
          .setOutputCol("features")

        // Drops the raw JSON columns, leaving only the derived feature and level columns for
        // display and prediction.
        val transformed_data = assembler
          .transform(indexed)
          .drop("base", "cod", "coord", "dt", "id", "main", "name", "rain", "sys", "timezone", "visibility",
          "clouds", "wind", "weather")

        transformed_data.show(false)

        // Make predictions.
        val predictions = model.transform(transformed_data)

        // Select example rows to display.
        predictions.select("predictedLabel", "target_instantiation_level", "features").show(500, false)

        // Collect the predicted labels as a comma separated list.
        val send_prediction_data_old = predictions.select("predictedLabel").collectAsList().toString.replaceAll("[\\[\\]]","")
        // Example: collectAsList gives "[[a], [b]]", stripping brackets gives "a, b", and
        // splitting and trimming yields "a" and "b", each as a character list.
        val send_prediction_data = send_prediction_data_old.split(",").map(_.trim().toList);
        println("Prediction value: " + send_prediction_data.map(_.mkString).mkString(", "))

        // Compute accuracy and test error.
        val evaluator = new MulticlassClassificationEvaluator()
          .setLabelCol("indexedLabel")
          .setPredictionCol("prediction")
          .setMetricName("accuracy")
        // Scores the forest's prediction against indexedLabel, which the model's first stage
        // builds from each message's target level.
        val accuracy = evaluator.evaluate(predictions)
        println("Accuracy: " + accuracy)
        println("Test Error = " + (1.0 - accuracy))

        // Printed once per batch with a fixed level name, before the per-prediction records.
        val p = AIMLClass(Aiml(args(3), "il_vCDN_big"))
        implicit val formats = net.liftweb.json.DefaultFormats
        val jsonString = net.liftweb.json.Serialization.write(p)
        println(jsonString)

        // Prints one JSON record per predicted label, in the order the rows were collected.
        send_prediction_data.foreach { name => {
          val p = AIMLClass(Aiml(args(3), name.mkString))
          implicit val formats = net.liftweb.json.DefaultFormats
          val jsonString = net.liftweb.json.Serialization.write(p)
          println(jsonString)
          }
        }

      }
    }}
    // Started only after foreachRDD is registered; awaitTermination then blocks main until the
    // stream stops.
    sparkStreamingContext.start()
    sparkStreamingContext.awaitTermination()

  }
}
