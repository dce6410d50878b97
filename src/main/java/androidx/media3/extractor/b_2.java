/*
 * Filters metadata entries for the extractors. Kinds 0 and 1 test ID3 comment and internal frames
 * through GaplessInfoHolder, kind 2 tests text information frames through Mp3Extractor, and kinds
 * 3 upward test mdta entries through Mp4Extractor.
 */
package androidx.media3.extractor;

import androidx.media3.container.MdtaMetadataEntry;
import androidx.media3.extractor.metadata.id3.CommentFrame;
import androidx.media3.extractor.metadata.id3.InternalFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;

import functions.ObjectPredicate;

public final class b_2 implements ObjectPredicate {
    public final int a;

    public b_2(int kind) {
        a = kind;
    }

    @Override
    public final boolean apply(Object value) {
        // Each kind casts to its own entry type, so a value of another type throws
        // ClassCastException. Every kind above 4 falls to Mp4Extractor.e.
        switch (a) {
            case 0:
                return GaplessInfoHolder.a((CommentFrame) value);
            case 1:
                return GaplessInfoHolder.b((InternalFrame) value);
            case 2:
                return Mp3Extractor.a((TextInformationFrame) value);
            case 3:
                return Mp4Extractor.f((MdtaMetadataEntry) value);
            case 4:
                return Mp4Extractor.b((MdtaMetadataEntry) value);
            default:
                return Mp4Extractor.e((MdtaMetadataEntry) value);
        }
    }
}
