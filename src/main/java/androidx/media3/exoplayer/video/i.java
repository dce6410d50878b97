/*
 * Posts one of two event dispatcher calls, each taking an int and a long. Only the constructor's
 * parameter order sets the kind: (int, long) gives 0 and runs c, and (long, int) gives 1 and runs
 * g.
 */
package androidx.media3.exoplayer.video;

public final class i implements Runnable {
    public final int a;
    public final VideoRendererEventListener.EventDispatcher b;
    public final int d;
    public final long c;

    public i(VideoRendererEventListener.EventDispatcher dispatcher, int count, long time) {
        a = 0;
        this.b = dispatcher;
        this.d = count;
        this.c = time;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0:
                // Both branches pass the int first and then the long, whichever order the
                // constructor took them in.
                VideoRendererEventListener.EventDispatcher.c(this.b, d, this.c);
                return;
            default:
                {
                    VideoRendererEventListener.EventDispatcher dispatcher = this.b;
                    long time = this.c;
                    VideoRendererEventListener.EventDispatcher.g(dispatcher, d, time);
                    return;
                }
        }
    }

    /**
     * Swapping the argument order here, rather than a separate flag, is what selects g.
     */
    public i(VideoRendererEventListener.EventDispatcher dispatcher, long time, int count) {
        a = 1;
        this.b = dispatcher;
        this.c = time;
        this.d = count;
    }
}
