// Stand-in for a Confluent-compatible schema registry server, which no registry here serves: the
// two calls that this project and its tests make, kept in memory, on a JDK HttpServer.
package io.alrelin.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.parser.parse

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import scala.collection.mutable

object SchemaRegistryStub {
  private val RegisterPath = "/subjects/([^/]+)/versions".r
  private val SchemaPath   = "/schemas/ids/(\\d+)".r

  /**
   * POST /subjects/{subject}/versions with {"schema": ..., "schemaType": ...} answers {"id": n},
   * the same id for the same schema; GET /schemas/ids/{id} answers the schema, or 404.
   */
  def start(port: Int): HttpServer = {
    val schemas = mutable.ArrayBuffer.empty[(String, Option[String])]
    val server  = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext(
      "/",
      (exchange: HttpExchange) =>
        val (status, body) = (exchange.getRequestMethod, exchange.getRequestURI.getPath) match {
          case ("POST", RegisterPath(_)) =>
            parse(new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8))
              .flatMap(json => json.hcursor.get[String]("schema").flatMap(schema => json.hcursor.get[Option[String]]("schemaType").map(schema -> _)))
              .fold(
                error => 422 -> Json.obj("message" -> Json.fromString(error.getMessage)),
                schema =>
                  val id = schemas.synchronized {
                    if (!schemas.contains(schema)) schemas += schema
                    schemas.indexOf(schema) + 1
                  }
                  200 -> Json.obj("id" -> Json.fromInt(id))
              )
          case ("GET", SchemaPath(id)) =>
            schemas.synchronized(schemas.lift(id.toInt - 1)) match {
              case Some((schema, schemaType)) =>
                200 -> Json.obj(("schema" -> Json.fromString(schema)) :: schemaType.map("schemaType" -> Json.fromString(_)).toList: _*)
              case None => 404 -> Json.obj("error_code" -> Json.fromInt(40403), "message" -> Json.fromString("Schema not found"))
            }
          case _ => 404 -> Json.obj("message" -> Json.fromString("Not found"))
        }
        val bytes = body.noSpaces.getBytes(StandardCharsets.UTF_8)
        exchange.getResponseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.getResponseBody.write(bytes)
        exchange.close()
    )
    server.start()
    server
  }
}
