/*
 * Runs the reasoning stage of one activity. runReasoning builds the first context from the
 * activity, its supported attachments and the conversation's action directory, then hands a fresh
 * loop state to runLoop. Each runLoop call is one round: it checks cancellation and the loop
 * limit, folds injected cues into the context, and streams the provider's output to the activity
 * manager while totalling usage. It then either recovers from a cut stream, serves a final
 * response, asks for a continuation or rethink, or executes a plan and recurses. The immutable
 * ReasoningLoopState carries counters, usage and history from round to round; within a round,
 * builders filled by stream callbacks are read once the stream completes.
 */
package unnamed

import unnamed.AgentSettings.AgentConfig
import unnamed.ReasoningSupport.{LoopResultSink, MaxLoopsException, ReasoningLoopDefaults, ReasoningLoopState, ReasoningOutcome, UsageSink}
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import io.circe.Json
import io.circe.syntax.*

import java.nio.file.{Files, Path}
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Reasoning stage of the pipeline: streams the model's decision, executes planned actions and loops
 * until the model produces a final response.
 *
 * A stream cut before any chunk arrived is re-attempted once; a stream cut after part of the response
 * was delivered, or a truncated final response, is continued from the delivered prefix. Continuations
 * are bounded by [[MaxContinuationRounds]].
 */
object ReasoningPhase extends LazyLogging {

  /**
   * Re-exports the ReasoningSupport.ReasoningResult companion so code here (the final result) and
   * callers can build results through ReasoningPhase.
   */
  val ReasoningResult: ReasoningSupport.ReasoningResult.type = ReasoningSupport.ReasoningResult

  /** Denominator of the streamed response progress fraction. */
  private val ExpectedResponseLength: Float = 1000f
  /** Log thinking progress every this many new characters. */
  private val ThinkingProgressLogChars: Int = 2000
  /** ...or at most this often, so a slow stream still shows signs of life. */
  private val ThinkingProgressLogIntervalMs: Long = 10000L
  /** Continuation rounds allowed before a truncated response is served or failed. */
  private val MaxContinuationRounds: Int = 2
  /** Stream token cap multiplier applied to continuation rounds. */
  private val ContinuationCapMultiplier: Int = 2

