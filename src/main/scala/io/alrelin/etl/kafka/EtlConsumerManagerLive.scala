/*
 * Copies records from the indexed topics of every known Kafka cluster into an ETL sink, with one
 * consumer fiber per cluster, and runs a periodic purge of expired data beside it. A metered loop
 * re-reads the cluster-to-topics configuration on each tick and passes the map of running
 * consumers from one tick to the next. On each tick it asks the sink to drop old topics, then
 * starts, restarts or stops fibers to match. Before a consumer starts, its group offsets are moved
 * up to the start of each topic's retention window. Records are then decoded by a per-topic
 * deserializer chosen from the topic's first record, written grouped by topic, and committed after
 * a sink flush.
 */
package io.alrelin.etl.kafka

import cats.implicits._
import fs2.{Chunk, Stream}
import io.circe.parser._
import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat.{Avro, Json => JsonFormat}
import io.alrelin.etl.Data
import io.alrelin.etl.Data.Fields
import io.alrelin.etl.kafka.EtlConsumerManagerLive.EtlConsumer
import io.alrelin.etl.mapper.{AvroMapper, JsonMapper}
import io.alrelin.etl.sink.EtlSink
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.metadata.indexer.core.service.LeaderElectionService
import io.alrelin.sql.EtlConsumerConfig
import io.alrelin.sql.service.IndexedTopicService
import org.apache.kafka.clients.consumer.OffsetResetStrategy
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import org.apache.kafka.common.header.Headers
import zio._
import zio.interop.catz._
import zio.kafka.admin.AdminClient
import zio.kafka.admin.AdminClient.{OffsetAndMetadata, OffsetSpec, TopicPartition}
import zio.kafka.consumer.{CommittableRecord, OffsetBatch, Subscription}
import zio.kafka.serde.{Deserializer, Serde}
import zio.prelude.{NonEmptyList, NonEmptyMap, NonEmptySet}
import zio.stream.interop.fs2z._

/**
 * Holds no mutable state of its own: the consumer map lives inside the refresh stream, and the
 * deserializer caches live inside each consumer's serde.
 */
