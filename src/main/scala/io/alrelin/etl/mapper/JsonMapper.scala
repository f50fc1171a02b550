/*
 * Flattens a JSON object into Fields with dot-joined key paths, recursing into nested objects.
 * Arrays and nulls produce no field, and input that is not an object yields empty Fields.
 */
package io.alrelin.etl.mapper

import io.circe.Json
import io.alrelin.etl.Data.Fields

object JsonMapper extends Mapper[Json]:
  
  def extractData(data: Json): Fields =
    val fields = Fields.empty

    def handleObject(rootPath: String, obj: io.circe.JsonObject): Unit =
      obj.toMap.foreach { case (key, value) =>
        val path = if rootPath.isEmpty then key else s"$rootPath.$key"
        
        value.asString.foreach(s => fields.appendString(path, s))
        value.asNumber.foreach { n =>
            // A number that fits a Long, such as 3, is stored as a long, while one like 1.5 is
            // stored as a double.
            n.toLong match
              case Some(l) => fields.appendLong(path, l)
              case None => fields.appendDouble(path, n.toDouble) 
        }
        value.asBoolean.foreach(b => fields.appendBoolean(path, b))
        value.asObject.foreach(obj => handleObject(path, obj))
      }
    
    data.asObject.foreach { obj =>
      handleObject("", obj)  
    }

    fields
