/*
 * Runs a Spark Streaming job that reads JSON messages from a Kafka topic and keeps a current
 * instantiation level in a small text file that all batches share. Each metric message is split
 * into time and CPU-mean rows, paired with the level read from that file, and run through a saved
 * pipeline model. Each predicted label is posted as JSON over HTTP and written back to the file as
 * the new level. Status messages in a batch overwrite the file with the level they report.
 */
package com.welsatec.spark

import org.apache.spark._
import org.apache.spark.streaming._
import org.apache.spark.sql.SparkSession
import org.apache.http.client.methods.HttpPost
import com.typesafe.config.ConfigFactory
import org.apache.log4j.{Level, Logger}

import scala.io.Source
import java.io._
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.entity.StringEntity


object Streaming {
  def main(args: Array[String]): Unit = {

    import org.apache.kafka.common.serialization.StringDeserializer

    import org.apache.spark.streaming.kafka010._
    import org.apache.spark.sql.functions._
    import org.apache.spark.sql.types._
    import org.apache.spark.ml.feature.StringIndexerModel
    import org.apache.spark.ml.feature.VectorAssembler
    import org.apache.spark.ml.PipelineModel
    import net.liftweb.json._
    import net.liftweb.json.Serialization.write
    import scala.collection.mutable.Map

    Logger.getLogger("org").setLevel(Level.ERROR)

    val conf = ConfigFactory.load()
    // Arguments are positional: 0 names a config section, 1 the Kafka brokers, 2 the topic, 3 the
    // model path, 4 a value sent with each prediction, 5 the batch seconds, 6 the POST URL and 7
    // the state file; a missing one throws ArrayIndexOutOfBoundsException.
    val envProps = conf.getConfig(args(0))
    val SPARK_BATCH_DURATION = args(5)

    val sparkConf = new SparkConf().setAppName("StreamingApp").setIfMissing("spark.master", "local[2]")
    // The batch length string goes through toLong, so a non-numeric value throws
    // NumberFormatException.
    val sparkStreamingContext = new StreamingContext(sparkConf, Seconds(SPARK_BATCH_DURATION.toLong))
    val spark = SparkSession.builder.config(sparkConf).getOrCreate()

    val kafkaParams = Map[String, Object](
      "bootstrap.servers" -> args(1),
      "key.deserializer" -> classOf[StringDeserializer],
      "value.deserializer" -> classOf[StringDeserializer],
      "group.id" -> "group_id_1",
      "auto.offset.reset" -> "earliest",
      "enable.auto.commit" -> (false: java.lang.Boolean)
    )
    val topicsSet = Array(args(2))

    val state_file = args(7)
    println(state_file)
    val current_instantiation_level = "il_vCDN_big"
    // Persist the current instantiation level to the state file
    new PrintWriter(state_file) { write(current_instantiation_level); close }

    val post = new HttpPost(args(6))

    val kafkaStream = KafkaUtils.createDirectStream(
      sparkStreamingContext, LocationStrategies.PreferConsistent,
      ConsumerStrategies.Subscribe[String, String](topicsSet, kafkaParams))

    import spark.implicits._
    val model = PipelineModel.load(args(3))

    kafkaStream.map(record => (record.value().toString)).foreachRDD(rdd => {
      if (!rdd.isEmpty) {
        val data = spark.read.option("multiline",true).json(rdd)

        println(s"--- READING THE DATA FROM KAFKA ---")

        // The metric branch runs before the status branch below, so a status message in the same
        // batch overrides the level predicted here.
        if (data.filter($"type_message".isin("metric")).count() > 0) {
          val df = data.filter($"type_message".contains("metric"))

          val removeDoubleQuotes = udf((s: String) => s.replace("\"", " "))

          // selectExpr keeps only the split value, so the metric_* columns do not reach the
          // output; for value text [t1,"0.5", t2,"0.7"], substring drops the outer characters, the
          // split on comma-plus-whitespace explodes into t1,"0.5" and t2,"0.7", and each gives
          // time t1 and a CPU text whose quotes become spaces before the double cast.
          val output = df.withColumn("metric_name", $"metric.__name__".cast(StringType))
            .withColumn("metric_nsId", $"metric.nsId".cast(StringType))
            .withColumn("metric_vnfId", $"metric.vnfdId".cast(StringType))
            .withColumn("type_message", $"type_message".cast(StringType))
            .withColumn("value", $"value".cast(StringType))
            .selectExpr("split(substring(value, 2, length(value) - 2), ',\\s+') as value")
            .withColumn("value", explode($"value"))
            .withColumn("value", split($"value", ","))
            .withColumn("time", $"value" (0))
            .withColumn("VcpuUsageMean", $"value" (1))
            .withColumn("VcpuUsageMean", removeDoubleQuotes($"VcpuUsageMean"))
            .withColumn("VcpuUsageMean", $"VcpuUsageMean".cast(DoubleType))
            .drop("value")

          val source = Source.fromFile(state_file)
          // The file is read again for every batch because an earlier prediction or status message
          // may have rewritten it.
          val current_instantiation_level = try source.mkString finally source.close()
          val df2 = output.select(col("VcpuUsageMean"), col("time"), lit(current_instantiation_level).as("current_instantiation_level"))
          // Indexed as in training: alphabetically over the level names of the model's label indexer.
          val indexer = new StringIndexerModel(model.stages(0).asInstanceOf[StringIndexerModel].labels.sorted).setInputCol("current_instantiation_level").setOutputCol("current_instantiation_levelIndex")
          // A level missing from the labels makes the indexer's default invalid-value handling
          // fail once the rows are evaluated.
          val df3 = indexer.transform(df2)
          // The model receives a two-element features vector with the CPU mean first and the level
          // index second.
          val assembler = new VectorAssembler().setInputCols(Array("VcpuUsageMean", "current_instantiation_levelIndex"))
            .setOutputCol("features")
          val transformed_data = assembler.transform(df3)

          //Compute predictions based on unseen data
          val predictions = model.transform(transformed_data)
          println(s"--------- OUTPUTING MODEL PREDICTIONS ------------")
          predictions.select("predictedLabel", "features").show(false)

          // Predictions are collected to the driver, and each Row prints as [label], which is why
          // the brackets are stripped below.
          val send_prediction_data = predictions.select("predictedLabel").collectAsList().toArray()
          for (name <- send_prediction_data) {
            val new_name = name.toString.replaceAll("[\\[\\]]", "")
            val p = new AIMLClass(Aiml(args(4), new_name))

            implicit val formats = DefaultFormats

            val jsonString = write(p)
            println(jsonString)

            // A single HttpPost serves every label: only its entity is replaced, and a new client
            // is created for each request and shut down after it.
            post.setEntity(new StringEntity(jsonString))
            //Set the Content-type
            post.setHeader("Content-type", "application/json")
            val client = new DefaultHttpClient
            val response = client.execute(post)
            println("--- POSTED: RESPONSE HEADERS ---")
            response.getAllHeaders.foreach(arg => println(arg))

            println("--- POSTED: RESPONSE BODY ---")
            // Get hold of the response entity
            val entity = response.getEntity
            var content = ""
            if (entity != null) {
              val inputStream = entity.getContent()
              content = scala.io.Source.fromInputStream(inputStream).getLines().mkString
              println(content);
              inputStream.close
            }
            client.getConnectionManager.shutdown()

            // Every prediction overwrites the file, so after the loop it holds the last row's
            // label as the level for the next metric batch.
            new PrintWriter(state_file) { write(new_name); close }
          }

          println(s"--------------------------")
          val stored_source = Source.fromFile(state_file)
          println("Current Instantiation Level at Data Level: ", try stored_source.mkString finally stored_source.close())
          println(s"--------------------------")

        }
        if (data.filter($"type_message".isin("nsStatusMetrics")).count() > 0) {

          val df_status = data.filter($"type_message".contains("nsStatusMetrics"))
          val df_status_converted = df_status.withColumn("metric_name", $"metric.__name__".cast(StringType))
            .withColumn("metric_nsId", $"metric.nsId".cast(StringType))
            .withColumn("current_instantiation_level", $"value".cast(StringType))
            .withColumn("type_message", $"type_message".cast(StringType))
          // head() takes only the first status row, so any others in the batch are ignored.
          val current_instantiation_level = df_status_converted.select("current_instantiation_level").head().getString(0)
          println(s"--------------------------")
          println("Current Instantiation Level at Control Level: ", current_instantiation_level)
          println(s"--------------------------")
          new PrintWriter(state_file) { write(current_instantiation_level); close }
        }

      }
    })

    sparkStreamingContext.start()
    // start() must come after all DStream operations are defined, and awaitTermination keeps the
    // driver alive until the context stops.
    sparkStreamingContext.awaitTermination()

  }
}
