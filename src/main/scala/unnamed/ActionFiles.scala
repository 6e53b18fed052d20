package unnamed

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*
import scala.util.Using

object ActionDirs:
  def conversationDir(base: Path, workspace: String, conversationId: String): Path =
    base.resolve(workspace).resolve(conversationId)

  /** Where the output of an activity's action is persisted, by its activity-wide index. */
  def actionOutput(dir: Path, activityId: String, index: Int): Path =
    dir.resolve("actions").resolve(s"$activityId-$index.out")

object DataDirPaths:
  /** The data dir as instruments see it. */
  def containerPath(base: Path): String = base.toAbsolutePath.toString

object ActionFiles:
  /** The names of the files in the data dir, none without one. */
  def listFiles(dataDir: Option[Path], skillsPrompt: Option[String]): List[String] =
    dataDir.filter(Files.isDirectory(_)).toList.flatMap { dir =>
      Using.resource(Files.list(dir))(_.iterator.asScala.filter(Files.isRegularFile(_)).map(_.getFileName.toString).toList.sorted)
    }

/** Reads the persisted results of one activity's actions. */
class ActionResolver(dir: Path, activityId: String, externalBaseUrl: Option[String]):
  def resolve(index: Int): Option[String] =
    Some(ActionDirs.actionOutput(dir, activityId, index)).filter(Files.isRegularFile(_))
      .map(path => new String(Files.readAllBytes(path), StandardCharsets.UTF_8))

object ActionResolverFactory:
  def create(dir: Path, activityId: String, externalBaseUrl: Option[String]): ActionResolver =
    ActionResolver(dir, activityId, externalBaseUrl)

object ResultSanitizer:
  private val EscapeSequence = """\u001B(\[[0-?]*[ -/]*[@-~]|[@-_])""".r
  private val ControlCharacter = """[\p{Cntrl}&&[^\n\t]]""".r

  /** Drops terminal escape sequences and control characters other than newline and tab. */
  def sanitize(text: String): String = ControlCharacter.replaceAllIn(EscapeSequence.replaceAllIn(text, ""), "")
