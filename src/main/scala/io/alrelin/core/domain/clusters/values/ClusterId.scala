package io.alrelin.core.domain.clusters.values

import doobie.Meta

/**
 * The id of a row of the admin database's kafka_clusters table.
 */
opaque type ClusterId = Int

object ClusterId:
  def apply(value: Int): ClusterId = value

  given Meta[ClusterId] = Meta.IntMeta
