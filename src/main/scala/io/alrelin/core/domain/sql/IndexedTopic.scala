package io.alrelin.core.domain.sql

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName

/**
 * A topic configured for SQL indexing (a row of _indexed_topics).
 */
case class IndexedTopic(cluster: ClusterSlug, name: TopicName, retentionTimeInSecond: Long)
