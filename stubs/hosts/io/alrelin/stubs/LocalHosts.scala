// Starts the stand-in hosts for a local run on localhost until it is stopped: the Kafka broker
// (embedded-kafka) and the schema registry stand-in. Ports: KAFKA_PORT (9092),
// KAFKA_CONTROLLER_PORT (9093) and SCHEMA_REGISTRY_PORT (8081).
package io.alrelin.stubs

import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}

object LocalHosts {
  def main(args: Array[String]): Unit = {
    def port(name: String, default: Int) = sys.env.get(name).fold(default)(_.toInt)
    EmbeddedKafka.start()(EmbeddedKafkaConfig(kafkaPort = port("KAFKA_PORT", 9092), controllerPort = port("KAFKA_CONTROLLER_PORT", 9093)))
    SchemaRegistryStub.start(port("SCHEMA_REGISTRY_PORT", 8081))
    println("Kafka broker and schema registry stand-in started")
    Thread.currentThread.join()
  }
}
