package unnamed

import org.slf4j.MDC

import java.util.concurrent.ConcurrentHashMap

/** Cancellations and cues for running activities, filled by the caller and read by the reasoning loop. */
class CancellationRegistry:
  private val cancelled = ConcurrentHashMap.newKeySet[String]()
  private val cues = new ConcurrentHashMap[String, List[String]]()

  def cancel(id: String): Unit = cancelled.add(id)

  def isCancelled(id: String): Boolean = cancelled.contains(id)

  def addCue(id: String, cue: String): Unit = cues.merge(id, List(cue), _ ++ _)

  /** The cues added for the activity since the last drain, oldest first; they are removed. */
  def drainCues(id: String): List[String] = Option(cues.remove(id)).getOrElse(List.empty)

class CancelledException(val id: String) extends Exception(s"Activity $id was cancelled")

object ActivityLogger:
  def withActivity[T](id: String)(block: => T): T =
    MDC.put("activityId", id)
    try block
    finally MDC.remove("activityId")
