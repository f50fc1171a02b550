package io.alrelin.etl.mapper

import io.circe.parser.parse
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.util.Utf8
import org.junit.runner.RunWith
import zio.test._

import java.nio.ByteBuffer

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class MappersSpec extends ZIOSpecDefault {
  override def spec = suite("Mappers")(
    test("JsonMapper flattens nested objects into dotted fields, keeping each value's type") {
      val fields = JsonMapper.extractData(
        parse("""{"a":{"b":{"c":"x"},"n":2},"big":1e30,"d":1.5,"ok":false,"list":[1],"none":null}""").toOption.get
      )
      assertTrue(
        fields.stringFields.toList == List("a.b.c" -> "x"),
        fields.longFields.toList == List("a.n" -> 2L),
        fields.doubleFields.toSet == Set("big" -> 1e30, "d" -> 1.5),
        fields.booleanFields.toList == List("ok" -> false),
        JsonMapper.extractData(parse("[1]").toOption.get).stringFields.isEmpty
      )
    },
    test("AvroMapper flattens records and maps with String or Utf8 keys, escapes bytes, and stops at cycles") {
      val schema = new Schema.Parser().parse(
        """{"type":"record","name":"R","fields":[
          |{"name":"inner","type":{"type":"record","name":"I","fields":[{"name":"f","type":"float"}]}},
          |{"name":"e","type":{"type":"enum","name":"E","symbols":["A"]}},
          |{"name":"fixed","type":{"type":"fixed","name":"F","size":2}},
          |{"name":"bytes","type":"bytes"},{"name":"i","type":"int"},
          |{"name":"m","type":{"type":"map","values":"string"}}]}""".stripMargin
      )
      val inner = new GenericData.Record(schema.getField("inner").schema())
      inner.put("f", 0.5f)
      val map = new java.util.HashMap[Any, Any]()
      map.put("k", "v")
      map.put(new Utf8("u"), new Utf8("w"))
      map.put("self", map)
      val record = new GenericData.Record(schema)
      record.put("inner", inner)
      record.put("e", new GenericData.EnumSymbol(schema.getField("e").schema(), "A"))
      record.put("fixed", new GenericData.Fixed(schema.getField("fixed").schema(), Array[Byte]('"', 1)))
      record.put("bytes", ByteBuffer.wrap(Array[Byte]('a', '\n')))
      record.put("i", 3)
      record.put("m", map)
      val fields = AvroMapper.extractData(record)
      assertTrue(
        fields.doubleFields.toList == List("inner.f" -> 0.5),
        fields.stringFields.toSet == Set("e" -> "A", "fixed" -> "\\\"\\u0001", "bytes" -> "a\\n", "m.k" -> "v", "m.u" -> "w"),
        fields.longFields.toList == List("i" -> 3L)
      )
    }
  )
}
