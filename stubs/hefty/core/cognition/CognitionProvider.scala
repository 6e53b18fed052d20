/*
 * Stand-in for the cognition module of the larger agent program, which this library cannot have:
 * the CognitionProvider trait that ReasoningPhase calls, and ScriptedCognitionProvider, a plain
 * stand-in for the model server that plays the turns it is given.
 */
package hefty.core.cognition

import org.apache.pekko.stream.scaladsl.Source
import unnamed.*

import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.{ExecutionContext, Future, Promise}

trait CognitionProvider:
  /**
   * Streams the model's deltas and usage; the decision completes when the stream ends. A stream that
   * is cut fails with StreamTruncatedException.
   */
  def reasonStreaming(
      context: ReasoningContext,
      executed: List[ExecutedAction],
      tools: Set[ToolSpec],
      maxActionOutputLength: Option[Int],
  ): (Source[StreamEvent, ?], Future[ReasoningDecision])

/** One model call: the events it streams, then its decision, or a cut after `cutAfter` events. */
case class ScriptedTurn(events: List[StreamEvent], decision: ReasoningDecision, cutAfter: Option[Int] = None)

/** Plays its turns in order, one a call. */
class ScriptedCognitionProvider(turns: ScriptedTurn*) extends CognitionProvider:
  private val calls = new AtomicInteger(0)

  def reasonStreaming(
      context: ReasoningContext,
      executed: List[ExecutedAction],
      tools: Set[ToolSpec],
      maxActionOutputLength: Option[Int],
  ): (Source[StreamEvent, ?], Future[ReasoningDecision]) =
    val turn = turns(calls.getAndIncrement())
    val source = turn.cutAfter match
      case Some(n) => Source(turn.events.take(n)).concatLazy(Source.lazySource(() => Source.failed(new StreamTruncatedException(n))))
      case None => Source(turn.events)
    val decision = Promise[ReasoningDecision]()
    val played = source.watchTermination() { (mat, done) =>
      decision.completeWith(done.map(_ => turn.decision)(using ExecutionContext.parasitic))
      mat
    }
    (played, decision.future)
