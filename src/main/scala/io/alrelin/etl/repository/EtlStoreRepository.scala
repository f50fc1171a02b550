/*
 * Abstract storage operations for ETL output: bulk-loading a CSV file with its field headers into
 * a store per cluster and topic, and cleaning topics against an indexed-topic configuration.
 */
package io.alrelin.etl.repository

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.etl.Field
import zio.Task

import java.io.File

trait EtlStoreRepository {
  def writeCsvToStore(clusterSlug: ClusterSlug, topicName: TopicName, headers: List[Field], file: File): Task[Unit]

  def dropOldTopics(configuration: List[IndexedTopic]): Task[Unit]

  def purgeTopics(configuration: List[IndexedTopic]): Task[Unit]
}