  /**
   * Builds the shared per-activity setup once, then delegates to runLoop. The returned Future
   * completes with the final outcome or fails with a cancellation, loop-limit, truncation or
   * provider error.
   */
  def runReasoning(
    activity: Activity,
    activityManager: ActorRef[ReasoningCommand],
    provider: CognitionProvider,
    config: AgentConfig,
    traceId: String,
    cues: List[ChatMessage],
    cancels: CancellationRegistry,
    userName: Option[String],
    userInstructions: Option[String],
    dataDir: Boolean,
    skillsPrompt: Option[String],
    agentIdentity: Option[AgentIdentity],
    conversationMeta: Option[ConversationMeta],
    tools: Set[ToolSpec],
    agentName: Option[String],
    agentLanguage: Option[String],
    conversationSource: Option[String],
    personaPreamble: Option[String],
    providerPreference: Option[ProviderPreference],
    maxActionOutputLength: Int,
    workspace: String,
    usageSink: UsageSink,
    loopResultSink: LoopResultSink,
  )(using ec: ExecutionContext, system: ActorSystem[?]): Future[ReasoningOutcome] = {
    ActivityLogger.withActivity(activity.id) {
      logger.debug("ReasoningPhase started")
    }

    // Only attachments whose media type AttachmentFilter accepts are kept, and flatMap drops those
    // with neither a source path nor base64 data, since attachmentParts yields None for them.
    val inputAttachments: List[ContentPart] = (
      activity.input.attachments.filter(attachment => AttachmentFilter.isSupported(attachment.mediaType)) flatMap attachmentParts
    )
    val userSecrets = ActionFiles.listFiles(config.dataDir, skillsPrompt)
    // A resolver exists only when a data directory is configured; it is rooted at this
    // conversation's directory under the workspace.
    val actionResolver: Option[ActionResolver] = config.dataDir map { base =>
      ActionResolverFactory.create(ActionDirs.conversationDir(base, workspace, activity.conversationId), activity.id, config.externalBaseUrl)
    }
    // Without a resolver the context gets a lookup that answers None for every action index, so
    // result references resolve to nothing.
    val resolveResult: Int => Option[String] = actionResolver match
      case Some(r) => index => r.resolve(index)
      case None => _ => None

    val conversationDir: Option[Path] = config.dataDir map { base =>
      ActionDirs.conversationDir(base, workspace, activity.conversationId)
    }
    // Mapping with createDirs creates the actions and attachments folders here, before any round
    // runs. An IOException from Files.createDirectories is thrown directly from runReasoning
    // rather than returned as a failed Future.
    val activityDirPath = conversationDir map createDirs
    val activityFilesUrl = config.externalBaseUrl.map(base => s"$base/api/v1/activities/${activity.id}/files")
    val containerDataDir = config.dataDir map (DataDirPaths.containerPath(_))
    // The catalog is selected for the agent's language; with no catalog configured the context
    // gets None.
    val keywordCatalog = config.keywordCatalog.map(catalog => catalog(agentLanguage))

    val cs0 = ContextFactory.create(
      activity,
      config.instruments(),
      cues,
      userName           = userName,
      userInstructions   = userInstructions,
      agentName          = agentName,
      agentLanguage      = agentLanguage,
      imageContentParts  = inputAttachments,
      userSecrets        = userSecrets,
      resultResolver     = resolveResult,
      conversationSource = conversationSource,
      activityDirPath    = activityDirPath,
      activityFilesUrl   = activityFilesUrl,
      keywordCatalog     = keywordCatalog,
      personaPreamble    = personaPreamble,
      providerPreference = providerPreference,
    )

    // The conversation directory is passed on as an absolute path string and becomes activityDir
    // in plan execution settings.
    runLoop(
      ReasoningLoopDefaults.create(cs0),
      traceId,
      activityManager,
      provider,
      config,
      cancels,
      actionResolver,
      dataDir,
      skillsPrompt,
      agentIdentity,
      conversationMeta,
      tools,
      maxActionOutputLength,
      containerDataDir,
      workspace,
      conversationDir.map(_.toAbsolutePath.toString),
      usageSink,
      loopResultSink,
    )
  }

  /** Ensure the shared action-file dirs (`<dir>/actions`, `<dir>/attachments`) exist. */
  private def createDirs(dir: Path): String = {
    // createDirectories also creates missing parents and does nothing if the folder already
    // exists, so repeated activities in one conversation reuse the same folders.
    Files.createDirectories(dir.resolve("actions"))
    Files.createDirectories(dir.resolve("attachments"))
    dir.toAbsolutePath.toString
  }

  private def attachmentParts(attachment: Attachment): Option[ContentPart] = {
    // A local source path takes precedence; otherwise base64 data is wrapped as a data URL, e.g.
    // "data:image/png;base64,<data>".
    attachment.sourcePath.map(ContentPart.LocalImage(_, attachment.mediaType))
      .orElse(attachment.base64Data.map(d => ContentPart.ImageUrl(s"data:${attachment.mediaType};base64,$d")))
  }

