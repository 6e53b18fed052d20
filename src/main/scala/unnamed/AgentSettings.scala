package unnamed

import java.nio.file.Path

object AgentSettings:
  /** A command that an action runs: the command line is run by `sh -c`. */
  case class Instrument(name: String, description: String, command: String)

  case class AgentConfig(
      dataDir: Option[Path],
      externalBaseUrl: Option[String],
      keywordCatalog: Option[Option[String] => String],
      instruments: () => List[Instrument],
      maxReflectionLoops: () => Int,
      accountInfoRef: Option[String] = None,
  )
