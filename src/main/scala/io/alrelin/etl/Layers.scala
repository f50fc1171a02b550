/*
 * Builds the ZIO layer that supplies the SQL feature's indexed-topic service, sink repository and
 * ETL consumer manager. It reads the EtlDataSource from the environment and wires the
 * Postgres-backed implementations when it is Present, or the disabled ones when it is Absent. The
 * nested layer is flattened, so callers see a single ZLayer.
 */
package io.alrelin.etl

import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.config.input.MinimalConfiguration
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.etl.kafka.{DisabledEtlConsumerManager, EtlConsumerManager, EtlConsumerManagerLive}
import io.alrelin.etl.repository.postgres.PostgresEtlStoreRepository
import io.alrelin.etl.sink.FileBufferEtlSink
import io.alrelin.governance.models.kafka.KafkaConnectionService
import io.alrelin.metadata.indexer.core.service.LeaderElectionService
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.selfserve.KafkaClientProvider
import io.alrelin.sql.EtlConsumerConfig
import io.alrelin.sql.repository.{
  DisabledSqlSinkRepository,
  PostgresIndexedTopicRepository,
  PostgresSqlSinkRepository,
  SqlSinkRepository
}
import io.alrelin.sql.service.{DisabledIndexedTopicService, IndexedTopicService, IndexedTopicServiceLive}
import zio.{ZIO, ZLayer}

object Layers {

  /**
   * Both branches of mkLayer must produce all three of these services, so callers never depend on
   * which wiring was chosen.
   */
  type SqlFeatureEnv = IndexedTopicService & SqlSinkRepository & EtlConsumerManager
  type Env           = ExternalDeps & EtlDataSource
  private type ExternalDeps = io.alrelin.database.schemas.AdminDataSource & KafkaClusterService & KafkaConnectionService & MetadataRepository & PlatformPermissionService & MinimalConfiguration & KafkaClientProvider & LeaderElectionService

  // Picks the SQL feature wiring depending on whether an ETL datasource is configured
  def layerForSqlFeature: ZLayer[Env, Throwable, SqlFeatureEnv] = ZLayer {
    // serviceWith returns a layer produced inside a layer; flatten builds that inner layer as the
    // real one, so the choice happens at runtime.
    ZIO.serviceWith[EtlDataSource](mkLayer)
  }.flatten

  private def mkLayer(datasource: EtlDataSource): ZLayer[ExternalDeps, Throwable, SqlFeatureEnv] = {
    datasource match {
      // The Present value is provided again with ZLayer.succeed because ExternalDeps excludes
      // EtlDataSource, so the Postgres layers could not otherwise get it.
      case present: EtlDataSource.Present =>
        ZLayer.makeSome[ExternalDeps, SqlFeatureEnv](
          ZLayer.succeed(present),
          PostgresIndexedTopicRepository.layer,
          PostgresSqlSinkRepository.layer,
          EtlConsumerConfig.layer,
          IndexedTopicServiceLive.layer,
          PostgresEtlStoreRepository.layer,
          FileBufferEtlSink.live,
          EtlConsumerManagerLive.layer
        )
      case EtlDataSource.Absent =>
        // makeSome checks at compile time that these layers, given ExternalDeps, fully provide
        // SqlFeatureEnv.
        ZLayer.makeSome[ExternalDeps, SqlFeatureEnv](
          DisabledIndexedTopicService.layer,
          DisabledSqlSinkRepository.layer,
          DisabledEtlConsumerManager.layer
        )
    }
  }
}
