/*
 * Reads a cluster's indexing configuration from the _indexed_topics table of the ETL database. The
 * repository needs EtlDataSource.Present, so it can only be built when an ETL database is
 * configured.
 */
package io.alrelin.sql.repository

import doobie.implicits._
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.devtools.api.common.types.cluster.TopicName
import zio.interop.catz._
import zio.{Task, URLayer, ZLayer}

class PostgresIndexedTopicRepository(datasource: EtlDataSource.Present) {
  /**
   * Ordering by topic_name gives the stable order that IndexedTopicService.list promises. A
   * cluster with no rows yields an empty list.
   */
  def list(clusterSlug: ClusterSlug): Task[List[IndexedTopic]] =
    sql"""SELECT cluster_slug, topic_name, retention_time_in_second FROM _indexed_topics
          WHERE cluster_slug = $clusterSlug ORDER BY topic_name"""
      .query[(ClusterSlug, TopicName, Long)]
      .map(IndexedTopic.apply.tupled)
      .to[List]
      .transact(datasource.doobieTransactor)
}

object PostgresIndexedTopicRepository {
  def layer: URLayer[EtlDataSource.Present, PostgresIndexedTopicRepository] = ZLayer.fromFunction(new PostgresIndexedTopicRepository(_))
}
