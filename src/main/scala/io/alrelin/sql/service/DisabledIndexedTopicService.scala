/*
 * Implements IndexedTopicService for when no ETL database is configured. Every cluster gets an
 * empty topic list, and the database is never accessed.
 */
package io.alrelin.sql.service

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.sql.IndexedTopic
import zio.{Task, ULayer, ZIO, ZLayer}

/**
 * Without an ETL database no topic is indexed.
 */
object DisabledIndexedTopicService extends IndexedTopicService {
  override def list(clusterSlug: ClusterSlug): Task[List[IndexedTopic]] = ZIO.succeed(Nil)

  def layer: ULayer[IndexedTopicService] = ZLayer.succeed(DisabledIndexedTopicService)
}
