package com.bellano.bimx.printing;

import android.graphics.Canvas;
import android.os.CancellationSignal;

public interface PrintRenderer {
    //checking page size later than the start of printing is too late, thus the renderer must be notified in this case
    void updateLayout(int width, int height);

    void draw(Canvas canvas, CancellationSignal cancel);
}
