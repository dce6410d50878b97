/*
 * Three untyped arguments are cast per branch, so callers must pass Integers for type 0 and a
 * DynamicRange plus two LayoutSettings otherwise; a mismatch throws ClassCastException.
 */
package midi;

import androidx.camera.core.DynamicRange;
import androidx.camera.core.LayoutSettings;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;

import com.melihhakanpektas.flutter_midi_pro.FlutterMidiProPlugin;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

// Shared callback: type 0 forwards to the MIDI plugin, any other type builds a surface processor.
public final class MidiOrSurfaceCallback implements Function3 {
    public final int type;

    public MidiOrSurfaceCallback(int type) {
        this.type = type;
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object first, Object second, Object third) {
        switch (this.type) {
            case 0: {
                // The first argument moves to the last position of the plugin call, so arguments
                // (a, b, c) become i(b, c, a).
                int intValue = (Integer) first;
                FlutterMidiProPlugin.i((Integer) second, (Integer) third, intValue);
                return Unit.INSTANCE;
            }
            default:
                return new DualSurfaceProcessor((DynamicRange) first, (LayoutSettings) second, (LayoutSettings) third);
        }
    }
}
