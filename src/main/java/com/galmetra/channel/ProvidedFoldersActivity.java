package com.galmetra.channel;

import android.app.Activity;

public final class ProvidedFoldersActivity extends Activity {}
