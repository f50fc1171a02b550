/*
 * Reads Kafka cluster rows from the admin database as KafkaCluster values, with an optional filter
 * on id and slug. The query is built from doobie fragments and returned as a ConnectionIO, so the
 * caller picks the transactor and the transaction it runs in.
 */
package io.alrelin.admin.repository

import doobie.ConnectionIO
import doobie.implicits._
import doobie.util.fragments
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}

/**
 * A Kafka cluster registered in the admin database's kafka_clusters table.
 */
case class KafkaCluster(
    id: ClusterId,
    clusterSlug: ClusterSlug,
    bootstrapServers: String,
    schemaRegistryUrl: Option[String]
)

object KafkaClusterRepository {
  case class ListClustersFilter(id: Option[ClusterId], clusterSlug: Option[ClusterSlug])

  /**
   * Each defined filter field adds one equality condition, and whereAndOpt joins them with AND.
   * When both fields are None it adds no WHERE, so every row is returned, ordered by id.
   */
  def list(filter: ListClustersFilter): ConnectionIO[List[KafkaCluster]] =
    (fr"SELECT id, slug, bootstrap_servers, schema_registry_url FROM kafka_clusters" ++
      fragments.whereAndOpt(filter.id.map(id => fr"id = $id"), filter.clusterSlug.map(slug => fr"slug = $slug")) ++
      fr"ORDER BY id")
      .query[(ClusterId, ClusterSlug, String, Option[String])]
      .map(KafkaCluster.apply.tupled)
      .to[List]
}
