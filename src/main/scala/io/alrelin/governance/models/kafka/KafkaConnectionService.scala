/*
 * Builds Kafka consumer, admin and schema registry clients for a cluster registered in the admin
 * database. Each method first looks the cluster up by id through KafkaClusterService, so an
 * unknown id fails the effect with NoSuchElementException before any client is made.
 */
package io.alrelin.governance.models.kafka

import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient
import org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG
import org.apache.kafka.clients.consumer.ConsumerConfig.{ENABLE_AUTO_COMMIT_CONFIG, GROUP_ID_CONFIG}
import zio.kafka.admin.AdminClient
import zio.kafka.consumer.Consumer
import zio.{Scope, Task, URLayer, ZIO, ZLayer}

/**
 * Makes the Kafka clients of a registered cluster.
 */
class KafkaConnectionService(clusters: KafkaClusterService) {
  /**
   * The consumer joins groupId with auto-commit turned off, so offsets move only when the caller
   * commits them. extraSettings are added last and override the same keys, including these three.
   */
  def mkConsumer(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      groupId: String,
      extraSettings: Map[String, String]
  ): ZIO[Scope, Throwable, Consumer] =
    clusters.getById(clusterId).flatMap { cluster =>
      Consumer.make(
        Map(BOOTSTRAP_SERVERS_CONFIG -> cluster.bootstrapServers, GROUP_ID_CONFIG -> groupId, ENABLE_AUTO_COMMIT_CONFIG -> "false") ++ extraSettings
      )
    }

  /**
   * The admin client, like the consumer, is tied to the caller's Scope and is closed when that
   * scope closes.
   */
  def mkAdminClient(organizationId: OrganizationId, clusterId: ClusterId): ZIO[Scope, Throwable, AdminClient] =
    clusters.getById(clusterId).flatMap(cluster => AdminClient.make(Map(BOOTSTRAP_SERVERS_CONFIG -> cluster.bootstrapServers)))

  /**
   * Gives None when the cluster has no registry URL. Each call builds a new client whose schema
   * cache starts empty.
   */
  def mkRegistryClient(organizationId: OrganizationId, clusterId: ClusterId): Task[Option[ConfluentSchemaRegistryClient]] =
    clusters.getById(clusterId).map(_.schemaRegistryUrl.map(new ConfluentSchemaRegistryClient(_)))
}

object KafkaConnectionService {
  def layer: URLayer[KafkaClusterService, KafkaConnectionService] = ZLayer.fromFunction(new KafkaConnectionService(_))
}
