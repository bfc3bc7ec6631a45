/*
 * Runs a Spark Streaming job that reads JSON messages from one Kafka topic and keeps a current
 * instantiation level in a local state file. For "metric" messages it turns each CPU sample into a
 * row, pairs it with the stored level and classifies it with a saved pipeline model. When a
 * prediction differs from the stored level, it posts the prediction as form-encoded JSON to a URL
 * and then writes it to the file. "nsStatusMetrics" messages overwrite the file with the level
 * they report. The file is the only state carried between batches, and every read and write of it
 * happens on the driver.
 */
package com.welsatec.spark

import org.apache.spark.SparkConf
import org.apache.spark.ml.feature.{StringIndexerModel, VectorAssembler}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{DoubleType, StringType}
import org.apache.spark.sql.functions._
import org.apache.spark.streaming.kafka010.{ConsumerStrategies, KafkaUtils, LocationStrategies}
import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.apache.log4j.{Level, Logger}
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.DefaultHttpClient
import java.io.PrintWriter

import com.typesafe.config.ConfigFactory
import org.apache.http.NameValuePair
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.http.message.BasicNameValuePair

import scala.io.Source

object StreamingAfter {

  def main(args: Array[String]): Unit = {

    Logger.getLogger("org").setLevel(Level.ERROR)

    val conf = ConfigFactory.load()

    val envProps = conf.getConfig(args(0))

    // Batch interval in seconds; a non-numeric argument fails at toLong before the stream starts.
    val SPARK_BATCH_DURATION = args(5)
    // setIfMissing keeps a master given at submit time and falls back to local mode with two
    // threads.
    val sparkConf = new SparkConf().setAppName("StreamingApp").setIfMissing("spark.master", "local[2]")
    val sparkStreamingContext = new StreamingContext(sparkConf, Seconds(SPARK_BATCH_DURATION.toLong))

    val spark = SparkSession
      .builder()
      .config(sparkConf)
      .getOrCreate()

    import spark.implicits._

    // With auto.offset.reset set to earliest, a consumer group with no committed offset starts
    // from the beginning of the topic.
    val kafkaParams = collection.mutable.Map[String, Object](
      "bootstrap.servers" -> args(1),
      "key.deserializer" -> classOf[StringDeserializer],
      "value.deserializer"-> classOf[StringDeserializer],
      "group.id" -> "group_id_1",
      "auto.offset.reset" -> "earliest",
      "enable.auto.commit" -> (false: java.lang.Boolean)
    )

    val topicsSet = Array(args(2))

    val state_file = args(7)
    val current_instantiation_level = "il_vCDN_big"

    // Seeds the state file so the first metric batch has a level to read; this overwrites whatever
    // a previous run left.
    new PrintWriter(state_file) { write(current_instantiation_level); close }

    val url = args(6)
    // A single HttpPost is shared by every request, and its entity is replaced before each
    // execute.
    val post = new HttpPost(url)

    val kafkaStream = KafkaUtils.createDirectStream(
      sparkStreamingContext,
      LocationStrategies.PreferConsistent,
      ConsumerStrategies.Subscribe[String, String](topicsSet, kafkaParams)
    )

    // Loaded once on the driver; stages(0) must be a StringIndexerModel, and the output must
    // include a predictedLabel column.
    val model = PipelineModel.load(args(3))

    kafkaStream.map(record => record.value().toString).foreachRDD { rdd =>

      if (!rdd.isEmpty()) {
        // multiline lets each Kafka value hold one pretty-printed JSON document rather than one
        // object per line.
        val data = spark.read.option("multiline", true).json(rdd)

        println(s"--- READING THE DATA FROM KAFKA ---")

        if (data.filter($"type_message".isin("metric")).count() > 0) {

          val df = data.filter($"type_message".contains("metric"))

          val removeDoubleQuotes = udf((s: String) => s.replace("\"", " "))

          // The selectExpr keeps only the value column, so the metric_* columns added before it do
          // not reach the output. value is cast to text, its first and last characters are
          // stripped, and it is split on a comma followed by whitespace. For example, [1600,"0.5",
          // 1601,"0.7"] becomes two rows with times 1600 and 1601 and usages 0.5 and 0.7; a usage
          // that fails the double cast becomes null.
          val output = df.withColumn("metric_name", $"metric.__name__".cast(StringType))
            .withColumn("metric_nsId", $"metric.nsId".cast(StringType))
            .withColumn("metric_vnfId", $"metric.vnfdId".cast(StringType))
            .withColumn("type_message", $"type_message".cast(StringType))
            .withColumn("value", $"value".cast(StringType))
            .selectExpr("split(substring(value, 2, length(value) - 2), ',\\s+') as value")
            .withColumn("value", explode($"value"))
            .withColumn("value", split($"value", ","))
            .withColumn("time", $"value"(0))
            .withColumn("VcpuUsageMean", $"value"(1))
            .withColumn("VcpuUsageMean", removeDoubleQuotes($"VcpuUsageMean"))
            .withColumn("VcpuUsageMean", $"VcpuUsageMean".cast(DoubleType))
            .drop("value")

          val source = scala.io.Source.fromFile(state_file)
          // The file is re-read in each batch, so a level written by an earlier prediction or
          // status message is used here.
          val current_instantiation_level = try source.mkString finally source.close()

          val df2 = output.select(
            col("VcpuUsageMean"),
            col("time"),
            lit(current_instantiation_level).as("current_instantiation_level")
          )

          // Indexed as in training: alphabetically over the level names of the model's label indexer,
          // so the model sees features [VcpuUsageMean, index of the stored level].
          val indexer = new StringIndexerModel(model.stages(0).asInstanceOf[StringIndexerModel].labels.sorted).setInputCol("current_instantiation_level").setOutputCol("current_instantiation_levelIndex")

          // A stored level that is not among the model's labels makes this indexer fail under the
          // default handleInvalid setting.
          val indexed = indexer.transform(df2)

          val assembler = new VectorAssembler().setInputCols(Array("VcpuUsageMean", "current_instantiation_levelIndex")).setOutputCol("features")

          val transformed_data = assembler.transform(indexed)

          val predictions = model.transform(transformed_data)

          println(s"--------- OUTPUTING MODEL PREDICTIONS ------------")

          predictions.select("predictedLabel", "features").show(false)

          // All predictions are collected to the driver, so the loop below posts and writes in row
          // order.
          val send_prediction_data = predictions.select("predictedLabel").collectAsList().toArray

          send_prediction_data.foreach { name =>
            // Post the predicted level when it differs from the stored one, then store it

            val new_name = name.toString().replaceAll("[\\[\\]]", "")

            val source = scala.io.Source.fromFile(state_file)
            // The file is re-read for each row, so after one post, later rows with the same
            // prediction in this batch match the new level and are not sent again.
            val current_instantiation_level = try source.mkString finally source.close()

            // This is an exact string comparison, which matches because the file is always written
            // with no trailing newline.
            if (new_name != current_instantiation_level) {

            val p = new AIMLClass(Aiml(args(4), new_name))

              implicit val formats = net.liftweb.json.DefaultFormats
              val jsonString = net.liftweb.json.Serialization.write(p)
              println(jsonString)

                val nameValuePairs = new java.util.ArrayList[NameValuePair]()
                nameValuePairs.add( new BasicNameValuePair("JSON", jsonString))

                // The JSON text is sent as a single form field named JSON.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs))

                // send the post request
                val client = new DefaultHttpClient
                val response = client.execute(post)
                println("--- POSTED: RESPONSE HEADERS ---")
                response.getAllHeaders.foreach(arg => println(arg))
                println("--- POSTED: RESPONSE BODY ---")
                val entity = response.getEntity()
                var content =""

                if (entity != null) {
                  val inputStream = entity.getContent()
                  content = scala.io.Source.fromInputStream(inputStream).getLines.mkString
                  println(content)
                  inputStream.close
                }

                // Closes the connections of this per-request client.
                client.getConnectionManager().shutdown()

              // The new level is stored only after the request returns without throwing.
              new PrintWriter(state_file) { write(new_name); close }

            }
          }
          println(s"--------------------------")
          val levelSource = Source.fromFile(state_file)
          println("Current Instantiation Level at Data Level: ", try levelSource.mkString finally levelSource.close())
          println(s"--------------------------")

        }

        // This check runs after the metric branch, so a status message in the same batch sets the
        // level left in the file.
        if (data.filter($"type_message".isin("nsStatusMetrics")).count() > 0) {

          val df_status = data.filter($"type_message".contains("nsStatusMetrics"))

          val df_status_converted = df_status.withColumn("metric_name", $"metric.__name__".cast(StringType))
            .withColumn("metric_nsId", $"metric.nsId".cast(StringType))
            .withColumn("current_instantiation_level", $"value".cast(StringType))
            .withColumn("type_message", $"type_message".cast(StringType))

          // Only the first status row is used; any later rows in the batch are ignored.
          val current_instantiation_level = df_status_converted.select("current_instantiation_level").head().getString(0)
          println(s"--------------------------")
          println("Current Instantiation Level at Control Level: ", current_instantiation_level)
          println(s"--------------------------")

          new PrintWriter(state_file) { write(current_instantiation_level); close }
        }

      }

    }

    // Start the streaming context
    sparkStreamingContext.start()
    // Blocks the driver until the streaming context is stopped or fails.
    sparkStreamingContext.awaitTermination()

  }

}
