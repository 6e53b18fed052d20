package unnamed

/**
 * Each hint in documents uses the circe codecs from EntityDocumentHint's companion.
 */
case class EntityReference(
    entityId: String,
    name: String,
    entityType: String,
    statements: List[String],
    documents: List[EntityDocumentHint],
    pinned: Boolean
)
