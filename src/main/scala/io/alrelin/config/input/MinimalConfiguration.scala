/*
 * Builds the program's start-up configuration from environment variables inside a Task, so a
 * missing or malformed variable fails the effect rather than throwing. The admin database settings
 * are required. The ETL database and the three interval settings are optional.
 */
package io.alrelin.config.input

import zio.{Duration, Task, ZIO}

/**
 * What the program reads from its environment variables at start.
 */
case class MinimalConfiguration(
    adminDatabase: MinimalConfiguration.Database,
    etlDatabase: Option[MinimalConfiguration.Database],
    refreshTopicConfigurationEvery: Option[Duration],
    cleanExpiredRecordEvery: Option[Duration],
    commitOffsetEvery: Option[Duration]
)

object MinimalConfiguration:
  case class Database(url: String, user: String, password: String)

  def fromEnv: Task[MinimalConfiguration] =
    val env = sys.env
    // Fails with an IllegalArgumentException naming the variable when it is unset.
    def required(name: String) =
      ZIO.fromOption(env.get(name)).orElseFail(new IllegalArgumentException(s"Missing environment variable $name"))
    // An unset variable gives None. A set value must be an ISO-8601 duration as
    // java.time.Duration.parse reads it, so PT30S means thirty seconds; any other text fails the
    // task with the parse exception.
    def duration(name: String) =
      ZIO.foreach(env.get(name))(value => ZIO.attempt(Duration.fromJava(java.time.Duration.parse(value))))
    for {
      adminDatabase <- (required("ADMIN_DATABASE_URL") <*> required("ADMIN_DATABASE_USER") <*> required("ADMIN_DATABASE_PASSWORD"))
        .map(Database.apply)
      // The ETL database exists only when ETL_DATABASE_URL is set. Its user and password variables
      // are read with a fallback, so they never fail the task.
      etlDatabase = env.get("ETL_DATABASE_URL").map(url =>
        Database(url, env.getOrElse("ETL_DATABASE_USER", ""), env.getOrElse("ETL_DATABASE_PASSWORD", ""))
      )
      refresh <- duration("ETL_REFRESH_TOPIC_CONFIGURATION_EVERY")
      clean   <- duration("ETL_CLEAN_EXPIRED_RECORD_EVERY")
      commit  <- duration("ETL_COMMIT_OFFSET_EVERY")
    } yield MinimalConfiguration(adminDatabase, etlDatabase, refresh, clean, commit)
