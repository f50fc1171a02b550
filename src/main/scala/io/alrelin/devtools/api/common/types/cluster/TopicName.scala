package io.alrelin.devtools.api.common.types.cluster

import doobie.Meta

/**
 * A Kafka topic name; it is a String, so it goes wherever Kafka wants one.
 */
opaque type TopicName <: String = String

object TopicName:
  def unsafe(value: String): TopicName = value

  given Meta[TopicName] = Meta.StringMeta
