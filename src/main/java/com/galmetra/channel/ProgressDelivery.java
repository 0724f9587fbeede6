package com.galmetra.channel;

import android.content.Context;

final class ProgressDelivery {
    static void schedule(Context context) {}
}
