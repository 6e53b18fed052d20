package unnamed

import scala.concurrent.Future

/** The knowledge entities that an activity refers to. */
case class Enrichment(entities: List[EntityReference])

object EnrichmentFactory:
  val empty: Enrichment = Enrichment(List.empty)

object EnrichmentRefresher:
  /** Keeps the pinned entities and those whose name appears in one of the outputs. */
  def refresh(
      current: Enrichment,
      outputs: List[String],
      identity: AgentIdentity,
      meta: Option[ConversationMeta],
  ): Future[Enrichment] =
    Future.successful(Enrichment(current.entities.filter(entity =>
      entity.pinned || outputs.exists(_.toLowerCase.contains(entity.name.toLowerCase)))))
