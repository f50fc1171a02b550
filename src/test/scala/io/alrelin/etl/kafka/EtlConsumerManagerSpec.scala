/*
 * Tests the ETL consumer manager end to end through the same layers Main builds, against an
 * embedded Kafka broker, a schema registry stub and the CI PostgreSQL. The layers are shared by
 * all tests, and the manager is forked once in the background. Each test only changes Kafka and
 * the configuration tables, then polls the ETL tables with eventually until the running manager
 * has caught up. Because the broker, the databases and the manager persist between tests, each
 * test uses its own cluster slug and topics, and the tests run one after another on the live
 * clock.
 */
package io.alrelin.etl.kafka

import doobie.implicits._
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.etl.TestSupport
import io.alrelin.etl.TestSupport._
import io.alrelin.etl.{Layers, Main}
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.sql.EtlConsumerConfig
import io.alrelin.stubs.SchemaRegistryStub
import io.circe.Json
import io.circe.parser.parse
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.avro.Schema
import org.apache.avro.generic.{GenericData, GenericDatumWriter, GenericRecord}
import org.apache.avro.io.EncoderFactory
import org.junit.runner.RunWith
import zio._
import zio.interop.catz._
import zio.kafka.admin.AdminClient.{OffsetAndMetadata, TopicPartition}
import zio.test._

