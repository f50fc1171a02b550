/*
 * Holds the ETL consumer's timing settings and derives the consumer group name for each cluster.
 */
package io.alrelin.sql

import io.alrelin.config.input.MinimalConfiguration
import io.alrelin.core.domain.clusters.values.ClusterId
import zio.{Duration, URLayer, ZLayer, durationInt}

/**
 * Cluster id 3 gives the group sql-indexing-3, so every consumer of one cluster shares its
 * committed offsets.
 */
case class EtlConsumerConfig(
    refreshTopicConfigurationEvery: Duration,
    cleanExpiredRecordEvery: Duration,
    commitOffsetEvery: Duration
) {
  /**
   * One consumer group per cluster.
   */
  def getConsumerGroup(clusterId: ClusterId): String = s"sql-indexing-$clusterId"
}

object EtlConsumerConfig {
  /**
   * Unset intervals fall back to one minute for refreshing the topic configuration, one hour for
   * cleaning expired records and five seconds for committing offsets.
   */
  def layer: URLayer[MinimalConfiguration, EtlConsumerConfig] = ZLayer.fromFunction((config: MinimalConfiguration) =>
    EtlConsumerConfig(
      config.refreshTopicConfigurationEvery.getOrElse(1.minute),
      config.cleanExpiredRecordEvery.getOrElse(1.hour),
      config.commitOffsetEvery.getOrElse(5.seconds)
    )
  )
}
