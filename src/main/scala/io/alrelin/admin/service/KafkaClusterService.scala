/*
 * Runs the cluster repository's queries on the admin database transactor and exposes them as ZIO
 * tasks. The service is provided through a ZLayer that needs an AdminDataSource.
 */
package io.alrelin.admin.service

import doobie.implicits._
import io.alrelin.admin.repository.{KafkaCluster, KafkaClusterRepository}
import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.database.schemas.AdminDataSource
import zio.interop.catz._
import zio.{Task, URLayer, ZIO, ZLayer}

class KafkaClusterService(datasource: AdminDataSource) {
  def listClusters(filter: ListClustersFilter): Task[List[KafkaCluster]] =
    KafkaClusterRepository.list(filter).transact(datasource.doobieTransactor)

  /**
   * Reuses listClusters with only the id filter set and takes the first row. When no row has that
   * id, the task fails with NoSuchElementException instead of giving an empty result.
   */
  def getById(id: ClusterId): Task[KafkaCluster] =
    listClusters(ListClustersFilter(Some(id), None))
      .flatMap(clusters => ZIO.getOrFailWith(new NoSuchElementException(s"Unknown Kafka cluster $id"))(clusters.headOption))
}

object KafkaClusterService {
  def layer: URLayer[AdminDataSource, KafkaClusterService] = ZLayer.fromFunction(new KafkaClusterService(_))
}
