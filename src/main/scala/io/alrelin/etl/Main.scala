/*
 * Wires the ETL program's services as ZIO layers and runs the consumer manager. The configuration
 * is read from the environment first and feeds the layer graph. The ETL data-source layer decides
 * whether indexing is enabled, and that choice is logged before EtlConsumerManager.run starts.
 */
package io.alrelin.etl

import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.config.input.MinimalConfiguration
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.etl.kafka.EtlConsumerManager
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.metadata.indexer.core.service.LeaderElectionService
import io.alrelin.selfserve.KafkaClientProvider
import zio.{RLayer, Scope, ZIO, ZIOAppDefault, ZLayer}

/**
 * Indexes the configured Kafka topics into the ETL database until it is stopped.
 */
object Main extends ZIOAppDefault {

  /**
   * Builds every service that needs only the configuration, and makeSome checks at compile time
   * that this list covers Layers.Env. The spec reuses this value, so tests run the same wiring.
   */
  def env: RLayer[MinimalConfiguration, Layers.Env] =
    ZLayer.makeSome[MinimalConfiguration, Layers.Env](
      AdminDataSource.layer,
      EtlDataSource.layer,
      KafkaClusterService.layer,
      KafkaConnectionService.layer,
      ZLayer.succeed(MetadataRepository()),
      ZLayer.succeed(PlatformPermissionService()),
      ZLayer.succeed(KafkaClientProvider()),
      LeaderElectionService.layer
    )

  /**
   * EtlConsumerManager has to come from env or Layers.layerForSqlFeature, the two layers given
   * below. The Scope stays open for the application's whole life, so scoped resources in those
   * layers live until shutdown.
   */
  override def run: ZIO[Scope, Throwable, Unit] =
    (ZIO.serviceWithZIO[EtlDataSource] {
      case EtlDataSource.Absent     => ZIO.logInfo("ETL_DATABASE_URL is not set: the SQL feature is disabled")
      case _: EtlDataSource.Present => ZIO.logInfo("SQL feature enabled: indexing the configured topics")
    } *> ZIO.serviceWithZIO[EtlConsumerManager](_.run))
      .provideSome[Scope](ZLayer(MinimalConfiguration.fromEnv) >>> env, Layers.layerForSqlFeature)
}
