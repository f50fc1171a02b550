// Stand-in for zio-kafka's admin client (zio-kafka has no Scala 3 build on the registries here):
// only the members that this project calls, handing on to kafka-clients' Admin.
package zio.kafka.admin

import org.apache.kafka.clients.admin.{Admin, OffsetSpec => KafkaOffsetSpec}
import org.apache.kafka.clients.consumer.{OffsetAndMetadata => KafkaOffsetAndMetadata}
import org.apache.kafka.common.{KafkaFuture, TopicPartition => KafkaTopicPartition}
import zio.{Scope, Task, ZIO}

import java.util.concurrent.ExecutionException
import scala.jdk.CollectionConverters._

final class AdminClient private (admin: Admin) {
  import AdminClient._

  def describeTopics(topicNames: Iterable[String]): Task[Map[String, TopicDescription]] =
    await(admin.describeTopics(topicNames.asJavaCollection).allTopicNames()).map(
      _.asScala.view
        .mapValues(description => TopicDescription(description.partitions.asScala.toList.map(info => TopicPartitionInfo(info.partition))))
        .toMap
    )

  def listConsumerGroupOffsets(groupId: String): Task[Map[TopicPartition, OffsetAndMetadata]] =
    await(admin.listConsumerGroupOffsets(groupId).partitionsToOffsetAndMetadata()).map(_.asScala.collect {
      case (partition, offset) if offset != null => TopicPartition(partition) -> OffsetAndMetadata(offset.offset)
    }.toMap)

  def listOffsets(offsets: Map[TopicPartition, OffsetSpec]): Task[Map[TopicPartition, ListOffsetsResultInfo]] =
    await(admin.listOffsets(offsets.map((partition, spec) => partition.asJava -> spec.asJava).asJava).all())
      .map(_.asScala.map((partition, info) => TopicPartition(partition) -> ListOffsetsResultInfo(info.offset)).toMap)

  def alterConsumerGroupOffsets(groupId: String, offsets: Map[TopicPartition, OffsetAndMetadata]): Task[Unit] =
    await(
      admin.alterConsumerGroupOffsets(groupId, offsets.map((partition, offset) => partition.asJava -> new KafkaOffsetAndMetadata(offset.offset)).asJava).all()
    ).unit
}

object AdminClient {
  def make(settings: Map[String, AnyRef]): ZIO[Scope, Throwable, AdminClient] =
    ZIO
      .acquireRelease(ZIO.attempt(Admin.create(settings.asJava)))(admin => ZIO.attemptBlocking(admin.close()).ignore)
      .map(new AdminClient(_))

  // Failures keep Kafka's own exception rather than the ExecutionException that wraps it.
  private def await[A](future: KafkaFuture[A]): Task[A] =
    ZIO.attemptBlocking(future.get).mapError {
      case e: ExecutionException if e.getCause != null => e.getCause
      case e                                           => e
    }

  final case class TopicPartition(name: String, partition: Int) {
    def asJava: KafkaTopicPartition = new KafkaTopicPartition(name, partition)
  }
  object TopicPartition {
    def apply(partition: KafkaTopicPartition): TopicPartition = TopicPartition(partition.topic, partition.partition)
  }

  /**
   * Holds only the offset, unlike zio-kafka's OffsetAndMetadata, which also carries metadata and a
   * leader epoch, so offsets altered here are committed with no metadata.
   */
  final case class OffsetAndMetadata(offset: Long)
  /**
   * Carries only partition numbers, unlike zio-kafka's TopicDescription and TopicPartitionInfo,
   * which also give the topic name, leader, replicas and in-sync replicas.
   */
  final case class TopicDescription(partitions: List[TopicPartitionInfo])
  final case class TopicPartitionInfo(partition: Int)
  final case class ListOffsetsResultInfo(offset: Long)

  enum OffsetSpec {
    case LatestSpec
    case TimestampSpec(timestamp: Long)

    def asJava: KafkaOffsetSpec = this match {
      case LatestSpec               => KafkaOffsetSpec.latest()
      case TimestampSpec(timestamp) => KafkaOffsetSpec.forTimestamp(timestamp)
    }
  }
}
