/*
 * Runs the library end to end the way a caller would. It first creates a temporary directory and a
 * SQLite-backed document store, inserts two documents and prints a search and a per-entity
 * listing. It then starts an actor system whose single behaviour prints every ReasoningCommand it
 * receives. Next it builds a config with one instrument and a scripted model of two turns: the
 * first plans the uptime action and the second answers. Finally it runs the reasoning and blocks
 * up to 30 seconds for the outcome, terminating the actor system in every case.
 */
package unnamed.example

import hefty.core.cognition.{ScriptedCognitionProvider, ScriptedTurn}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import unnamed.*
import unnamed.AgentSettings.{AgentConfig, Instrument}
import unnamed.ReasoningSupport.ReasoningResult

import java.nio.file.Files
import java.time.Instant
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext}

/** Plays the library's caller: stores and searches entity documents, then runs one reasoning activity. */
@main def Example(): Unit =
  val dir = Files.createTempDirectory("unnamed-example")

  // The database file sits inside the temporary directory, so each run starts from an empty store.
  val store = SqlEntityDocumentStore(Database(s"jdbc:sqlite:${dir.resolve("store.db")}"))
  // The schema has to exist before the inserts below.
  store.ensureSchema()
  // The trailing .get throws if an insert did not succeed, which stops the example at the first
  // bad row.
  for (id, title, summary) <- List(
      ("doc-1", "Deploy checklist", "Steps to deploy the web service"),
      ("doc-2", "Database backup", "How the nightly backup of the database runs"),
    ) do store.tryInsert(EntityDocument(id, "entity-1", title, summary, None, summary.length, "text/plain",
      "notes", "activity-0", 0, createdAt = Instant.now())).get
  println(s"search 'database backup': ${store.searchDocuments("database backup", 5)}")
  println(s"documents of entity-1: ${store.listDocumentsByEntity("entity-1").map(_.title)}")

  // The activity manager: prints each message that the reasoning phase sends it.
  given system: ActorSystem[ReasoningCommand] = ActorSystem(Behaviors.receiveMessage[ReasoningCommand] { message =>
    println(s"activity manager received: $message")
    // Behaviors.same keeps this printing behaviour for every later message.
    Behaviors.same
  }, "example")
  // The reasoning futures run on the actor system's dispatcher.
  given ExecutionContext = system.executionContext

  // The instrument's command runs under sh -c, so `||` falls back to plain uptime if the -p flag
  // fails; the last function allows 3 reflection loops.
  val config = AgentConfig(Some(dir.resolve("data")), None, None,
    () => List(Instrument("uptime", "Tells how long the machine has been up", "uptime -p || uptime")), () => 3)
  // The parameters are empty, so the instrument's standard input receives the JSON text {}.
  val plan = Plan(List(PlannedAction("uptime", Map.empty, Some("read the uptime"), Some("low"))), 0.9, "Checking the uptime")
  // Each turn lists the events streamed to the manager and then the decision; {{action_0}} names
  // the action at activity-wide index 0, which is the uptime run.
  val provider = ScriptedCognitionProvider(
    ScriptedTurn(List(StreamEvent.ThinkingDelta("I should run the instrument.")), ReasoningDecision(Some(plan), None, None, false, None)),
    ScriptedTurn(List(StreamEvent.TextDelta("The machine says: {{action_0}}"), StreamEvent.UsageEvent(UsageStats(120, 30, 0, 1, 0))),
      ReasoningDecision(None, Some("The machine says: {{action_0}}"), None, false, Some("stop"))),
  )
  val activity = Activity("activity-1", "conversation-1", ActivityInput("How long has the machine been up?", List.empty))
  // The last two arguments receive each usage record and each finished loop record as they arrive.
  val outcome = ReasoningPhase.runReasoning(activity, system, provider, config, "trace-1", List.empty,
    CancellationRegistry(), None, None, true, None, None, None, Set.empty, None, None, None, None, None, 4000,
    "workspace", (usage: UsageStats) => println(s"usage: $usage"), (loop: LoopRecord) => println(s"loop ${loop.loopNumber} done"))
  // Await throws if the run fails or takes longer than 30 seconds; the finally still terminates
  // the actor system.
  try Await.result(outcome, 30.seconds) match
      case result: ReasoningResult => println(s"final response: ${result.response}")
      case other => println(s"outcome: $other")
  finally system.terminate()