class EtlConsumerManagerLive(
    config: EtlConsumerConfig,
    connections: KafkaConnectionService,
    clusters: KafkaClusterService,
    topics: IndexedTopicService,
    sink: EtlSink,
    leaderElection: LeaderElectionService
) extends EtlConsumerManager {
  /**
   * zipParLeft runs the refresh loop and the purge loop concurrently, and interrupts the other if
   * either one dies.
   */
  override def run: URIO[Scope, Unit] = scheduleIndexation.zipParLeft(cleanExpiredRecords)

  private def scheduleIndexation: ZIO[Scope, Nothing, Unit] =
    // iterateEval starts from an empty map and feeds each tick's resulting map into the next tick,
    // so restarts and stops are always computed against the fibers started by earlier ticks.
    Stream
      .iterateEval[[x] =>> RIO[Scope, x], Map[ClusterId, EtlConsumer]](Map.empty[ClusterId, EtlConsumer]) { consumers =>
        for {
          // Leadership is checked on every tick, so a node that loses it stops its consumers at
          // the next refresh.
          isLeader <- leaderElection.isLeader()
          nextConsumers <- isLeader match {
            case true =>
              for {
                _ <- ZIO.logInfo("Refresh indexed topic configuration...")
                // Any failure while loading or applying the configuration is logged and the
                // previous map is kept, so the same fibers are reconsidered on the next tick.
                nextConsumers <- getCurrentIndexedTopicConfiguration
                  .tap(config => dropOldTopics(config.values.flatten.toList))
                  .flatMap(config => runEtlConsumer(config, consumers))
                  .catchAllCause(cause => ZIO.logErrorCause(cause).as(consumers))
              } yield nextConsumers
            case false =>
              // Interruption errors are ignored and the map is emptied, so regaining leadership
              // recreates every consumer from scratch.
              ZIO.foreach(consumers.values)(_.ref.interrupt.ignore).as(Map.empty[ClusterId, EtlConsumer])
          }
        } yield nextConsumers
      }
      .metered(config.refreshTopicConfigurationEvery.asFiniteDuration)
      .compile
      .drain
      .orDie

  /**
   * Has no leadership check, so it runs on every node whether or not it leads; each run is spaced
   * by cleanExpiredRecordEvery.
   */
  private def cleanExpiredRecords: ZIO[Any, Nothing, Unit] =
    Stream
      .repeatEval[Task, Any] {
        ZIO.logInfo(s"Purge indexed topic tables...") *>
          purgeDataOnce
            .catchAllCause(cause => ZIO.logErrorCause(cause))
            .tap(time => ZIO.logInfo(s"Indexed topic tables purged in $time"))
      }
      .metered(config.cleanExpiredRecordEvery.asFiniteDuration)
      .compile
      .drain
      .orDie

  /**
   * Never fails: a sink failure is only logged, so the configuration refresh continues.
   */
  private[kafka] def dropOldTopics(config: List[IndexedTopic]): ZIO[Any, Nothing, Unit] =
    sink.dropOldTopics(config).catchAllCause(cause => ZIO.logErrorCause(cause)).unit

  /**
   * timed wraps only the purge call, not the configuration load; a failed purge is logged and its
   * elapsed time is still returned.
   */
  private[kafka] def purgeDataOnce: ZIO[Any, Nothing, Duration] =
    for {
      indexedTopics <- getCurrentIndexedTopicConfiguration.map(_.values.flatten)
      time <- sink.purgeTopics(indexedTopics.toList).catchAllCause(cause => ZIO.logErrorCause(cause)).timed.map(_._1)
    } yield time

  /**
   * Example: current consumers {A, B}, new configuration {A with unchanged topics and a live
   * fiber, C} gives A kept, C created, B interrupted, result {A, C}.
   */
  private[kafka] def runEtlConsumer(
      configuration: Map[ClusterId, NonEmptyList[IndexedTopic]],
      currentConsumers: Map[ClusterId, EtlConsumer]
  ): ZIO[Scope, Throwable, Map[ClusterId, EtlConsumer]] =
    // Start or restart the consumers of the configured clusters
    configuration.toList
      .foldM(currentConsumers) {
        case (consumers, (clusterId, newIndexedTopics)) =>
          // Each cluster appears once in the configuration, so looking it up in the original map
          // matches the entry in the accumulated one.
          currentConsumers.get(clusterId) match {
            case None =>
              ZIO.logInfo(s"Create SQL consumer for topics[${newIndexedTopics.size}] on cluster $clusterId") *>
                makeEtlConsumer(clusterId, newIndexedTopics).map(etlConsumer => consumers.updated(clusterId, etlConsumer))
            case Some(etlConsumer) =>
              val updatedConsumers = for {
                _            <- ZIO.logInfo(s"Restart SQL consumer on cluster $clusterId")
                // Interrupt waits for the old fiber to end, which closes its consumer before a new
                // one reuses the same group id.
                _            <- etlConsumer.ref.interrupt
                _            <- ZIO.logInfo(s"Create SQL consumer for topics[${newIndexedTopics.size}] on cluster $clusterId")
                newConsumer  <- makeEtlConsumer(clusterId, newIndexedTopics)
              } yield consumers.updated(clusterId, newConsumer)

              // Restarts only when the topic list differs (list equality, so order counts) or the
              // fiber has already finished; otherwise the running consumer is kept unchanged.
              updatedConsumers
                .whenZIO(
                  ZIO.succeed(etlConsumer.topics != newIndexedTopics) || etlConsumer.ref.status
                    .map(_.isDone)
                )
                .someOrElse(consumers)
          }
      }
      // Stop the consumers of clusters that are no longer configured
      .flatMap { consumers =>
        // Clusters that had a consumer before but have no indexed topics now.
        val clustersToDrop = currentConsumers.keySet.diff(configuration.keySet)
        clustersToDrop.toSeq.foldM(consumers) {
          case (consumers, clusterId) =>
            ZIO.logInfo(s"Stop SQL consumer for cluster $clusterId") *>
              currentConsumers(clusterId).ref.interrupt.as(consumers - clusterId)
        }
      }

  /**
   * Clusters with no indexed topics are left out of the result. Duplicate slugs collapse to the
   * last cluster listed. Failures become defects, and both callers recover from those with
   * catchAllCause.
   */
  private def getCurrentIndexedTopicConfiguration: UIO[Map[ClusterId, NonEmptyList[IndexedTopic]]] =
    (for {
      allClusters <- clusters.listClusters(ListClustersFilter(None, None))
      clustersBySlug = allClusters.map(cluster => cluster.clusterSlug -> cluster).toMap
      indexedTopicByCluster <- ZIO
        .foreach(clustersBySlug.keySet) { slug =>
          topics
            .list(slug)
            .map(topicList =>
              clustersBySlug
                .get(slug)
                .map(_.id)
                .zip(NonEmptyList.fromIterableOption(topicList))
            )
        }
        .map(_.collect { case Some((clusterId, indexedTopics)) => clusterId -> indexedTopics }.toMap)
    } yield indexedTopicByCluster).orDie

  /**
   * forkScoped ties the fiber to the Scope in the environment, so closing that scope also
   * interrupts the consumer.
   */
  private def makeEtlConsumer(
      cluster: ClusterId,
      topics: NonEmptyList[IndexedTopic]
  ): ZIO[Scope, Throwable, EtlConsumer] =
    for {
      // Retention is stored in seconds; each topic's value becomes the window used when resetting
      // its offsets.
      topicsMap <- ZIO.succeed(
        NonEmptyMap.fromNonEmptyList(topics.map(topic => topic.name -> Duration.fromSeconds(topic.retentionTimeInSecond)))
      )
      // Errors are logged and swallowed, so the forked fiber ends as done rather than failed. The
      // next refresh sees isDone and restarts it. The consumer is closed when the fiber ends.
      fiber <- ZIO.scoped(indexClusterTopics(cluster, topicsMap).compile.drain)
        .catchAllCause(cause =>
          ZIO
            .logErrorCause(s"Could not index topics[${topics.size}] on cluster $cluster", cause)
        )
        .forkScoped
    } yield EtlConsumer(topics, fiber)

  /**
   * Single-topic form of indexClusterTopics, with the same offset reset and commit behaviour.
   */
  private[kafka] def indexClusterTopic(
      cluster: ClusterId,
      topic: TopicName,
      retentionDuration: Duration
  ): Stream[[x] =>> ZIO[Scope, Throwable, x], OffsetBatch] =
    indexClusterTopics(cluster, NonEmptyMap(topic -> retentionDuration))

  private def indexClusterTopics(
      clusterId: ClusterId,
      topics: NonEmptyMap[TopicName, Duration]
  ): Stream[[x] =>> ZIO[Scope, Throwable, x], OffsetBatch] =
    // Offsets are rewritten before the consumer is created, so the new consumer reads from the
    // adjusted committed positions. "latest" only applies to partitions left with no committed
    // offset.
    Stream.eval {
      for {
        // The group id depends only on the cluster, so committed progress survives restarts of the
        // fiber.
        groupId     <- ZIO.succeed(config.getConsumerGroup(clusterId))
        _           <- updatePartitionsOffsets(clusterId, groupId, topics)
        cluster     <- clusters.getById(clusterId)
        clusterSlug = cluster.clusterSlug
        consumerExtraSettings = Map(
          "auto.offset.reset" -> OffsetResetStrategy.LATEST.toString
        )
        consumer       <- connections.mkConsumer(OrganizationId.defaultOrg, clusterId, groupId, consumerExtraSettings)
        schemaRegistry <- connections.mkRegistryClient(OrganizationId.defaultOrg, clusterId)
      } yield handleConsumerStream(
        consumer
          .plainStream(
            Subscription.topics(
              NonEmptySet.toSet(topics.keySet).head,
              NonEmptySet.toSet(topics.keySet).toList: _*
            ),
            Serde.byteArray,
            buildMultiTopicSerde(schemaRegistry)
          )
          .toFs2Stream,
        clusterSlug
      )
    }.flatten

  /**
   * Each topic's decoder is fixed by its first non-null record. Null values give None without
   * touching the cache. A topic whose decoder could not be built caches emptyDeserializer, so its
   * records yield None until the consumer is recreated.
   */
  private def buildMultiTopicSerde(
      schemaRegistry: Option[ConfluentSchemaRegistryClient]
  ): Deserializer[Any, Option[Data.Fields]] = {

    // Deserializers are built from the first record of each topic, then cached by topic
    import scala.collection.concurrent.TrieMap
    // TrieMap allows concurrent access. If two first records race, both build a decoder and the
    // last put wins.
    val deserializerForTopic = TrieMap.empty[TopicName, Deserializer[Any, Option[Data.Fields]]]

    new Deserializer[Any, Option[Data.Fields]] {
      override def deserialize(
          topic: String,
          headers: Headers,
          nullableData: Array[Byte]
      ): RIO[Any, Option[Data.Fields]] =
        Option(nullableData)
          .fold[Task[Option[Fields]]](ZIO.succeed(None))(data => {
            val topicName = TopicName.unsafe(topic)
            deserializerForTopic.get(topicName) match {
              case Some(deserializer) => deserializer.deserialize(topic, headers, data)
              case None =>
                constructDeserializer(schemaRegistry, data)
                  .catchAllCause { cause =>
                    ZIO
                      .logWarningCause(
                        s"Could not find serializer for sql indexing topic: $topicName, " +
                          "for the moment only JSON (with or confluent schema registry) and AVRO (with confluent schema registry is supported)",
                        cause = cause
                      )
                      .as(emptyDeserializer)
                  }
                  .flatMap(deserializer =>
                    for {
                      _      <- ZIO.succeed(deserializerForTopic.put(topicName, deserializer))
                      result <- deserializer.deserialize(topic, headers, data)
                    } yield result
                  )
            }
          })
    }

  }

  /**
   * Always yields None. consumeRecords skips None values but still commits their offsets.
   */
  val emptyDeserializer: Deserializer[Any, Option[Data.Fields]] = new Deserializer[Any, Option[Data.Fields]] {
    override def deserialize(topic: String, headers: Headers, data: Array[Byte]): RIO[Any, Option[Data.Fields]] =
      ZIO.succeed(None)
  }

  /**
   * scan1 accumulates every batch since the stream began. debounce emits the latest accumulated
   * batch only after commitOffsetEvery passes with no new chunk. The sink is flushed before the
   * commit, so offsets are committed only after that flush.
   */
  private[kafka] def handleConsumerStream(
      consumerStream: Stream[Task, CommittableRecord[Array[Byte], Option[Data.Fields]]],
      clusterSlug: ClusterSlug
  ): Stream[[A] =>> ZIO[Any, Throwable, A], OffsetBatch] =
    consumerStream.chunks
      .evalMap { records => consumeRecords(clusterSlug)(records) }
      .scan1((a, b) => a.merge(b))
      .debounce(config.commitOffsetEvery.asFiniteDuration)
      .evalTap(offsetBatch => sink.flush() *> offsetBatch.commit)

  /**
   * Detects the Confluent wire format: a zero magic byte followed by a 4-byte schema id. For
   * example, bytes 0,0,0,0,7 give id 7 (ByteBuffer reads big-endian). Without a registry, or
   * without that prefix, the payload is treated as plain JSON text.
   */
  private def constructDeserializer(
      schemaRegistry: Option[ConfluentSchemaRegistryClient],
      data: Array[Byte]
  ): Task[Deserializer[Any, Option[Fields]]] = {
    val ConfluentMagicByte              = 0
    val SchemaIdLengthInByte            = 4
    val ConfluentMagicByteLengthInByte  = 1
    val encodingSchemaPartLengthInBytes = ConfluentMagicByteLengthInByte + SchemaIdLengthInByte

    (schemaRegistry, data.take(encodingSchemaPartLengthInBytes)) match {
      // Payloads shorter than five bytes cannot match this five-element pattern and fall through
      // to the plain JSON case.
      case (Some(schemaRegistry), Array(`ConfluentMagicByte`, b1, b2, b3, b4)) =>
        val id = java.nio.ByteBuffer.wrap(Array[Byte](b1, b2, b3, b4)).getInt
        schemaRegistry
          .getSchemaFormatById(Natural.unsafe(id))
          .flatMap {
            // This failure makes the caller log a warning and cache emptyDeserializer for the
            // topic.
            case None =>
              ZIO.fail(new RuntimeException(s"Schema not found for id $id"))
            case Some(Avro) =>
              ZIO
                .fromTry(schemaRegistry.makeRawAvroDeserializer(isKey = false))
                .map(deserializer =>
                  new Deserializer[Any, Option[Fields]] {
                    override def deserialize(
                        topic: String,
                        headers: Headers,
                        data: Array[Byte]
                    ): RIO[Any, Option[Fields]] =
                      // A decoding exception fails this effect and so the consumer stream;
                      // makeEtlConsumer logs it and the next refresh restarts the fiber.
                      ZIO.attempt(Some(AvroMapper.extractData(deserializer.deserialize(topic, headers, data))))
                  }
                )

            case Some(JsonFormat) =>
              ZIO
                .fromTry(schemaRegistry.makeRawJsonDeserializer(isKey = false))
                .map(deserializer =>
                  new Deserializer[Any, Option[Fields]] {

                    // One mapper per deserializer instance, shared by all records of that topic.
                    val objectMapper = new com.fasterxml.jackson.databind.ObjectMapper()

                    override def deserialize(
                        topic: String,
                        headers: Headers,
                        data: Array[Byte]
                    ): RIO[Any, Option[Fields]] =
                      ZIO.attempt {
                        val jsonNode = deserializer.deserialize(topic, headers, data)

                        // Round-trip through a JSON string to get a circe Json value
                        val jsonString = objectMapper.writeValueAsString(jsonNode)
                        // Unparseable JSON yields None, so the record is skipped rather than
                        // failing the stream.
                        parse(jsonString).toOption.map(JsonMapper.extractData)
                      }
                  }
                )
            case Some(other) => ZIO.fail(new RuntimeException(s"Unsupported schema format $other"))
          }
      case _ =>
        // Payloads that are not valid JSON yield None and are skipped, but their offsets are still
        // committed.
        ZIO.succeed(Deserializer.string.map(parse(_).toOption.map(JsonMapper.extractData)))
    }
  }

  /**
   * Topics are written one after another. Each Data carries the record's offset, timestamp and
   * partition. The returned batch covers every record in the chunk, including those with no value.
   */
  private def consumeRecords(clusterSlug: ClusterSlug)(
      records: Chunk[CommittableRecord[_, Option[Fields]]]
  ): Task[OffsetBatch] =
    ZIO
      .foreach(records.asSeq.groupBy(_.record.topic()).toList) {
        case (topic, records) =>
          val datas = records.flatMap(record =>
            record.value.map(Data(record.offset.offset, record.timestamp, record.partition, _))
          )
          sink.writeAll(clusterSlug, TopicName.unsafe(topic), datas)
      }
      .as(OffsetBatch(records.map(_.offset).asSeq))

  /**
   * The admin client lives only for this call. Per-topic errors, including a missing topic, are
   * only logged so the other topics still get reset; only creating the admin client can fail the
   * whole call.
   */
  private def updatePartitionsOffsets(
      cluster: ClusterId,
      groupId: String,
      topics: NonEmptyMap[TopicName, Duration]
  ): Task[Unit] =
    ZIO.scoped[Any] {
      for {
        _     <- ZIO.logInfo(s"Update partition offset for SQL consumer $groupId")
        admin <- connections.mkAdminClient(OrganizationId.defaultOrg, cluster)
        _ <- ZIO.foreach(NonEmptyMap.toMap(topics).toList) {
          case (topic, retentionDuration) =>
            updatePartitionsOffset(admin, topic, retentionDuration, groupId).catchSome {
              case e: UnknownTopicOrPartitionException =>
                ZIO.logWarning(s"Could not index topic $topic because it does not exist")
            }.catchAllCause { cause =>
              ZIO.logErrorCause(s"Could not index topic $topic", cause)
            }
        }
      } yield ()
    }

  /**
   * Example: partition 0 with latest offset 500, first offset inside retention 120. A group at 80
   * moves to 120, a group at 300 stays, and a group with no committed offset gets 120. If no
   * record falls inside retention, the lookup returns -1, which is filtered out, so the limit
   * becomes 500.
   */
  private[kafka] def updatePartitionsOffset(
      admin: AdminClient,
      topic: String,
      retentionDuration: Duration,
      groupId: String
  ): Task[Unit] =
    for {
      // For an unknown topic this call fails with UnknownTopicOrPartitionException, which
      // updatePartitionsOffsets turns into a warning.
      allPartitions <- admin
        .describeTopics(List(topic))
        .map(_.get(topic).map(_.partitions).getOrElse(List.empty))
        .map(partitions => partitions.map(info => TopicPartition(topic, info.partition)))
      _ <- ZIO.logDebug(s"update partition for topic $topic: $allPartitions")
      // Keeps only this topic's committed offsets, keyed by partition number.
      offsetsByPartition <- admin
        .listConsumerGroupOffsets(groupId)
        .map(
          _.collect { case (partition, offset) if partition.name == topic => (partition.partition, offset) }
        )
      _ <- ZIO.logDebug(s"offsets $offsetsByPartition")
      // first timestamp still within the topic retention
      consumeFromTimestamp = java.time.Instant.now().minus(retentionDuration)
      latestOffsetByPartition <- admin
        .listOffsets(allPartitions.map(_ -> OffsetSpec.LatestSpec).toMap)
        .map(result => result.view.mapValues(_.offset).toMap)
      _ <- ZIO.logDebug(s"last offsets $latestOffsetByPartition")
      timestampOffsetByPartition <- admin
        .listOffsets(
          allPartitions.map(_ -> OffsetSpec.TimestampSpec(consumeFromTimestamp.toEpochMilli)).toMap
        )
        .map(result => result.view.mapValues(_.offset).filter(_._2 >= 0).toMap)
      _ <- ZIO.logDebug(s"timestampOffsetByPartition $timestampOffsetByPartition")
      // limit offset of each partition: the retention offset, or the latest offset when there is none
      defaultOffsets = allPartitions.flatMap { partition =>
        latestOffsetByPartition.get(partition).map(offsets => partition -> offsets)
      }.toMap
      // With ++, right-hand entries win, so the retention offset replaces the latest offset
      // wherever both exist.
      limitOffsetByPartition = defaultOffsets ++ timestampOffsetByPartition
      updatedOffsetByPartition = limitOffsetByPartition.toList.flatMap {
        case (partition, limitOffset) =>
          // Reset given offset only if consumer is behind topic retention.
          offsetsByPartition.get(partition.partition) match {
            // The comparison is strict, so a group sitting exactly at the limit is rewritten to
            // the same value.
            case Some(currentOffset) if currentOffset.offset > limitOffset => None
            case None | Some(_) => Some(TopicPartition(topic, partition.partition) -> OffsetAndMetadata(limitOffset))
          }
      }.toMap
      _ <- ZIO.logDebug(s"updatedOffsetByPartition $updatedOffsetByPartition")
      // Kafka accepts this only while the group has no active members, which is why it runs before
      // the consumer is created and after any old fiber is interrupted.
      _ <- admin.alterConsumerGroupOffsets(groupId, updatedOffsetByPartition)
    } yield ()
}

object EtlConsumerManagerLive {
  /**
   * Builds the manager from six services taken from the environment.
   */
  def layer: URLayer[
    KafkaConnectionService
      with KafkaClusterService
      with IndexedTopicService
      with EtlSink
      with EtlConsumerConfig
      with LeaderElectionService,
    EtlConsumerManagerLive
  ] =
    ZLayer.scoped {
      for {
        config         <- ZIO.service[EtlConsumerConfig]
        connections    <- ZIO.service[KafkaConnectionService]
        clusters       <- ZIO.service[KafkaClusterService]
        topics         <- ZIO.service[IndexedTopicService]
        sink           <- ZIO.service[EtlSink]
        leaderElection <- ZIO.service[LeaderElectionService]
      } yield new EtlConsumerManagerLive(config, connections, clusters, topics, sink, leaderElection)
    }

  /**
   * On each refresh, topics is compared with the new configuration, and the fiber is checked for
   * completion or interrupted when the cluster is dropped or leadership is lost.
   */
  case class EtlConsumer(topics: NonEmptyList[IndexedTopic], ref: Fiber.Runtime[Throwable, Unit])
}
