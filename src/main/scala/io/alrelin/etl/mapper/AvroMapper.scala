/*
 * Flattens an Avro record or Java map into Fields keyed by dot-joined paths. extractData starts a
 * walk through the mutually recursive handleField, handleMap and handleIndexedRecord. These share
 * one identity map of containers already visited, so each container is expanded only once. Scalars
 * become boolean, long, double or string fields. Byte buffers and fixed values become escaped
 * strings via byteToString, while nulls and collections are skipped.
 */
package io.alrelin.etl.mapper
import io.alrelin.etl.Data.Fields
import org.apache.avro.generic.{GenericEnumSymbol, GenericFixed, IndexedRecord}
import org.apache.avro.util.Utf8
import org.slf4j.LoggerFactory

import java.nio.{ByteBuffer, CharBuffer}
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util as ju

object AvroMapper extends Mapper[Any]:
  private val LOGGER = LoggerFactory.getLogger(AvroMapper.getClass)

  def byteToString(buffer: ByteBuffer): String =
    // Decoding a duplicate leaves the caller's buffer position unchanged.
    val string: CharBuffer = StandardCharsets.ISO_8859_1.decode(buffer.duplicate())

    val builder: StringBuilder = StringBuilder()

    for (i <- 0 until string.length) {
      val ch = string.charAt(i)
      (ch: @annotation.switch) match {
        case '"'  => builder.append("\\\"")
        case '\\' => builder.append("\\\\")
        case '\b' => builder.append("\\b")
        case '\f' => builder.append("\\f")
        case '\n' => builder.append("\\n")
        case '\r' => builder.append("\\r")
        case '\t' => builder.append("\\t")
        case c =>
          if (c <= '\u001f' || (c >= '\u007f' && c <= '\u009f') || (c >= '\u2000' && c <= '\u20ff'))
            val hex = Integer.toHexString(c)
            builder.append("\\u")
            // 0 pad hex representation
            var j = 0
            while (j < 4 - hex.length) {
              builder.append('0')
              j += 1
            }
            builder.append(hex)
          else builder.append(c)
      }
    }

    builder.toString

  override def extractData(data: Any): Fields =
    val fields = Fields.empty
    // Keys are compared by reference, so distinct but equal maps or records are each walked. 128
    // is only the initial capacity.
    val alreadySeen = new ju.IdentityHashMap[Object, Boolean](128)

    def handleField(prefix: String, fieldName: String, fieldValue: Any): Unit =
      // For prefix "a" and field "b" the path is "a.b". At the top level, with an empty prefix,
      // the bare field name is used.
      val newPrefix = if (prefix.isEmpty) fieldName else s"$prefix.$fieldName"

      fieldValue match
        case null               => ()
        case b: Boolean         => fields.appendBoolean(newPrefix, b)
        case l: Long            => fields.appendLong(newPrefix, l)
        case f: Float           => fields.appendDouble(newPrefix, f.toDouble)
        case d: Double          => fields.appendDouble(newPrefix, d)
        // Ints are widened to longs and floats to doubles, so Fields receives only these two
        // numeric kinds.
        case i: Int             => fields.appendLong(newPrefix, i.toLong)
        case avroRecord: IndexedRecord => handleIndexedRecord(newPrefix, avroRecord)
        case s: String          => fields.appendString(newPrefix, s)
        case s: Utf8            => fields.appendString(newPrefix, s.toString)
        case e: GenericEnumSymbol[_] => fields.appendString(newPrefix, e.toString)
        case byteBuffer: ByteBuffer     =>
          fields.appendString(newPrefix, byteToString(byteBuffer))
        case map: ju.Map[_, _] => handleMap(newPrefix, map)
        case fixed: GenericFixed => fields.appendString(newPrefix, byteToString(ByteBuffer.wrap(fixed.bytes())))
        case _: ju.Collection[_] => () // collections are not supported
        case instant: Instant => fields.appendString(newPrefix, instant.toString)
        // Any value not matched above is logged and produces no field.
        case notFound =>
          LOGGER.warn("Unknown avro type: " + notFound.getClass.getName)

    // alreadySeen guards against cycles between maps and records
    def handleMap(prefix: String, map: ju.Map[_, _]): Unit =
      if (!alreadySeen.containsKey(map)) then
        alreadySeen.put(map, true)
        map.forEach {
          // String and Utf8 keys are flattened; other key types are skipped.
          case (k: CharSequence, v) => handleField(prefix, k.toString, v)
          case _ => ()
        }

    def handleIndexedRecord(prefix: String, record: IndexedRecord): Unit =
      if (!alreadySeen.containsKey(record)) then
        alreadySeen.put(record, true)
        val schema = record.getSchema
        // Fields are read by their schema position, in the schema's declared order.
        schema.getFields.forEach { f =>
          handleField(prefix, f.name(), record.get(f.pos()))
        }

    // Input that is neither a record nor a map raises a MatchError, because this match has no
    // default case.
    data match
      case record: IndexedRecord => handleIndexedRecord("", record)
      case map: ju.Map[_, _] => handleMap("", map)

    fields
