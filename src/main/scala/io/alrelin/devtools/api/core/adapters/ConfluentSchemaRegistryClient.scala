/*
 * Fetches schemas by id from a schema registry over HTTP and builds Kafka deserializers for
 * registry-framed records. Both deserializers read the header with readHeader, resolve the writer
 * schema through fetchSchema, and decode only the bytes after the header. Fetched schemas and Avro
 * readers are cached per id in concurrent maps, so after the first successful fetch of an id,
 * later lookups come from memory. A 404 answer is not cached, so that id is asked again on the
 * next record.
 */
package io.alrelin.devtools.api.core.adapters

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat
import io.circe.parser.parse
import org.apache.avro.Schema
import org.apache.avro.generic.{GenericDatumReader, GenericRecord}
import org.apache.avro.io.DecoderFactory
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.Deserializer
import zio.{Task, ZIO}

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.ByteBuffer
import scala.collection.concurrent.TrieMap
import scala.util.Try

/**
 * Reads schemas from a Confluent-compatible schema registry, and decodes values framed with the
 * magic byte 0 and the 4-byte schema id.
 */
class ConfluentSchemaRegistryClient(url: String) {
  private val http         = HttpClient.newHttpClient()
  /**
   * Maps each schema id to its format and schema text. It is filled only from 200 answers.
   */
  private val schemas      = TrieMap.empty[Int, (SchemaFormat, String)]
  /**
   * Holds one Avro reader per schema id, built from the parsed writer schema the first time that
   * id is seen.
   */
  private val avroReaders  = TrieMap.empty[Int, GenericDatumReader[GenericRecord]]
  private val objectMapper = new ObjectMapper()

  def getSchemaFormatById(id: Natural): Task[Option[SchemaFormat]] =
    ZIO.attemptBlocking(fetchSchema(id).map(_._1))

  def makeRawAvroDeserializer(isKey: Boolean): Try[Deserializer[GenericRecord]] =
    Try { (_, data) =>
      val (id, payload) = readHeader(data)
      // Decodes with the writer schema, which also serves as the reader schema, starting after the
      // header. payload.position is 5 here, so for a 12-byte record the decoder reads bytes 5
      // through 11.
      avroReaders
        .getOrElseUpdate(id, new GenericDatumReader[GenericRecord](new Schema.Parser().parse(writerSchema(id))))
        .read(null, DecoderFactory.get().binaryDecoder(data, payload.position, payload.remaining, null))
    }

  def makeRawJsonDeserializer(isKey: Boolean): Try[Deserializer[JsonNode]] =
    Try { (_, data) =>
      val (id, payload) = readHeader(data)
      writerSchema(id) // an unknown schema id fails the record, as for Avro
      // Jackson parses only the bytes after the header. The fetched JSON schema is used to reject
      // unknown ids but not to validate the value.
      objectMapper.readTree(data, payload.position, payload.remaining)
    }

  /**
   * A record starts with a zero byte followed by a big-endian 4-byte schema id, and the returned
   * buffer is left positioned at the payload. A record shorter than five bytes fails with
   * ByteBuffer's BufferUnderflowException.
   */
  private def readHeader(data: Array[Byte]): (Int, ByteBuffer) = {
    val buffer = ByteBuffer.wrap(data)
    if (buffer.get() != 0) throw new SerializationException("Unknown magic byte")
    (buffer.getInt, buffer)
  }

  private def writerSchema(id: Int): String =
    fetchSchema(id).getOrElse(throw new SerializationException(s"Schema not found for id $id"))._2

  /**
   * A cache hit returns at once. Otherwise the call blocks on a synchronous HTTP GET to
   * /schemas/ids/{id}; any trailing slash is removed from the base URL first, so the path has a
   * single slash.
   */
  private def fetchSchema(id: Int): Option[(SchemaFormat, String)] =
    schemas.get(id).orElse {
      val request  = HttpRequest.newBuilder(URI.create(s"${url.stripSuffix("/")}/schemas/ids/$id")).GET().build()
      val response = http.send(request, HttpResponse.BodyHandlers.ofString())
      // A 404 means the id is unknown and yields None, which writerSchema turns into a
      // SerializationException. Any other non-200 status throws here.
      if (response.statusCode == 404) None
      else if (response.statusCode != 200)
        throw new SerializationException(s"Schema registry answered ${response.statusCode} for schema id $id")
      else {
        val schema = (for {
          json       <- parse(response.body)
          schema     <- json.hcursor.get[String]("schema")
          schemaType <- json.hcursor.get[Option[String]]("schemaType")
        } yield (schemaType.getOrElse("AVRO") match {
          case "AVRO"     => SchemaFormat.Avro
          case "JSON"     => SchemaFormat.Json
          case "PROTOBUF" => SchemaFormat.Protobuf
          case other      => throw new SerializationException(s"Unknown schema type $other")
        }) -> schema).fold(throw _, identity)
        // Only schemas that parsed and have a known format are cached.
        schemas.put(id, schema)
        Some(schema)
      }
    }
}
