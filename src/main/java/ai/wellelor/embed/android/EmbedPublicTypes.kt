package ai.wellelor.embed.android
