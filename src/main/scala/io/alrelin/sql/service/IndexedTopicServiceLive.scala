/*
 * Implements IndexedTopicService on top of the ETL database repository by passing each call
 * straight through, so ordering and failures are the repository's. Its layer needs
 * PostgresIndexedTopicRepository, and therefore an ETL database.
 */
package io.alrelin.sql.service

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.sql.repository.PostgresIndexedTopicRepository
import zio.{Task, URLayer, ZLayer}

class IndexedTopicServiceLive(repository: PostgresIndexedTopicRepository) extends IndexedTopicService {
  override def list(clusterSlug: ClusterSlug): Task[List[IndexedTopic]] = repository.list(clusterSlug)
}

object IndexedTopicServiceLive {
  def layer: URLayer[PostgresIndexedTopicRepository, IndexedTopicService] = ZLayer.fromFunction(new IndexedTopicServiceLive(_))
}
