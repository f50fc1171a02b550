package io.alrelin.sql.service

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.sql.IndexedTopic
import zio.Task

trait IndexedTopicService {
  /**
   * The topics configured for indexing on the cluster, always in the same order.
   */
  def list(clusterSlug: ClusterSlug): Task[List[IndexedTopic]]
}
