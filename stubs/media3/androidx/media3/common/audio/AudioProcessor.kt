// Stand-in for Media3's AudioProcessor (part of a renderer, not served here).
package androidx.media3.common.audio

interface AudioProcessor
