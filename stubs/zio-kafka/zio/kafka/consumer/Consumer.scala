// Stand-in for zio-kafka's consumer (zio-kafka has no Scala 3 build on the registries here): only
// the members that this project calls, handing on to kafka-clients' KafkaConsumer.
package zio.kafka.consumer

import org.apache.kafka.clients.consumer.{ConsumerRecord, KafkaConsumer, OffsetAndMetadata}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import zio.kafka.serde.Deserializer
import zio.stream.ZStream
import zio.{Chunk, Scope, Semaphore, Task, ZIO}

import scala.jdk.CollectionConverters._

final class Consumer private (consumer: KafkaConsumer[Array[Byte], Array[Byte]], lock: Semaphore) {

  // KafkaConsumer is not thread-safe: poll, commit, unsubscribe and close take turns.
  private def withConsumer[A](f: KafkaConsumer[Array[Byte], Array[Byte]] => A): Task[A] =
    lock.withPermit(ZIO.attemptBlocking(f(consumer)))

  // Kafka's committed offset is the next one to read.
  private def commit(offsets: Map[TopicPartition, Long]): Task[Unit] =
    withConsumer(_.commitSync(offsets.map((partition, offset) => partition -> new OffsetAndMetadata(offset + 1)).asJava))

  /**
   * Subscribes for as long as the stream runs; when it ends or is interrupted the consumer leaves
   * the group.
   */
  def plainStream[R, K, V](
      subscription: Subscription,
      keyDeserializer: Deserializer[R, K],
      valueDeserializer: Deserializer[R, V]
  ): ZStream[R, Throwable, CommittableRecord[K, V]] =
    ZStream
      .acquireReleaseWith(withConsumer(_.subscribe(subscription.topics.asJava)))(_ => withConsumer(_.unsubscribe()).orDie)
      .flatMap(_ =>
        ZStream.repeatZIOChunk(withConsumer(_.poll(java.time.Duration.ofMillis(200))).map(records => Chunk.fromIterable(records.asScala)))
      )
      .mapZIO(record =>
        for {
          key   <- keyDeserializer.deserialize(record.topic, record.headers, record.key)
          value <- valueDeserializer.deserialize(record.topic, record.headers, record.value)
        } yield CommittableRecord(record, key, value, Offset(new TopicPartition(record.topic, record.partition), record.offset, commit))
      )
}

object Consumer {
  def make(settings: Map[String, AnyRef]): ZIO[Scope, Throwable, Consumer] =
    for {
      lock <- Semaphore.make(1)
      consumer <- ZIO.acquireRelease(
        ZIO.attempt(new Consumer(new KafkaConsumer(settings.asJava, new ByteArrayDeserializer, new ByteArrayDeserializer), lock))
      )(_.withConsumer(_.close()).ignore)
    } yield consumer
}

final case class CommittableRecord[K, V](record: ConsumerRecord[Array[Byte], Array[Byte]], key: K, value: V, offset: Offset) {
  def timestamp: Long = record.timestamp
  def partition: Int  = record.partition
}

final case class Offset(topicPartition: TopicPartition, offset: Long, commitOffsets: Map[TopicPartition, Long] => Task[Unit])

/**
 * The highest offset read of each partition.
 */
final class OffsetBatch private (private val offsets: Map[TopicPartition, Offset]) {
  def merge(other: OffsetBatch): OffsetBatch = OffsetBatch(offsets.values ++ other.offsets.values)

  def commit: Task[Unit] =
    ZIO.foreachDiscard(offsets.values.headOption)(_.commitOffsets(offsets.map((partition, offset) => partition -> offset.offset)))
}

object OffsetBatch {
  def apply(offsets: Iterable[Offset]): OffsetBatch =
    new OffsetBatch(offsets.groupMapReduce(_.topicPartition)(identity)((a, b) => if (a.offset >= b.offset) a else b))
}

final case class Subscription(topics: Set[String])

object Subscription {
  def topics(topic: String, topics: String*): Subscription = Subscription(topics.toSet + topic)
}
