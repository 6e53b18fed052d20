/*
 * Defines the data that makes up what the model sees in one reasoning loop: the activity and its
 * input, attachments, image content parts and chat messages. ContextFactory fills the fields known
 * at the start. It leaves the fields that accumulate across loops, such as cues, continuation
 * history and recaps, at their empty defaults.
 */
package unnamed

import unnamed.AgentSettings.Instrument

/**
 * Both the local path and the inline data are optional.
 */
case class Attachment(mediaType: String, sourcePath: Option[String], base64Data: Option[String])

case class ActivityInput(text: String, attachments: List[Attachment])

/**
 * An activity starts with no enrichment unless one is given.
 */
case class Activity(id: String, conversationId: String, input: ActivityInput, enrichment: Option[Enrichment] = None)

object AttachmentFilter:
  /**
   * Only these four media types are treated as images.
   */
  private val ImageTypes = Set("image/png", "image/jpeg", "image/gif", "image/webp")

  /**
   * The comparison lowercases first, so "IMAGE/PNG" matches, but a type with parameters such as ";
   * charset" does not.
   */
  def isSupported(mediaType: String): Boolean = ImageTypes.contains(mediaType.toLowerCase)

/**
 * The tests show an attachment with a path becoming LocalImage, while one with only base64 data
 * becomes an ImageUrl holding a data URL.
 */
enum ContentPart:
  case LocalImage(path: String, mediaType: String)
  case ImageUrl(url: String)

case class ChatMessage(role: String, content: String)

case class AgentIdentity(agentId: String, name: String)

case class ConversationMeta(conversationId: String, title: Option[String])

case class ToolSpec(name: String, description: String)

case class ProviderPreference(provider: String, model: Option[String])

/** What the model is given for one reasoning loop. */
case class ReasoningContext(
    activity: Activity,
    instruments: List[Instrument],
    cues: List[ChatMessage],
    userName: Option[String],
    userInstructions: Option[String],
    agentName: Option[String],
    agentLanguage: Option[String],
    imageContentParts: List[ContentPart],
    userSecrets: List[String],
    resultResolver: Int => Option[String],
    conversationSource: Option[String],
    activityDirPath: Option[String],
    activityFilesUrl: Option[String],
    keywordCatalog: Option[String],
    personaPreamble: Option[String],
    providerPreference: Option[ProviderPreference],
    pendingCues: List[String] = List.empty,
    continuationHistory: List[ChatMessage] = List.empty,
    streamMaxTokensMultiplier: Option[Int] = None,
    reflectionsHistory: List[String] = List.empty,
    loopRecaps: List[LoopRecap] = List.empty,
)

object ContextFactory:
  /**
   * The omitted fields keep their defaults, so a new context has no pending cues, continuation
   * history, reflections or recaps.
   */
  def create(
      activity: Activity,
      instruments: List[Instrument],
      cues: List[ChatMessage],
      userName: Option[String],
      userInstructions: Option[String],
      agentName: Option[String],
      agentLanguage: Option[String],
      imageContentParts: List[ContentPart],
      userSecrets: List[String],
      resultResolver: Int => Option[String],
      conversationSource: Option[String],
      activityDirPath: Option[String],
      activityFilesUrl: Option[String],
      keywordCatalog: Option[String],
      personaPreamble: Option[String],
      providerPreference: Option[ProviderPreference],
  ): ReasoningContext = ReasoningContext(activity, instruments, cues, userName, userInstructions, agentName,
    agentLanguage, imageContentParts, userSecrets, resultResolver, conversationSource, activityDirPath,
    activityFilesUrl, keywordCatalog, personaPreamble, providerPreference)
