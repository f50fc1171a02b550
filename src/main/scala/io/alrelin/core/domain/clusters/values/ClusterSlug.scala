package io.alrelin.core.domain.clusters.values

import doobie.Meta

/**
 * The plain slug: it is interpolated as is into table and file names.
 */
opaque type ClusterSlug = String

object ClusterSlug:
  def apply(value: String): ClusterSlug = value

  given Meta[ClusterSlug] = Meta.StringMeta