  /**
   * One reasoning round. It recurses through Future chaining until a final response is served or
   * the Future fails. Every branch either ends the chain or passes a copied state, so loop state
   * is never shared mutably between rounds.
   */
  private def runLoop(
    loop: ReasoningLoopState,
    traceId: String,
    activityManager: ActorRef[ReasoningCommand],
    provider: CognitionProvider,
    config: AgentConfig,
    cancels: CancellationRegistry,
    actionResolver: Option[ActionResolver],
    dataDir: Boolean,
    skillsPrompt: Option[String],
    agentIdentity: Option[AgentIdentity],
    conversationMeta: Option[ConversationMeta],
    tools: Set[ToolSpec],
    maxActionOutputLength: Int,
    containerDataDir: Option[String],
    workspace: String,
    activityDir: Option[String],
    usageSink: UsageSink,
    loopResultSink: LoopResultSink,
  )(using ec: ExecutionContext, system: ActorSystem[?]): Future[ReasoningOutcome] = {
    val id = loop.context.activity.id
    val conversationId = loop.context.activity.conversationId
    val loopCount = loop.loopCount

    // Shorthand used by the truncation branch; the decision branches call runLoop with the same
    // fixed arguments spelled out.
    def continueLoop(next: ReasoningLoopState): Future[ReasoningOutcome] =
      runLoop(next, traceId, activityManager, provider, config, cancels, actionResolver, dataDir, skillsPrompt,
        agentIdentity, conversationMeta, tools, maxActionOutputLength, containerDataDir, workspace, activityDir,
        usageSink, loopResultSink)

    // Cancellation is checked before the limit. The comparison is strict, so a round whose
    // loopCount equals maxReflectionLoops() still runs and only the next one fails. Continuation,
    // rethink and plan rounds all add one to loopCount; the zero-chunk re-attempt does not.
    if (cancels.isCancelled(id)) {
      Future.failed(new CancelledException(id))
    } else if (loopCount > config.maxReflectionLoops()) {
      ActivityLogger.withActivity(id) {
        logger.warn(s"Max reasoning loops reached ($loopCount), failing the activity instead of fabricating a response")
      }
      Future.failed(new MaxLoopsException(loopCount))
    } else {
      // Cues injected while the activity runs are drained once per round. They are announced to
      // the activity manager and appended to pendingCues, and every later state built in this
      // round starts from cs, so they are not lost on retry.
      val injected = cancels.drainCues(id)
      val cs =
        if injected.nonEmpty then
          ActivityLogger.withActivity(id) {
            logger.debug(s"Injecting ${injected.size} cues into reasoning context (loop $loopCount)")
          }
          activityManager ! CueMessageFactory.create(id, conversationId, injected, "reasoning", loopCount)
          loop.context.copy(pendingCues = loop.context.pendingCues ++ injected)
        else loop.context

      ActivityLogger.withActivity(id) {
        logger.debug(s"Reasoning loop $loopCount - executedActions=${loop.allExecutedActions.size}")
      }

      // The provider returns a stream of events plus a separate Future of the parsed decision; the
      // decision is awaited only after the stream completes normally.
      val (source, future) = provider.reasonStreaming(
        cs, loop.allExecutedActions, tools, Some(maxActionOutputLength)
      )

      // Per-round accumulators, written only inside the runForeach callback and read after the
      // stream has finished.
      val accContent = new StringBuilder()
      val accThinking = new StringBuilder()
      val usageRef = new AtomicReference[UsageStats](UsageStatsFactory.empty)
      var thinkingStarted = false
      var thinkingProgressLogged = false
      var lastThinkingLogLen = 0
      var lastThinkingLogMs = 0L

      // Once the activity is cancelled, takeWhile ends consumption and the stream completes
      // normally; the Success branch then turns this into a CancelledException.
      source
        .takeWhile(_ => !cancels.isCancelled(id))
        .runForeach {
          // Empty deltas fall through to the catch-all case and are neither accumulated nor
          // forwarded.
          case StreamEvent.TextDelta(text) if text.nonEmpty =>
            accContent.append(text)
            // Logs the switch from thinking to answering at most once per round, and only if
            // thinking text was seen first.
            if !thinkingProgressLogged && accThinking.nonEmpty then
              thinkingProgressLogged = true
              ActivityLogger.withActivity(id) {
                logger.debug(s"Reasoning loop $loopCount - model finished thinking (${accThinking.length} chars), streaming response")
              }
            // Progress is characters over 1000, capped below completion: 250 characters give 0.25,
            // while 1500 characters give 0.99.
            val progress = math.min(0.99f, accContent.length / ExpectedResponseLength)
            activityManager ! ChunkMessageFactory.create(id, conversationId, text, progress, s"loop-$loopCount")
          // Thinking is logged when it starts and then whenever 2000 more characters have arrived
          // or 10 seconds have passed since the last log. Because lastThinkingLogLen stays 0 after
          // the first log, the first progress line comes at 2000 total characters.
          case StreamEvent.ThinkingDelta(text) if text.nonEmpty =>
            accThinking.append(text)
            val thinkingLen = accThinking.length
            val now = System.currentTimeMillis()
            if !thinkingStarted then
              thinkingStarted = true
              lastThinkingLogMs = now
              ActivityLogger.withActivity(id) {
                logger.debug(s"Reasoning loop $loopCount - thinking stream started ($thinkingLen chars so far)")
              }
            else if thinkingLen - lastThinkingLogLen >= ThinkingProgressLogChars
              || now - lastThinkingLogMs >= ThinkingProgressLogIntervalMs then
              lastThinkingLogLen = thinkingLen
              lastThinkingLogMs = now
              ActivityLogger.withActivity(id) {
                logger.debug(s"Reasoning loop $loopCount - model thinking progress: $thinkingLen chars so far")
              }
            // Thinking chunks are forwarded with zero progress and a "thinking-N" tag, so they are
            // kept apart from "loop-N" response chunks.
            activityManager ! ChunkMessageFactory.create(id, conversationId, text, 0f, s"thinking-$loopCount")
          // Usage goes both into this round's running total and straight to the sink, so the sink
          // sees it even if the round later fails.
          case StreamEvent.UsageEvent(stats) =>
            usageRef.updateAndGet(_.merge(stats))
            usageSink.record(stats)
          case _ => ()
        }
        .transformWith[Either[ReasoningOutcome, ReasoningDecision]] {
          // Three outcomes for a cut stream. If nothing was delivered and no re-attempt has been
          // made, the same round repeats once. If content was delivered and continuation rounds
          // remain, the model continues from the prefix. Otherwise the lost call is recorded and
          // the truncation error propagates.
          case Failure(truncation: StreamTruncatedException) =>
            // Usage from the cut stream is folded into the state so it survives into whichever
            // round follows.
            val withStreamUsage = loop.withUsage(usageRef.get)
            val next: Future[ReasoningOutcome] =
              if truncation.deliveredChunks == 0L && loop.truncationReattempts == 0 then
                // Nothing was delivered: re-attempt once on the same provider.
                recordLostCall(usageRef, id, loopCount, usageSink)
                ActivityLogger.withActivity(id) {
                  logger.warn(s"Reasoning loop $loopCount stream truncated with zero delivered chunks (activity $id) - re-attempting once on the same provider")
                }
                // truncationReattempts is set to 1 and nothing in this file resets it, so at most
                // one zero-chunk re-attempt happens per reasoning run.
                continueLoop(withStreamUsage.copy(context = cs, truncationReattempts = 1))
              else if truncation.deliveredChunks > 0L && accContent.nonEmpty
                && loop.continuationRounds < MaxContinuationRounds then
                // Part of the response was delivered: continue from the delivered prefix.
                val seed = mergeContinuation(loop.continuationPrefix.getOrElse(""), accContent.toString)
                ActivityLogger.withActivity(id) {
                  logger.warn(s"Reasoning loop $loopCount stream truncated after ${truncation.deliveredChunks} chunks with ${seed.length} response chars delivered (activity $id) - issuing continuation round ${loop.continuationRounds + 1} of $MaxContinuationRounds from the delivered prefix")
                }
                // The continuation replaces continuationHistory with the seed alone as the model's
                // own last message and doubles the stream token cap for that round.
                val continued = cs.copy(
                  pendingCues = cs.pendingCues :+ continuationCue("the stream ended early (connection cut before completion)"),
                  continuationHistory = List(ChatMessage("assistant", seed)),
                  streamMaxTokensMultiplier = Some(ContinuationCapMultiplier),
                )
                continueLoop(withStreamUsage.copy(
                  context = continued,
                  loopCount = loopCount + 1,
                  continuationRounds = loop.continuationRounds + 1,
                  continuationPrefix = Some(seed),
                ))
              else
                // Reached by a second zero-chunk cut, or by a cut after delivery once both
                // continuation rounds are used or no response text was accumulated.
                recordLostCall(usageRef, id, loopCount, usageSink)
                Future.failed(truncation)
            // Left marks an outcome already decided by a recursive round, so the following flatMap
            // passes it through untouched.
            next.map(Left(_))
          case Failure(err) =>
            Future.failed(err)
          // Cancellation is checked again because takeWhile may have ended the stream early, in
          // which case the decision Future must not be trusted.
          case Success(_) =>
            if cancels.isCancelled(id) then Future.failed(new CancelledException(id))
            else future.map(Right(_))
        }
        .flatMap {
          case Left(result) =>
            Future.successful(result)
          case Right(decision) =>
            // Base state for every decision branch: this round's stream usage folded in and the
            // context including drained cues.
            val state = loop.withUsage(usageRef.get).copy(context = cs)
            decision match
              // Matches a truncated decision whose final response is non-blank while continuation
              // rounds remain; it matches whether or not a plan is also present. Blank partials
              // and exhausted rounds fall to the next case and are served as they are.
              case ReasoningDecision(_, Some(partial), _, true, finishReason)
                  if partial.trim.nonEmpty && loop.continuationRounds < MaxContinuationRounds =>
                // On the first round the partial itself is the seed; later rounds merge it onto
                // the stored prefix.
                val seed = loop.continuationPrefix.map(prefix => mergeContinuation(prefix, partial)).getOrElse(partial)
                ActivityLogger.withActivity(id) {
                  logger.warn(s"Reasoning (loop $loopCount) final response truncated (finishReason=${finishReason.getOrElse("unknown")}, partialLength=${partial.length}) - issuing continuation round ${loop.continuationRounds + 1} of $MaxContinuationRounds")
                  logger.warn("Responses are hitting the stream completion-token cap - consider raising the provider's streamMaxTokens configuration")
                  logger.debug(s"Continuation round ${loop.continuationRounds + 1} of $MaxContinuationRounds issued (seedLength=${seed.length})")
                }
                val cue = continuationCue(truncationReason(finishReason))
                val continued = cs.copy(
                  pendingCues = cs.pendingCues :+ cue,
                  continuationHistory = List(ChatMessage("assistant", seed)),
                  streamMaxTokensMultiplier = Some(ContinuationCapMultiplier),
                )
                runLoop(
                  state.copy(
                    context = continued,
                    loopCount = loopCount + 1,
                    continuationRounds = loop.continuationRounds + 1,
                    continuationPrefix = Some(seed),
                  ),
                  traceId, activityManager, provider, config, cancels, actionResolver, dataDir, skillsPrompt,
                  agentIdentity, conversationMeta, tools, maxActionOutputLength, containerDataDir, workspace,
                  activityDir, usageSink, loopResultSink,
                )

              // Serves any remaining decision with final text. It may still be truncated, when
              // rounds ran out or the partial was blank, and the flag is returned so the caller
              // can tell.
              case ReasoningDecision(_, Some(text), _, truncated, finishReason) =>
                if truncated && loop.continuationPrefix.isDefined then
                  ActivityLogger.withActivity(id) {
                    logger.warn(s"Reasoning (loop $loopCount) still truncated after ${loop.continuationRounds} continuation round(s) - serving the accumulated partial as the final response")
                  }
                // Guided continuations re-emit the whole answer, so the overlap-aware merge keeps
                // the shared part only once.
                val merged = loop.continuationPrefix.fold(text) { prefix =>
                  val overlap = overlapLength(prefix, text)
                  ActivityLogger.withActivity(id) {
                    logger.debug(s"Continuation merge at serve - prefixLength=${prefix.length}, continuationLength=${text.length}, overlap=${if overlap > 0 then overlap.toString else "none"}")
                  }
                  mergeContinuation(prefix, text)
                }
                // `{{action_N}}` placeholders are replaced by the persisted action results.
                val response = actionResolver match
                  // Placeholders are substituted only when a resolver exists and the text contains
                  // the "{{action_" marker. Each resolved result is sanitized and passed as a JSON
                  // string.
                  case Some(resolver) if merged.contains("{{action_") =>
                    val substituted = PlanExecutor.substitutePlaceholders(merged, (index: Int) =>
                      resolver.resolve(index).map(result => Json.fromString(ResultSanitizer.sanitize(result))))
                    ActivityLogger.withActivity(id) {
                      logger.debug("Substituted action result placeholders in finalResponse")
                    }
                    substituted
                  case _ => merged
                ActivityLogger.withActivity(id) {
                  logger.debug(s"Reasoning complete (loop $loopCount) - finalResponse, length=${response.length}")
                }
                val usage = usageRef.get
                // Usage is attached to the loop record only if it has prompt or eval tokens or
                // lost calls; an all-zero round records None.
                val recordedUsage =
                  if usage.promptEvalCount > 0 || usage.evalCount > 0 || usage.hasLostCalls then Some(usage)
                  else None
                // A final-response round has no planned or executed actions, so both summary lists
                // are empty.
                val record = LoopRecord(loopCount, response, List.empty, List.empty, recordedUsage,
                  Option.when(accThinking.nonEmpty)(accThinking.toString))
                loopResultSink.record(record)
                val completedLoops = state.completedLoops :+ record
                // The served response is appended to the reflections history of the returned
                // context.
                val finalContext = cs.copy(reflectionsHistory = cs.reflectionsHistory :+ response)
                val totalUsage = state.usageStats
                // The totals also count actions, so a run whose only usage came from executed
                // actions still reports it.
                val reportedUsage =
                  if totalUsage.promptEvalCount > 0 || totalUsage.evalCount > 0 || totalUsage.actionCount > 0
                    || totalUsage.hasLostCalls then Some(totalUsage)
                  else None
                Future.successful(ReasoningResult(response, completedLoops, reportedUsage, finalContext, truncated, finishReason))

              // A plan recovered from a cut stream is never executed, since its actions may be
              // incomplete. The model is cued to re-emit a complete plan or a final answer, and
              // continuation counters are left unchanged.
              case ReasoningDecision(Some(plan), None, _, true, finishReason) =>
                ActivityLogger.withActivity(id) {
                  logger.warn(s"Reasoning (loop $loopCount) suppressed plan execution - plan recovered from truncated stream (actions=${plan.actions.size}, finishReason=${finishReason.getOrElse("unknown")})")
                }
                val reason = truncationReason(finishReason)
                val cue = s"The previous output was cut before completion: $reason. The nextPlan recovered from that cut was discarded and NOT executed. " +
                  "Emit a COMPLETE nextPlan with every action fully specified, or a finalResponse instead."
                runLoop(
                  state.copy(context = cs.copy(pendingCues = cs.pendingCues :+ cue), loopCount = loopCount + 1),
                  traceId, activityManager, provider, config, cancels, actionResolver, dataDir, skillsPrompt,
                  agentIdentity, conversationMeta, tools, maxActionOutputLength, containerDataDir, workspace,
                  activityDir, usageSink, loopResultSink,
                )

              // Only complete, non-empty plans execute; a non-truncated plan with no actions falls
              // to the rethink case.
              case ReasoningDecision(Some(plan), None, _, false, _) if plan.actions.nonEmpty =>
                ActivityLogger.withActivity(id) {
                  logger.debug(s"Reasoning (loop $loopCount) produced plan - actions=${plan.actions.size}, confidence=${plan.confidence}")
                  plan.actions.zipWithIndex.foreach { case (action, index) =>
                    logger.debug(s"Planned action $index: ${action.instrument} (risk=${action.riskLevel.getOrElse("")})")
                  }
                }
                val plannedSummaries = plan.actions.map(action =>
                  PlannedActionSummary(action.instrument, action.rationale, action.riskLevel, Some(loopCount)))
                // The response draft is sent only when non-empty; the phase label is "initial" for
                // loop 0 and "continuation" for later rounds.
                activityManager ! PlanMessageFactory.create(
                  id,
                  conversationId,
                  plannedSummaries,
                  plan.confidence,
                  if plan.responseDraft.nonEmpty then Some(plan.responseDraft) else None,
                  if loopCount == 0 then "initial" else "continuation",
                )
                val settings = PlanExecution.Settings(
                  traceId, activityManager, config, cancels, actionResolver, dataDir, loopCount, skillsPrompt,
                  config.dataDir, config.externalBaseUrl, containerDataDir, activityDir, config.accountInfoRef,
                  cs.agentLanguage,
                )
                // The action offset from the state is passed in, and the offset the execution
                // returns becomes the next round's offset.
                PlanExecutor.execute(cs, plan, settings, loop.activityActionOffset).flatMap { execution =>
                  // Failed actions are merged with successful ones so both appear in summaries,
                  // history and allExecutedActions.
                  val executed = execution.executed ++ execution.failed.toList
                  // Execution usage goes to the sink here; stream usage was already sent event by
                  // event.
                  usageSink.record(execution.executionUsage)
                  val executedSummaries = executed.map { action =>
                    val attachmentSummary = action.digest.map(_.attachmentSummary).filter(_.nonEmpty)
                    ExecutedActionSummary(
                      action.planned.instrument,
                      if action.success then "success" else "error",
                      action.success,
                      action.digest.map(_.filePath),
                      action.digest.map(_.stdoutPreview),
                      action.digest.map(_.stderrPreview),
                      action.digest.map(_.sizeBytes),
                      action.error,
                      action.planned.rationale,
                      action.loopNumber,
                      if action.planned.parameters.nonEmpty then Some(action.planned.parameters.asJson) else None,
                      Some(action.durationMs),
                      attachmentSummary,
                    )
                  }
                  // The loop record carries this round's combined stream and execution usage, not
                  // the running total.
                  val loopUsage = usageRef.get.merge(execution.executionUsage)
                  val recordedUsage =
                    if loopUsage.promptEvalCount > 0 || loopUsage.evalCount > 0 || loopUsage.actionCount > 0
                      || loopUsage.hasLostCalls then Some(loopUsage)
                    else None
                  val record = LoopRecord(loopCount, plan.responseDraft, plannedSummaries, executedSummaries,
                    recordedUsage, Option.when(accThinking.nonEmpty)(accThinking.toString))
                  loopResultSink.record(record)
                  if execution.discarded.nonEmpty then
                    ActivityLogger.withActivity(id) {
                      logger.debug(s"Loop $loopCount recap carries ${execution.discarded.size} discarded action(s)")
                    }
                  // Falls back to "instrument: rationale" pairs joined by "; ", with each
                  // rationale trimmed and cut to 200 characters and actions without a rationale
                  // left out. For example, "search: find docs; read: open file".
                  val recapSummary =
                    if plan.responseDraft.trim.nonEmpty then plan.responseDraft.trim
                    else plan.actions.flatMap(action =>
                      action.rationale.map(r => s"${action.instrument}: ${r.trim.take(200)}")).mkString("; ")
                  val recap = LoopRecap(loopCount, recapSummary,
                    Option.when(accThinking.nonEmpty)(accThinking.toString), execution.discarded)
                  val newImageParts: List[ContentPart] = List.empty
                  // Only stdout previews of successful actions with a digest feed enrichment.
                  val successfulOutputs = executed.filter(_.success).flatMap(_.digest.map(_.stdoutPreview))
                  val currentEnrichment = cs.activity.enrichment.getOrElse(EnrichmentFactory.empty)
                  // Enrichment is refreshed only when an agent identity exists and there is
                  // successful output; otherwise the current enrichment, or an empty one, is
                  // reused.
                  val enriched = agentIdentity match
                    case Some(identity) if successfulOutputs.nonEmpty =>
                      EnrichmentRefresher.refresh(currentEnrichment, successfulOutputs, identity, conversationMeta)
                    case _ => Future.successful(currentEnrichment)
                  enriched.flatMap { enrichment =>
                    val enrichedActivity = cs.activity.copy(enrichment = Some(enrichment))
                    val withExecutionUsage = state.withUsage(execution.executionUsage)
                    val allExecuted = loop.allExecutedActions ++ executed
                    val completedLoops = loop.completedLoops :+ record
                    // pendingCues is cleared because this round consumed them; the recap and draft
                    // are appended so the next round sees what was done.
                    val nextContext = cs.copy(
                      activity = enrichedActivity,
                      reflectionsHistory = cs.reflectionsHistory :+ plan.responseDraft,
                      pendingCues = List.empty,
                      loopRecaps = cs.loopRecaps :+ recap,
                      imageContentParts = cs.imageContentParts ++ newImageParts,
                    )
                    runLoop(
                      withExecutionUsage.copy(
                        context = nextContext,
                        allExecutedActions = allExecuted,
                        completedLoops = completedLoops,
                        loopCount = loopCount + 1,
                        activityActionOffset = execution.activityActionOffset,
                      ),
                      traceId, activityManager, provider, config, cancels, actionResolver, dataDir, skillsPrompt,
                      agentIdentity, conversationMeta, tools, maxActionOutputLength, containerDataDir, workspace,
                      activityDir, usageSink, loopResultSink,
                    )
                  }
                }

              // Reached when there is no final response and either no plan or a plan with no
              // actions, including a truncated decision with neither. The model is pushed to
              // decide, and the round counts toward the loop limit.
              case _ =>
                ActivityLogger.withActivity(id) {
                  logger.warn(s"Reasoning (loop $loopCount) returned no clear decision, forcing rethink")
                }
                val cue = "Previous reasoning was indecisive. You MUST decide: either provide a finalResponse, or create a nextPlan with actions."
                runLoop(
                  state.copy(context = cs.copy(pendingCues = cs.pendingCues :+ cue), loopCount = loopCount + 1),
                  traceId, activityManager, provider, config, cancels, actionResolver, dataDir, skillsPrompt,
                  agentIdentity, conversationMeta, tools, maxActionOutputLength, containerDataDir, workspace,
                  activityDir, usageSink, loopResultSink,
                )
        }
    }
  }

