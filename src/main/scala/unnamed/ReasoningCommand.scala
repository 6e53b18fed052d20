/*
 * Defines the messages the reasoning phase sends to the activity manager actor, plus the summary
 * records of planned actions, executed actions and loops. The factory objects re-export the enum
 * cases under the name create.
 */
package unnamed

import io.circe.Json

/** The messages that the activity manager receives from the reasoning phase. */
enum ReasoningCommand:
  /**
   * In the tests, a cue drained before the first loop arrives with phase "reasoning" and loop 0.
   */
  case CueMessage(activityId: String, conversationId: String, cues: List[String], phase: String, loop: Int)
  /**
   * The tests see stream labels such as "thinking-0" for thinking text and "loop-0" for answer
   * text.
   */
  case ChunkMessage(activityId: String, conversationId: String, text: String, progress: Float, stream: String)
  case PlanMessage(
      activityId: String,
      conversationId: String,
      actions: List[PlannedActionSummary],
      confidence: Double,
      responseDraft: Option[String],
      kind: String,
  )

/**
 * The export renames the case's companion, so create(...) builds a CueMessage.
 */
object CueMessageFactory:
  export ReasoningCommand.{CueMessage => create}

object ChunkMessageFactory:
  export ReasoningCommand.{ChunkMessage => create}

object PlanMessageFactory:
  export ReasoningCommand.{PlanMessage => create}

case class PlannedActionSummary(
    instrument: String,
    rationale: Option[String],
    riskLevel: Option[String],
    loopNumber: Option[Int],
)

case class ExecutedActionSummary(
    instrument: String,
    status: String,
    success: Boolean,
    filePath: Option[String],
    stdoutPreview: Option[String],
    stderrPreview: Option[String],
    sizeBytes: Option[Long],
    error: Option[String],
    rationale: Option[String],
    loopNumber: Int,
    parameters: Option[Json],
    durationMs: Option[Long],
    attachmentSummary: Option[String],
)

case class LoopRecord(
    loopNumber: Int,
    response: String,
    plannedActions: List[PlannedActionSummary],
    executedActions: List[ExecutedActionSummary],
    usage: Option[UsageStats],
    thinking: Option[String],
)

/**
 * discardedActions holds the planned actions that were never run in that loop, for example those
 * after a failed one.
 */
case class LoopRecap(loopNumber: Int, summary: String, thinking: Option[String], discardedActions: List[PlannedAction])
