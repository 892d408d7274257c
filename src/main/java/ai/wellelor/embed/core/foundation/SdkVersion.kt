/*
 * Android SDK version string, exposed as SDK_VERSION and sent in every event's sdk block.
 */
package ai.wellelor.embed.core.foundation

const val ANDROID_SDK_VERSION = "1.1.0-beta05"
