/*
 * Holds the model's side of a loop: the events it streams, the decision it ends with, and the
 * usage counters that are added up across loops.
 */
package unnamed

import io.circe.Json

/** One element of a model's streamed answer. */
enum StreamEvent:
  case TextDelta(text: String)
  case ThinkingDelta(text: String)
  case UsageEvent(stats: UsageStats)

/** The model's stream was cut after this many chunks had been delivered. */
class StreamTruncatedException(val deliveredChunks: Long)
    extends Exception(s"Stream truncated after $deliveredChunks chunks")

/**
 * The parameters are serialised to a JSON object and given to the instrument on standard input.
 */
case class PlannedAction(
    instrument: String,
    parameters: Map[String, Json],
    rationale: Option[String],
    riskLevel: Option[String],
)

case class Plan(actions: List[PlannedAction], confidence: Double, responseDraft: String)

/**
 * When neither a plan nor a final response is set, the tests treat the decision as indecisive.
 */
case class ReasoningDecision(
    nextPlan: Option[Plan],
    finalResponse: Option[String],
    reasoning: Option[String],
    truncated: Boolean,
    finishReason: Option[String],
)

case class UsageStats(promptEvalCount: Long, evalCount: Long, actionCount: Int, llmCallCount: Int, lostCalls: Int):
  def hasLostCalls: Boolean = lostCalls > 0

  /**
   * Merging sums each field, so (10,5,0,1,0) merged with (0,0,3,0,0) gives (10,5,3,1,0).
   */
  def merge(other: UsageStats): UsageStats = UsageStats(
    promptEvalCount + other.promptEvalCount,
    evalCount + other.evalCount,
    actionCount + other.actionCount,
    llmCallCount + other.llmCallCount,
    lostCalls + other.lostCalls,
  )

object UsageStatsFactory:
  val empty: UsageStats = UsageStats(0, 0, 0, 0, 0)

  /**
   * Records only lost calls, for example one stream that was cut before any chunk arrived.
   */
  def lostCalls(n: Int): UsageStats = empty.copy(lostCalls = n)
