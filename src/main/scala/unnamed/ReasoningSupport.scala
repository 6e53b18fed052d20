package unnamed

/** What ReasoningPhase keeps between its loops and hands back to its caller. */
object ReasoningSupport:
  trait ReasoningOutcome

  case class ReasoningResult(
      response: String,
      completedLoops: List[LoopRecord],
      usage: Option[UsageStats],
      finalContext: ReasoningContext,
      truncated: Boolean,
      finishReason: Option[String],
  ) extends ReasoningOutcome

  case class ReasoningLoopState(
      context: ReasoningContext,
      loopCount: Int,
      allExecutedActions: List[ExecutedAction],
      completedLoops: List[LoopRecord],
      usageStats: UsageStats,
      truncationReattempts: Int,
      continuationRounds: Int,
      continuationPrefix: Option[String],
      activityActionOffset: Int,
  ):
    def withUsage(usage: UsageStats): ReasoningLoopState = copy(usageStats = usageStats.merge(usage))

  object ReasoningLoopDefaults:
    def create(context: ReasoningContext): ReasoningLoopState =
      ReasoningLoopState(context, 0, List.empty, List.empty, UsageStatsFactory.empty, 0, 0, None, 0)

  class MaxLoopsException(val loops: Int) extends Exception(s"Reasoning stopped after $loops loops")

  /** Implemented by the caller: receives each usage record as it arrives. */
  trait UsageSink:
    def record(usage: UsageStats): Unit

  /** Implemented by the caller: receives the record of each finished loop. */
  trait LoopResultSink:
    def record(loop: LoopRecord): Unit
