/*
 * Drives ReasoningPhase.runReasoning end to end with scripted model turns, a real actor system
 * that queues the messages it receives, real shell instruments running in a JUnit temporary
 * directory, and callbacks that queue usage and loop records. Each test then checks the returned
 * result, the files left under workspace/conversation-1, and the received messages. JUnit Jupiter
 * creates a new instance per test method by default, so every test gets fresh queues, a fresh
 * registry and a fresh actor system. Within one test, several runs share them and their contents
 * add up.
 */
package unnamed

import hefty.core.cognition.{ScriptedCognitionProvider, ScriptedTurn}
import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{AfterEach, Test}
import unnamed.AgentSettings.{AgentConfig, Instrument}
import unnamed.ReasoningCommand.*
import unnamed.ReasoningSupport.{MaxLoopsException, ReasoningResult}
import unnamed.StreamEvent.*

import java.nio.file.{Files, Path}
import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.jdk.CollectionConverters.*
import scala.util.Try

class ReasoningPhaseTest:
  /**
   * JUnit injects a fresh temporary directory before each test.
   */
  @TempDir var dir: Path = null

  /**
   * Concurrent queues are used because the actor and the future threads add to them while the test
   * thread reads.
   */
  private val received = ConcurrentLinkedQueue[ReasoningCommand]()
  private val usages = ConcurrentLinkedQueue[UsageStats]()
  private val loops = ConcurrentLinkedQueue[LoopRecord]()
  private val cancels = CancellationRegistry()
  /**
   * Each test instance starts its own actor system, which stop terminates after the test.
   */
  given system: ActorSystem[ReasoningCommand] =
    ActorSystem(Behaviors.receiveMessage[ReasoningCommand] { message => received.add(message); Behaviors.same }, "test")
  given ExecutionContext = system.executionContext

  @AfterEach def stop(): Unit = system.terminate()

  /**
   * echo wraps its standard input in terminal bold codes and names its working directory, which is
   * how the tests see both sanitising and the conversation directory; fail writes oops to stderr
   * and exits 3; attach writes Zeta both to stdout and to a new attachment.
   */
  private val instruments = List(
    Instrument("echo", "Prints its parameters in bold", """printf '\033[1m%s\033[0m in %s' "$(cat)" "$(basename "$PWD")""""),
    Instrument("fail", "Fails", "echo oops >&2; exit 3"),
    Instrument("attach", "Adds an attachment", "echo Zeta | tee attachments/report.txt"),
  )

  private def activity(attachments: List[Attachment] = List.empty, enrichment: Option[Enrichment] = None) =
    Activity("activity-1", "conversation-1", ActivityInput("question", attachments), enrichment)

  /**
   * The default finish reason is "length", whatever the text.
   */
  private def answer(text: String, truncated: Boolean = false) =
    ScriptedTurn(List(TextDelta(text)), ReasoningDecision(None, Some(text), None, truncated, Some("length")))

  private def plan(instruments: String*) =
    // A planning turn streams no events.
    ScriptedTurn(List.empty, ReasoningDecision(Some(planOf(instruments*)), None, None, false, None))

  private def planOf(instruments: String*) =
    // Every action gets the parameter q = 1, so its input is {"q":1}; confidence is 0.8 and the
    // draft is empty.
    Plan(instruments.toList.map(name => PlannedAction(name, Map("q" -> Json.fromInt(1)), Some(s"run $name"), None)), 0.8, "")

  private def run(turns: ScriptedTurn*)(activity: Activity = activity(), maxLoops: Int = 5,
      identity: Option[AgentIdentity] = None): Future[ReasoningSupport.ReasoningOutcome] =
    // The temporary directory is the data directory, and the workspace is named "workspace".
    val config = AgentConfig(Some(dir), None, None, () => instruments, () => maxLoops)
    ReasoningPhase.runReasoning(activity, system, ScriptedCognitionProvider(turns*), config, "trace", List.empty, cancels,
      None, None, true, None, identity, None, Set.empty, None, None, None, None, None, 1000, "workspace",
      usages.add(_), loops.add(_))

  private def result(outcome: Future[ReasoningSupport.ReasoningOutcome]): ReasoningResult =
    // The cast throws if the outcome is not a ReasoningResult.
    Await.result(outcome, 20.seconds).asInstanceOf[ReasoningResult]

  private def failure(outcome: Future[ReasoningSupport.ReasoningOutcome]): Throwable =
    // failed.get throws if the future succeeded, so tests expecting a failure fail loudly.
    Try(Await.result(outcome, 20.seconds)).failed.get

  /** Messages are delivered asynchronously: waits until the manager has received `count` of them. */
  private def messages(count: Int): List[ReasoningCommand] =
    // Polls every 10 ms for up to 5 seconds, then returns whatever has arrived.
    val deadline = System.currentTimeMillis() + 5000
    while received.size < count && System.currentTimeMillis() < deadline do Thread.sleep(10)
    received.asScala.toList

  /**
   * This matches ActionDirs.conversationDir for this data directory, workspace and conversation.
   */
  private def conversationDir = dir.resolve("workspace").resolve("conversation-1")

  @Test def finalResponseIsStreamedRecordedAndReturned(): Unit =
    val stats = UsageStats(10, 5, 0, 1, 0)
    val turn = ScriptedTurn(List(ThinkingDelta("hmm"), TextDelta("Hello "), TextDelta("world"), UsageEvent(stats)),
      ReasoningDecision(None, Some("Hello world"), None, false, Some("stop")))
    val done = result(run(turn)())
    assertEquals("Hello world", done.response)
    assertEquals(Some(stats), done.usage)
    // The recorded loop keeps the streamed thinking text and the usage event of its turn.
    assertEquals(List(LoopRecord(0, "Hello world", List.empty, List.empty, Some(stats), Some("hmm"))), done.completedLoops)
    assertEquals(done.completedLoops, loops.asScala.toList)
    assertEquals(List(stats), usages.asScala.toList)
    // Thinking text goes to "thinking-0" and answer text to "loop-0", in the order streamed.
    assertEquals(List(
      ChunkMessage("activity-1", "conversation-1", "hmm", 0f, "thinking-0"),
      ChunkMessage("activity-1", "conversation-1", "Hello ", 0.006f, "loop-0"),
      ChunkMessage("activity-1", "conversation-1", "world", 0.011f, "loop-0"),
    ), messages(3))

  @Test def plannedActionsRunTheirInstrumentsUntilOneFails(): Unit =
    // Loop 0 runs echo as index 0, which succeeds, then fail as index 1, which exits 3, and
    // discards the second echo. Loop 1's missing instrument takes index 2 but writes no output, so
    // {{action_2}} stays literal.
    val done = result(run(plan("echo", "fail", "echo"), plan("missing"), answer("Got {{action_0}}, {{action_2}}"))())
    assertEquals("""Got {"q":1} in conversation-1, {{action_2}}""", done.response)
    assertTrue(Files.isRegularFile(conversationDir.resolve("actions").resolve("activity-1-0.out")))
    val executed = done.completedLoops.map(_.executedActions.map(action => (action.instrument, action.success, action.error)))
    assertEquals(List(
      List(("echo", true, None), ("fail", false, Some("Exit code 3: oops\n"))),
      List(("missing", false, Some("Unknown instrument: missing"))),
      List.empty,
    ), executed)
    assertEquals(List(List(planOf("echo").actions.head), List.empty), done.finalContext.loopRecaps.map(_.discardedActions))
    // The action count is 3: two actions run in loop 0 and one in loop 1.
    assertEquals(Some(UsageStats(0, 0, 3, 0, 0)), done.usage)
    assertTrue(messages(3).exists {
      // The empty plan draft arrives as None, and the first plan message has kind "initial".
      case PlanMessage(_, _, actions, 0.8, None, "initial") => actions.map(_.instrument) == List("echo", "fail", "echo")
      case _ => false
    })

  @Test def truncatedStreamsAreRetriedOrContinued(): Unit =
    // Some(0) cuts the stream before any chunk: the first cut is retried and recorded as one lost
    // call, while two cuts in a row fail the run.
    val cutBeforeAnyChunk = ScriptedTurn(List(TextDelta("lost")), ReasoningDecision(None, None, None, false, None), Some(0))
    assertEquals("ok", result(run(cutBeforeAnyChunk, answer("ok"))()).response)
    assertEquals(List(UsageStatsFactory.lostCalls(1)), usages.asScala.toList)
    assertTrue(failure(run(cutBeforeAnyChunk, cutBeforeAnyChunk)()).isInstanceOf[StreamTruncatedException])

    val cutAfterText = ScriptedTurn(List(TextDelta("Hello wor"), TextDelta("ld")), ReasoningDecision(None, None, None, false, None), Some(1))
    // After a cut following "Hello wor", that partial text becomes assistant history and the next
    // turn completes it.
    val continued = result(run(cutAfterText, answer("Hello world"))())
    assertEquals("Hello world", continued.response)
    assertEquals(List(ChatMessage("assistant", "Hello wor")), continued.finalContext.continuationHistory)

    // A truncated answer is joined to its continuation; as the second case shows, the repeated
    // word "sat" is kept only once.
    assertEquals("First half. second half.", result(run(answer("First half. ", truncated = true), answer("second half."))()).response)
    assertEquals("The cat sat on the mat", result(run(answer("The cat sat", truncated = true), answer("sat on the mat"))()).response)

    // A truncated plan is not executed: no attachment appears, no usage is counted, and a pending
    // cue says so.
    val cutPlan = ScriptedTurn(List.empty, ReasoningDecision(Some(planOf("attach")), None, None, true, Some("length")))
    val afterCutPlan = result(run(cutPlan, answer("done"))())
    assertEquals(None, afterCutPlan.usage)
    assertFalse(Files.exists(conversationDir.resolve("attachments").resolve("report.txt")))
    assertTrue(afterCutPlan.finalContext.pendingCues.head.contains("NOT executed"))

  @Test def cancellationLoopCapRethinkAndCues(): Unit =
    val undecided = ScriptedTurn(List.empty, ReasoningDecision(None, None, None, false, None))
    // With a cap of 0 loops, an undecided turn fails the run with a count of 1.
    assertEquals(1, failure(run(undecided)(maxLoops = 0)).asInstanceOf[MaxLoopsException].loops)

    // The cue is added before the run, so it is drained into the first loop, sent to the manager
    // and kept first among the pending cues.
    cancels.addCue("activity-1", "Use metric units")
    val rethought = result(run(undecided, answer("42"))(maxLoops = 1))
    assertEquals("42", rethought.response)
    assertEquals(List("Use metric units"), rethought.finalContext.pendingCues.take(1))
    assertTrue(rethought.finalContext.pendingCues(1).startsWith("Previous reasoning was indecisive"))
    assertEquals(CueMessage("activity-1", "conversation-1", List("Use metric units"), "reasoning", 0), messages(1).head)

    // Cancellation stays recorded in the shared registry, so it comes last in this test; the run
    // then fails with CancelledException.
    cancels.cancel("activity-1")
    assertTrue(failure(run(answer("never"))()).isInstanceOf[CancelledException])

  @Test def attachmentsDirsAndEnrichmentShapeTheContext(): Unit =
    val attachments = List(
      Attachment("image/png", Some("/tmp/a.png"), Some("AAAA")),
      Attachment("image/jpeg", None, Some("BBBB")),
      Attachment("application/pdf", Some("/tmp/c.pdf"), None),
    )
    def entity(name: String, pinned: Boolean) = EntityReference(name, name, "topic", List.empty, List.empty, pinned)
    val enrichment = Enrichment(List(entity("Pinned", true), entity("Zeta", false), entity("Omega", false)))
    val done = result(run(plan("attach"), answer("done"))(activity(attachments, Some(enrichment)), identity = Some(AgentIdentity("agent-1", "Agent"))))
    // The PNG with a path becomes a local image, the JPEG with only data becomes a data URL, and
    // the PDF is dropped.
    assertEquals(List(ContentPart.LocalImage("/tmp/a.png", "image/png"), ContentPart.ImageUrl("data:image/jpeg;base64,BBBB")),
      done.finalContext.imageContentParts)
    assertTrue(Files.isDirectory(conversationDir.resolve("actions")))
    // Pinned is kept because it is pinned, and Zeta because the attach output names it; Omega
    // appears nowhere and is dropped.
    assertEquals(Some(List("Pinned", "Zeta")), done.finalContext.activity.enrichment.map(_.entities.map(_.name)))
    // Only report.txt is new in the attachments directory during the action, so it is the whole
    // summary.
    assertEquals(List(Some("report.txt")), done.completedLoops.head.executedActions.map(_.attachmentSummary))
