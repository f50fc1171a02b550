package io.alrelin.devtools.api.core.model

object SchemaRegistryWithId:
  /**
   * The schema types of a schema registry.
   */
  enum SchemaFormat:
    case Avro, Json, Protobuf