  /** A stream cut before any usage arrived still counts as one lost LLM call. */
  private def recordLostCall(
    usageRef: AtomicReference[UsageStats],
    id: String,
    loopCount: Int,
    usageSink: UsageSink,
  ): Unit = {
    // The marker is recorded only when the round reported no usage at all, so a cut call that did
    // report tokens is not counted twice. It goes only to the sink; usageRef is not changed.
    val usage = usageRef.get
    if usage.promptEvalCount == 0 && usage.evalCount == 0 && usage.llmCallCount == 0 then
      ActivityLogger.withActivity(id) {
        logger.debug(s"Reasoning loop $loopCount stream truncated before any usage arrived \u2014 recording a lost-call marker")
      }
      usageSink.record(UsageStatsFactory.lostCalls(1))
  }

  /** Model-facing description of why the previous output was cut. */
  private def truncationReason(finishReason: Option[String]): String =
    // "length" and "content_filter" get specific wording. Any other reason is quoted as it is, and
    // None, meaning no finish reason was reported, is described as an incomplete JSON document.
    finishReason match
      case Some("length") => "the model reached its completion token limit"
      case Some("content_filter") => "a content filter blocked the output"
      case Some(other) => s"the stream ended early (finish reason: $other)"
      case None => "the JSON document did not complete"

