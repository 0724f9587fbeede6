package com.galmetra.channel;

import android.app.Activity;

public final class FileSendActivity extends Activity {}
