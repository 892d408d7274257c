package ai.wellelor.embed.core.foundation

/**
 * Marks declarations that are public only so that the SDK's own modules can reach them.
 * Host apps should not call them; they may change without notice.
 */
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.TYPEALIAS,
    AnnotationTarget.FIELD,
)
annotation class EmbedInternalApi