  /** Cue asking the model to re-emit a complete document after a cut. */
  private def continuationCue(reason: String): String =
    // The reason text is embedded as is, so the cue reads "...cut before completion: the model
    // reached its completion token limit. ...".
    s"The previous output was cut before completion: $reason. Your partial output is attached as your own last assistant message. " +
      "Continue from exactly where you stopped and emit a COMPLETE document: a finalResponse that completes the partial answer (guided JSON cannot resume mid-string, so re-emit the full answer " +
      "text including the part you already wrote), or a complete nextPlan instead."

  /** Size of the suffix/prefix overlap between a partial output and the model's continuation.
   *  Guided continuations re-emit the full answer (JSON cannot resume mid-string), so overlaps are
   *  expected; merges dedup instead of duplicating prose. */
  private def overlapLength(a: String, b: String): Int =
    // Candidate lengths are tried from longest to shortest and the loop stops at the first match,
    // so the longest overlap wins. For example, a = "abcab" and b = "abx": length 3 compares "cab"
    // with "abx" and fails, length 2 compares "ab" with "ab" and gives 2. It returns 0 if either
    // string is empty or nothing matches.
    var len = math.min(a.length, b.length)
    var found = 0
    while len > 0 && found == 0 do
      if a.regionMatches(a.length - len, b, 0, len) then found = len
      len -= 1
    found

  /** Append/merge a continuation document onto everything recovered so far (overlap-aware). */
  private def mergeContinuation(a: String, b: String): String =
    // Merges a recovered prefix with a continuation. If a suffix of a overlaps a prefix of b, the
    // overlapping part is kept once: a = "Hello wor", b = "Hello world" gives "Hello world" (a
    // guided continuation re-emits the whole answer), and a = "The cat sat", b = "sat on the mat"
    // gives "The cat sat on the mat". With no overlap the two are joined: "abc" and "xyz" give
    // "abcxyz". An empty side yields the other.
    if a.isEmpty then b
    else if b.isEmpty then a
    else a + b.drop(overlapLength(a, b))
}
