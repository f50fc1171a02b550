/*
 * Provides the test fixtures: an embedded Kafka broker on a fixed port and the program's
 * configuration with short intervals. It also has helpers to produce records, register clusters
 * and indexed topics, run ETL statements and read indexed tables back as JSON. The database
 * helpers take AdminDataSource or EtlDataSource from the environment, so they act on the same
 * databases the running program uses.
 */
package io.alrelin.etl

import doobie.implicits._
import doobie.util.fragment.Fragment
import io.alrelin.config.input.MinimalConfiguration
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.database.schemas.AdminDataSource
import io.circe.Json
import io.circe.parser.parse
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.ByteArraySerializer
import zio._
import zio.interop.catz._

import java.nio.charset.StandardCharsets
import scala.jdk.CollectionConverters._

/**
 * The program's own wiring against the CI PostgreSQL (the environment variables of .ci/run) and an
 * embedded Kafka broker.
 */
object TestSupport {
  val KafkaPort     = 19092
  val Bootstrap     = s"localhost:$KafkaPort"
  val RegistryPort  = 18081

  /**
   * The controller listens on the port after the broker's, 19093, so both ports must be free.
   */
  given kafkaConfig: EmbeddedKafkaConfig = EmbeddedKafkaConfig(kafkaPort = KafkaPort, controllerPort = KafkaPort + 1)

  /**
   * Starts the broker when the layer is built and stops it when the shared layer is released.
   * Everything else in the tests reaches it through Bootstrap.
   */
  val kafka: ULayer[Unit] = ZLayer.scoped(
    ZIO.acquireRelease(ZIO.succeedBlocking(EmbeddedKafka.start()))(
      broker => ZIO.succeedBlocking(broker.stop(true))
    ).unit
  )

  /**
   * Shortens all three intervals, so topic changes, purges and commits show up within seconds.
   * Every other setting still comes from the environment.
   */
  val configuration: TaskLayer[MinimalConfiguration] = ZLayer(
    MinimalConfiguration.fromEnv.map(
      _.copy(refreshTopicConfigurationEvery = Some(1.second), cleanExpiredRecordEvery = Some(1.second), commitOffsetEvery = Some(300.millis))
    )
  )

  /**
   * Opens a new producer for each record and waits for the broker's acknowledgement before closing
   * it, so the record is written once the task completes. The timestamp and partition parameters
   * let tests place old records and target one partition. The key is null.
   */
  def produce(topic: String, value: Array[Byte], timestamp: Long = java.lang.System.currentTimeMillis(), partition: Int = 0): Task[Unit] =
    ZIO.attemptBlocking {
      val producer = new KafkaProducer[Array[Byte], Array[Byte]](
        Map[String, AnyRef]("bootstrap.servers" -> Bootstrap).asJava, new ByteArraySerializer, new ByteArraySerializer
      )
      try producer.send(new ProducerRecord(topic, partition, timestamp, null, value)).get()
      finally producer.close()
    }.unit

  def produceJson(topic: String, values: String*): Task[Unit] =
    ZIO.foreachDiscard(values)(value => produce(topic, value.getBytes(StandardCharsets.UTF_8)))

  /**
   * Inserts a cluster that points at the embedded broker and returns the id the database assigned.
   */
  def registerCluster(slug: String, registryUrl: Option[String] = None): RIO[AdminDataSource, ClusterId] =
    ZIO.serviceWithZIO[AdminDataSource](admin =>
      sql"INSERT INTO kafka_clusters(slug, bootstrap_servers, schema_registry_url) VALUES ($slug, $Bootstrap, $registryUrl) RETURNING id"
        .query[ClusterId].unique.transact(admin.doobieTransactor)
    )

  def indexTopic(slug: String, topic: String, retentionTimeInSecond: Long): RIO[EtlDataSource, Int] =
    etl(sql"INSERT INTO _indexed_topics(cluster_slug, topic_name, retention_time_in_second) VALUES ($slug, $topic, $retentionTimeInSecond)")

  def etl(statement: Fragment): RIO[EtlDataSource, Int] =
    // Needs EtlDataSource.Present, because an Absent source does not match the pattern. These
    // helpers therefore need an ETL database to be configured.
    ZIO.serviceWithZIO[EtlDataSource] { case EtlDataSource.Present(transactor) => statement.update.run.transact(transactor) }

  /** The rows of a table as JSON objects, by offset; none while the table does not exist. */
  def rows(table: String): RIO[EtlDataSource, List[Json]] =
    ZIO.serviceWithZIO[EtlDataSource] { case EtlDataSource.Present(transactor) =>
      (for {
        // to_regclass gives NULL for a relation that does not exist. Reading a table the consumer
        // has not created yet therefore gives an empty list instead of an SQL error. The name is
        // double-quoted to keep its case.
        exists <- sql"SELECT to_regclass(${"\"" + table + "\""}) IS NOT NULL".query[Boolean].unique
        // row_to_json turns each row into one JSON object keyed by column name, and rows that fail
        // to parse are dropped. Ordering by __offset requires every table read here to have that
        // column.
        rows <- if (exists) (fr"SELECT row_to_json(t)::text FROM" ++ Fragment.const("\"" + table + "\"") ++ fr"t ORDER BY __offset").query[String].to[List]
                else doobie.free.connection.pure(List.empty[String])
      } yield rows.flatMap(parse(_).toOption)).transact(transactor)
    }

  /** A row's value of a column, Json.Null when the row has none. */
  def field(row: Json, name: String): Json = row.hcursor.downField(name).focus.getOrElse(Json.Null)

  /** Repeats io until pred holds, at most 60 seconds, and gives its last value. */
  def eventually[R, A](io: RIO[R, A])(pred: A => Boolean): RIO[R, A] =
    // recurUntil stops the repetition once pred holds. Combined with the spaced schedule capped at
    // 60 seconds, the effect reruns every 300 ms. When the cap is reached, the last value is
    // returned even if pred is false, and the test's assertion then reports it.
    io.repeat(Schedule.recurUntil[A](pred) <* Schedule.spaced(300.millis).upTo(60.seconds))
}
