// Stand-in for zio-kafka's serde package (zio-kafka has no Scala 3 build on the registries here):
// only the members that this project calls.
package zio.kafka.serde

import org.apache.kafka.common.header.Headers
import zio.{RIO, ZIO}

import java.nio.charset.StandardCharsets

trait Deserializer[-R, +T] {
  def deserialize(topic: String, headers: Headers, data: Array[Byte]): RIO[R, T]

  def map[U](f: T => U): Deserializer[R, U] =
    (topic, headers, data) => deserialize(topic, headers, data).map(f)
}

object Deserializer {
  val string: Deserializer[Any, String] = (_, _, data) => ZIO.succeed(new String(data, StandardCharsets.UTF_8))
}

object Serde {
  val byteArray: Deserializer[Any, Array[Byte]] = (_, _, data) => ZIO.succeed(data)
}