import java.io.ByteArrayOutputStream
import java.lang.management.ManagementFactory
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.ByteBuffer
import javax.management.ObjectName

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class EtlConsumerManagerSpec extends ZIOSpecDefault {
  private val RegistryUrl = s"http://localhost:$RegistryPort"

  /**
   * Starts the registry stub on the port that schemas are registered with, and stops it with no
   * delay when the shared layers are released.
   */
  private val registry = ZLayer.scoped(
    ZIO.acquireRelease(ZIO.attempt(SchemaRegistryStub.start(RegistryPort)))(server => ZIO.succeed(server.stop(0))).unit
  )
  // The program's own wiring, running as Main runs it.
  private val running = ZLayer.scoped(ZIO.serviceWithZIO[EtlConsumerManager](_.run).forkScoped.unit)

  /**
   * Posts a schema under the subject test-value and returns the id from the answer. Leaving
   * schemaType out matches fetchSchema's Avro default.
   */
  private def registerSchema(schema: String, schemaType: Option[String]): Task[Int] =
    ZIO.attemptBlocking {
      val body = Json.obj(("schema" -> Json.fromString(schema)) :: schemaType.map("schemaType" -> Json.fromString(_)).toList: _*)
      val request = HttpRequest
        .newBuilder(URI.create(s"$RegistryUrl/subjects/test-value/versions"))
        .POST(HttpRequest.BodyPublishers.ofString(body.noSpaces))
        .build()
      HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body
    }.flatMap(body => ZIO.fromEither(parse(body).flatMap(_.hcursor.get[Int]("id"))))

  /**
   * Builds the framing that readHeader expects: a zero byte, the 4-byte schema id, then the
   * payload. A 3-byte payload gives an 8-byte record.
   */
  private def framed(schemaId: Int, payload: Array[Byte]) =
    ByteBuffer.allocate(5 + payload.length).put(0.toByte).putInt(schemaId).put(payload).array()

  /**
   * Derives the group the manager uses for a cluster. Only getConsumerGroup matters here, so the
   * intervals passed are arbitrary.
   */
  private def group(clusterId: ClusterId) = EtlConsumerConfig(1.second, 1.second, 1.second).getConsumerGroup(clusterId)

  // Kafka registers one app-info MBean per open consumer and removes it when the consumer is closed.
  private def openConsumers(clusterId: ClusterId) =
    // The pattern relies on Kafka's default client id, consumer-<group>-<n>, which it assigns when
    // no client id is set.
    ZIO.succeed(ManagementFactory.getPlatformMBeanServer.queryNames(new ObjectName(s"kafka.consumer:type=app-info,id=consumer-${group(clusterId)}-*"), null).size)

  private def committedOffsets(clusterId: ClusterId) =
    // Reads the committed offset per topic name through a short-lived admin client. When a topic
    // has several partitions, only one of their offsets survives in the map, since entries are
    // keyed by topic name.
    ZIO.serviceWithZIO[KafkaConnectionService](connections =>
      ZIO.scoped(
        connections
          .mkAdminClient(OrganizationId.defaultOrg, clusterId)
          .flatMap(_.listConsumerGroupOffsets(group(clusterId)))
          .map(_.map((partition, offset) => partition.name -> offset.offset))
      )
    )

  override def spec = suite("EtlConsumerManagerLive")(
    test("indexes a topic's JSON records within retention, adding columns for new fields and types") {
      val now = java.lang.System.currentTimeMillis()
      // Nested objects become columns named by their dot path, as nested.x shows. A row without a
      // field has null in that column.
      for {
        // This record is older than the one-day retention given below, so offset 0 is never
        // indexed.
        _ <- produce("orders", """{"id":0}""".getBytes, timestamp = now - 2.days.toMillis)
        // Writes offsets 1 to 3. The "not json" value at offset 2 is dropped, which is why the
        // first rows have offsets 1 and 3.
        _ <- produceJson("orders", """{"id":1,"name":"a","ok":true,"nested":{"x":1.5}}""", "not json", """{"id":2,"name":"b","ok":false}""")
        clusterId <- registerCluster("json")
        // The missing topic has no records and may not exist, yet orders must still be indexed.
        _ <- indexTopic("json", "orders", 86400) *> indexTopic("json", "missing", 86400)
        first <- eventually(rows("json_orders"))(_.size == 2)
        // Here id is a string and extra is new. The assertions check that the type change adds a
        // column id_2 instead of altering id, and that the new field adds its own column.
        _ <- produceJson("orders", """{"id":"three","extra":true}""")
        all <- eventually(rows("json_orders"))(_.size == 3)
        // Five records were produced to partition 0, at offsets 0 to 4. The committed offset is
        // therefore expected to reach 5, which covers the expired and invalid records too.
        committed <- eventually(committedOffsets(clusterId))(_.get("orders").contains(5L))
      } yield assertTrue(
        first.map(field(_, "__offset")) == List(Json.fromLong(1), Json.fromLong(3)),
        first.map(field(_, "id")) == List(Json.fromLong(1), Json.fromLong(2)),
        first.map(field(_, "ok")) == List(Json.True, Json.False),
        first.map(field(_, "nested.x")) == List(Json.fromDoubleOrNull(1.5), Json.Null),
        field(all(2), "id_2") == Json.fromString("three"),
        field(all(2), "extra") == Json.True,
        committed.get("orders").contains(5L)
      )
    },
    test("decodes Avro and JSON Schema records through the schema registry, skipping unknown and Protobuf ones") {
      // The writer schema covers a nested record, an int, a boolean and an enum, and each of them
      // is checked in the indexed row.
      val avroSchema = new Schema.Parser().parse(
        """{"type":"record","name":"Order","fields":[
          |{"name":"outer","type":{"type":"record","name":"Outer","fields":[{"name":"inner","type":"string"}]}},
          |{"name":"count","type":"int"},{"name":"paid","type":"boolean"},
          |{"name":"status","type":{"type":"enum","name":"Status","symbols":["NEW","DONE"]}}]}""".stripMargin
      )
      val outer = new GenericData.Record(avroSchema.getField("outer").schema())
      outer.put("inner", "x")
      val order = new GenericData.Record(avroSchema)
      order.put("outer", outer)
      order.put("count", 7)
      order.put("paid", true)
      order.put("status", new GenericData.EnumSymbol(avroSchema.getField("status").schema(), "DONE"))
      // Encodes the record as plain Avro binary; framed adds the registry header when it is
      // produced.
      val avroBytes = new ByteArrayOutputStream()
      val encoder   = EncoderFactory.get().binaryEncoder(avroBytes, null)
      new GenericDatumWriter[GenericRecord](avroSchema).write(order, encoder)
      encoder.flush()
      for {
        avroId  <- registerSchema(avroSchema.toString, None)
        jsonId  <- registerSchema("""{"type":"object"}""", Some("JSON"))
        protoId <- registerSchema("syntax = \"proto3\"; message Order { int32 count = 1; }", Some("PROTOBUF"))
        _       <- produce("avro", framed(avroId, avroBytes.toByteArray))
        _       <- produce("jsonschema", framed(jsonId, """{"outer":{"inner":"y"},"count":8}""".getBytes))
        _       <- produce("unknown", framed(999, """{"count":9}""".getBytes))
        // The Protobuf record's bytes are never decoded, and the test only checks that the record
        // is skipped.
        _       <- produce("proto", framed(protoId, Array[Byte](8, 9)))
        clusterId <- registerCluster("registry", Some(RegistryUrl))
        _ <- ZIO.foreachDiscard(List("avro", "jsonschema", "unknown", "proto"))(indexTopic("registry", _, 86400))
        avroRows  <- eventually(rows("registry_avro"))(_.nonEmpty)
        jsonRows  <- eventually(rows("registry_jsonschema"))(_.nonEmpty)
        // Skipped records still have their offsets committed, and each topic's single record gives
        // offset 1. Waiting for this also gives a skipped topic's table time to appear if anything
        // were written.
        committed <- eventually(committedOffsets(clusterId))(offsets => offsets.get("unknown").contains(1L) && offsets.get("proto").contains(1L))
        // Both tables are read only after the commit, so empty lists mean nothing was written for
        // those topics.
        skipped   <- rows("registry_unknown") <*> rows("registry_proto")
      } yield assertTrue(
        avroRows.map(row => (field(row, "outer.inner"), field(row, "count"), field(row, "paid"), field(row, "status"))) ==
          List((Json.fromString("x"), Json.fromLong(7), Json.True, Json.fromString("DONE"))),
        jsonRows.map(row => (field(row, "outer.inner"), field(row, "count"))) == List((Json.fromString("y"), Json.fromLong(8))),
        committed.get("unknown").contains(1L) && committed.get("proto").contains(1L),
        skipped == (Nil, Nil)
      )
    },
    test("follows configuration changes: restarts on a new topic, purges expired rows, drops removed topics and stops, closing each consumer") {
      val now = java.lang.System.currentTimeMillis()
      for {
        // Under the one-hour retention set below, this record, 30 minutes old, is kept at first.
        // The next record is stamped an hour ahead, so it stays within any retention used in this
        // test.
        _ <- produce("first", """{"n":1}""".getBytes, timestamp = now - 30.minutes.toMillis)
        _ <- produce("first", """{"n":2}""".getBytes, timestamp = now + 1.hour.toMillis)
        clusterId <- registerCluster("changes")
        _ <- indexTopic("changes", "first", 3600)
        _ <- eventually(rows("changes_first"))(_.size == 2)
        _ <- produceJson("second", """{"m":1}""")
        _ <- indexTopic("changes", "second", 3600)
        second <- eventually(rows("changes_second"))(_.size == 1)
        // Cutting retention to 10 minutes makes the 30-minute-old record expire, so the next
        // cleanup leaves only the row with n = 2.
        _ <- etl(sql"UPDATE _indexed_topics SET retention_time_in_second = 600 WHERE topic_name = ${"first"}")
        purged <- eventually(rows("changes_first"))(_.size == 1)
        // Removing a topic from the configuration is expected to drop its table.
        _ <- etl(sql"DELETE FROM _indexed_topics WHERE topic_name = ${"first"}")
        dropped <- eventually(rows("changes_first"))(_.isEmpty)
        kept <- rows("changes_second")
        _ <- etl(sql"DELETE FROM _indexed_topics WHERE topic_name = ${"second"}")
        _ <- eventually(rows("changes_second"))(_.isEmpty)
        // With no topics left for the cluster, its consumer should be stopped. A record produced
        // now must not show up within three seconds, which is three refresh intervals of one
        // second.
        _ <- produceJson("second", """{"m":2}""") *> ZIO.sleep(3.seconds)
        afterStop <- rows("changes_second")
        // Zero open consumers and zero mapping rows for tables starting with changes_ show that
        // the cluster's consumer was closed and its column mappings removed.
        consumers <- openConsumers(clusterId)
        mappings <- ZIO.serviceWithZIO[EtlDataSource] {
          case EtlDataSource.Present(transactor) =>
            sql"SELECT count(*) FROM _table_fields_mappings WHERE table_name LIKE ${"changes_%"}".query[Long].unique.transact(transactor)
        }
      } yield assertTrue(
        second.size == 1,
        purged.map(field(_, "n")) == List(Json.fromLong(2)),
        dropped.isEmpty,
        kept.size == 1,
        afterStop.isEmpty,
        consumers == 0,
        mappings == 0L
      )
    },
    test("moves each partition's group offset up to the first record within retention") {
      val now   = java.lang.System.currentTimeMillis()
      // Uses a group no consumer belongs to, so updatePartitionsOffset can be called directly
      // while nothing else reads these partitions.
      val group = "offset-reset"
      def partition(p: Int) = TopicPartition("retention", p)
      for {
        _ <- ZIO.attemptBlocking {
          val admin = Admin.create(java.util.Map.of[String, AnyRef]("bootstrap.servers", Bootstrap))
          try admin.createTopics(java.util.List.of(new NewTopic("retention", 3, 1.toShort))).all().get()
          finally admin.close()
        }
        // Each of the three partitions gets one record two hours old at offset 0, then two current
        // records at offsets 1 and 2.
        _ <- ZIO.foreachDiscard(0 to 2)(p =>
          produce("retention", "{}".getBytes, now - 2.hours.toMillis, p) *> produce("retention", "{}".getBytes, now, p) *> produce("retention", "{}".getBytes, now, p)
        )
        clusterId   <- registerCluster("offsets")
        // The cast reaches updatePartitionsOffset, which is defined on EtlConsumerManagerLive. The
        // test fails with ClassCastException if the layers provide another implementation.
        manager     <- ZIO.serviceWith[EtlConsumerManager](_.asInstanceOf[EtlConsumerManagerLive])
        connections <- ZIO.service[KafkaConnectionService]
        offsets <- ZIO.scoped(for {
          admin <- connections.mkAdminClient(OrganizationId.defaultOrg, clusterId)
          // Partition 0 starts before the retention window, partition 1 is already inside it, and
          // partition 2 has no committed offset.
          _     <- admin.alterConsumerGroupOffsets(group, Map(partition(0) -> OffsetAndMetadata(0), partition(1) -> OffsetAndMetadata(2)))
          // With one-hour retention, partitions 0 and 2 are expected to move to offset 1, the
          // first record within retention. Partition 1 stays at 2, so an offset is not moved back.
          _     <- manager.updatePartitionsOffset(admin, "retention", 1.hour, group)
          offsets <- admin.listConsumerGroupOffsets(group)
        } yield offsets)
      } yield assertTrue(offsets == Map(partition(0) -> OffsetAndMetadata(1), partition(1) -> OffsetAndMetadata(2), partition(2) -> OffsetAndMetadata(1)))
    }
  ).provideLayerShared(TestSupport.kafka ++ registry ++ (configuration >>> (Main.env >+> Layers.layerForSqlFeature >+> running))) @@
    // sequential keeps tests from overlapping on the shared manager. The live clock lets real
    // sleeps and eventually's schedule advance, because the test clock does not move on its own.
    TestAspect.sequential @@ TestAspect.withLiveClock @@ TestAspect.timeout(5.minutes)
}
