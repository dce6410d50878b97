/*
 * Adapts a four-argument callback to FlutterMidiProPlugin.h, moving the first argument to the last
 * position.
 */
package midi;

import com.melihhakanpektas.flutter_midi_pro.FlutterMidiProPlugin;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public final class MidiNoteCallback implements Function4 {
    @Override // kotlin.jvm.functions.Function4
    public final Object invoke(Object first, Object second, Object third, Object fourth) {
        // Unboxing throws NullPointerException if the first argument is null.
        int intValue = (Integer) first;
        FlutterMidiProPlugin.h((Integer) second, (Integer) third, (Integer) fourth, intValue);
        return Unit.INSTANCE;
    }
}
