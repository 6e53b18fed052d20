/*
 * Runs a plan's actions as shell commands and records what each one produced. PlanExecutor.execute
 * works through the actions in order inside a blocking Future and hands each one to run. run finds
 * the instrument by name and feeds the action's parameters as JSON on standard input. It writes
 * stdout and stderr to files named by activity id and activity-wide index, then summarises them in
 * an ActionDigest. Execution stops at the first failure or on cancellation. The Result separates
 * the successes, the first failure, the discarded actions and the next free index.
 */
package unnamed

import unnamed.AgentSettings.AgentConfig
import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.ActorRef

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import scala.collection.mutable.ListBuffer
import scala.concurrent.{ExecutionContext, Future, blocking}
import scala.util.matching.Regex

/**
 * The previews hold at most 2000 characters each; sizeBytes is the full stdout size;
 * attachmentSummary lists, comma-separated, the files that appeared in the attachments directory
 * during the action.
 */
case class ActionDigest(
    filePath: String,
    stdoutPreview: String,
    stderrPreview: String,
    sizeBytes: Long,
    attachmentSummary: String,
)

/**
 * success is true exactly when error is empty; a digest is kept even for a failed run that reached
 * its process.
 */
case class ExecutedAction(
    planned: PlannedAction,
    success: Boolean,
    digest: Option[ActionDigest],
    error: Option[String],
    loopNumber: Int,
    durationMs: Long,
)

object PlanExecution:
  /**
   * When activityDir is absent, each execute call works in a fresh temporary directory.
   */
  case class Settings(
      traceId: String,
      activityManager: ActorRef[ReasoningCommand],
      config: AgentConfig,
      cancels: CancellationRegistry,
      actionResolver: Option[ActionResolver],
      dataDir: Boolean,
      loopCount: Int,
      skillsPrompt: Option[String],
      dataDirPath: Option[Path],
      externalBaseUrl: Option[String],
      containerDataDir: Option[String],
      activityDir: Option[String],
      accountInfoRef: Option[String],
      agentLanguage: Option[String],
  )

  /**
   * For example, offset 2 with three actions where the second fails gives one executed, one
   * failed, one discarded and activityActionOffset 4.
   */
  case class Result(
      executed: List[ExecutedAction],
      failed: Option[ExecutedAction],
      discarded: List[PlannedAction],
      executionUsage: UsageStats,
      activityActionOffset: Int,
  )

object PlanExecutor extends LazyLogging:
  /**
   * This counts characters of the decoded text, not bytes.
   */
  private val PreviewChars = 2000
  private val Placeholder = """\{\{action_(\d+)\}\}""".r

  /**
   * Runs the plan's actions in order. After a failed action, or once the activity is cancelled, the
   * remaining actions are discarded without running.
   */
  def execute(cs: ReasoningContext, plan: Plan, settings: PlanExecution.Settings, offset: Int)(using
      ExecutionContext
  ): Future[PlanExecution.Result] = Future(blocking {
    // Relative paths in instrument commands resolve against this directory, because run uses it as
    // the working directory.
    val dir = settings.activityDir.map(Path.of(_)).getOrElse(Files.createTempDirectory("activity"))
    val ran = ListBuffer.empty[ExecutedAction]
    for (action, i) <- plan.actions.zipWithIndex
        // The guard is checked before each action, so a cancellation never interrupts a running
        // process; it only skips the rest. With echo, fail, echo, the third action is never run
        // and ends up in discarded.
        if ran.forall(_.success) && !settings.cancels.isCancelled(cs.activity.id) do
      // The index is activity-wide, so output files from different loops never share a name.
      ran += run(action, offset + i, dir, cs.activity.id, settings)
    // actionCount counts every action run, failed ones included.
    PlanExecution.Result(
      ran.filter(_.success).toList,
      ran.find(!_.success),
      plan.actions.drop(ran.size),
      UsageStatsFactory.empty.copy(actionCount = ran.size),
      offset + ran.size,
    )
  })

  private def run(action: PlannedAction, index: Int, dir: Path, activityId: String, settings: PlanExecution.Settings): ExecutedAction =
    val started = System.currentTimeMillis()
    // The duration covers the instrument lookup and the process wait.
    def executed(digest: Option[ActionDigest], error: Option[String]) =
      ExecutedAction(action, error.isEmpty, digest, error, settings.loopCount, System.currentTimeMillis() - started)
    // The instrument list is read again for every action, and names must match exactly; an unknown
    // name fails without starting a process or writing files.
    settings.config.instruments().find(_.name == action.instrument) match
      case None => executed(None, Some(s"Unknown instrument: ${action.instrument}"))
      case Some(instrument) =>
        val stdout = ActionDirs.actionOutput(dir, activityId, index)
        val stderr = stdout.resolveSibling(s"$activityId-$index.err")
        // createDirectories succeeds if the directory already exists.
        val attachments = Files.createDirectories(dir.resolve("attachments"))
        Files.createDirectories(stdout.getParent)
        // listFiles returns sorted names; diffing this snapshot with the later one reports only
        // new names, so a file overwritten in place is not listed.
        val before = ActionFiles.listFiles(Some(attachments), None)
        // Parameters Map("q" -> 1) are written as {"q":1} to the .in file, which becomes the
        // process's standard input.
        val input = Files.writeString(stdout.resolveSibling(s"$activityId-$index.in"), action.parameters.asJson.noSpaces)
        // waitFor blocks the thread until the command exits, which is why execute wraps its work
        // in blocking.
        val exitCode = new ProcessBuilder("sh", "-c", instrument.command).directory(dir.toFile)
          .redirectInput(input.toFile).redirectOutput(stdout.toFile).redirectError(stderr.toFile).start().waitFor()
        def head(path: Path) = new String(Files.readAllBytes(path), StandardCharsets.UTF_8).take(PreviewChars)
        val digest = ActionDigest(stdout.toString, head(stdout), head(stderr), Files.size(stdout),
          ActionFiles.listFiles(Some(attachments), None).diff(before).mkString(", "))
        logger.debug(s"Action $index (${instrument.name}) exited with $exitCode")
        // Exit code 3 with stderr "oops\n" gives the error "Exit code 3: oops\n"; exit code 0
        // gives no error.
        executed(Some(digest), Option.when(exitCode != 0)(s"Exit code $exitCode: ${digest.stderrPreview}"))

  /** Each `{{action_N}}` becomes the resolved value, a JSON string as its text; one that doesn't resolve stays. */
  def substitutePlaceholders(text: String, resolve: Int => Option[Json]): String =
    // A JSON string is inserted without its quotes and other JSON as compact text;
    // quoteReplacement keeps $ and \ literal; a None from resolve leaves the placeholder
    // unchanged.
    Placeholder.replaceSomeIn(text, m =>
      resolve(m.group(1).toInt).map(json => Regex.quoteReplacement(json.asString.getOrElse(json.noSpaces))))
