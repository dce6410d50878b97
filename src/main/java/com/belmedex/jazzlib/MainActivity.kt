/*
 * Hosts the Flutter engine and wires one method channel per native feature to its handler, keeping
 * in fields the handlers needed later for intents or teardown. Incoming intents, at launch and
 * while running, go to the invite-link handler first and reach the opened-files handler only if it
 * declines them. When the engine is cleaned up, each channel's handler is detached by name and the
 * stored handlers' background work is stopped before their fields are cleared.
 */
package com.belmedex.jazzlib

import android.content.Intent
import android.os.Bundle
import app.audio2.PaymentHandler as AlipayHandler
import app.audio2.AudioMethodHandler as AudioDecodeHandler
import app.channels.InviteLinkHandler
import app.audio2.SharedFileHandler as OpenedFilesHandler
import app.audio2.PdfChannelHandler as SheetImportHandler
import app.audio2.MediaChannelHandler as StemsHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    private var sheetImportHandler: SheetImportHandler? = null
    private var openedFilesHandler: OpenedFilesHandler? = null
    private var audioDecodeHandler: AudioDecodeHandler? = null
    private var stemsHandler: StemsHandler? = null

    /// Set in [onCreate] when the system handed us a state bundle, i.e. the activity
    /// is being recreated rather than started fresh. It gates [configureFlutterEngine]'s
    /// replay of the launch intent so a recreation does not deliver it again.
    private var restoredState = false

    /**
     * Null until configureFlutterEngine runs and again after cleanUpFlutterEngine, so onNewIntent
     * drops any intent that arrives outside that window.
     */
    private var inviteLinksHandler: InviteLinkHandler? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val sheetImport = SheetImportHandler(cacheDir)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/sheet_import"
        ).setMethodCallHandler(sheetImport)
        this.sheetImportHandler = sheetImport

        val openedFilesChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/opened_files"
        )
        val openedFiles = OpenedFilesHandler(this, openedFilesChannel)
        openedFilesChannel.setMethodCallHandler(openedFiles)
        this.openedFilesHandler = openedFiles

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/alipay"
        ).setMethodCallHandler(AlipayHandler(this))

        val audioDecode = AudioDecodeHandler(this)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/audio_decode"
        ).setMethodCallHandler(audioDecode)
        this.audioDecodeHandler = audioDecode

        val stems = StemsHandler(this)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/stems"
        ).setMethodCallHandler(stems)
        this.stemsHandler = stems

        val inviteLinksChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, "cleverjazz/invite_links",
        )
        // Dart's moveToBack call receives the Boolean returned by moveTaskToBack(true); passing
        // true lets the task move back even when this activity is not its root.
        val inviteLinks = InviteLinkHandler(inviteLinksChannel) { moveTaskToBack(true) }
        inviteLinksChannel.setMethodCallHandler(inviteLinks)
        this.inviteLinksHandler = inviteLinks

        // The launch intent is only replayed on a fresh start, never on a recreation.
        // An invite link takes precedence over an opened file.
        if (!restoredState && !inviteLinks.handleIntent(intent)) {
            openedFiles.handleIntent(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the system is recreating the activity.
        // Record it for configureFlutterEngine to consult.
        restoredState = savedInstanceState != null
        // The flag is assigned before this call because FlutterActivity attaches the engine and
        // calls configureFlutterEngine inside super.onCreate; if it were assigned afterwards, it
        // would still read false there.
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Same precedence as at launch, but restoredState is not consulted here.
        if (inviteLinksHandler?.handleIntent(intent) == true) return
        openedFilesHandler?.handleIntent(intent)
    }

    /**
     * A new MethodChannel with the same name is enough to detach a handler, because the messenger
     * keys handlers by channel name. Each name must match the one used in configureFlutterEngine
     * exactly, or the old handler stays registered.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Tear down handlers and channels
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/sheet_import"
        ).setMethodCallHandler(null)
        // The channel is detached first, so Dart can no longer reach this handler once its
        // executor is shut down.
        sheetImportHandler?.executor?.shutdown()
        sheetImportHandler = null

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/opened_files"
        ).setMethodCallHandler(null)
        openedFilesHandler = null

        // This handler was never stored in a field, so detaching its channel is the whole
        // teardown.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/alipay"
        ).setMethodCallHandler(null)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/audio_decode"
        ).setMethodCallHandler(null)
        audioDecodeHandler?.executor?.shutdown()
        audioDecodeHandler = null

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/stems"
        ).setMethodCallHandler(null)
        stemsHandler?.let {
            it.mixer.close()
            it.executor.shutdown()
        }
        stemsHandler = null

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cleverjazz/invite_links"
        ).setMethodCallHandler(null)
        inviteLinksHandler = null

        super.cleanUpFlutterEngine(flutterEngine)
    }

    companion object {
        private const val NO_FLAGS = 0
    }
}
