/*
 * Abstract destination for ETL records: batches of data are written per cluster and topic, topics
 * are cleaned against an indexed-topic configuration, and a separate flush operation is declared.
 */
package io.alrelin.etl.sink

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.etl.Data
import zio.Task

trait EtlSink {
  def writeAll(cluster: ClusterSlug, topicName: TopicName, data: Seq[Data]): Task[Unit]
  def dropOldTopics(configuration: List[IndexedTopic]): Task[Unit]
  def purgeTopics(configuration: List[IndexedTopic]): Task[Unit]
  def flush(): Task[Unit]
}
