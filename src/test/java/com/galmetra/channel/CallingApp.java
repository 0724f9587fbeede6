package com.galmetra.channel;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Plays another app on the phone that binds ChannelAccessService and talks to it with Messenger
 * messages, as the host would deliver them: the package is installed with its own uid and
 * signature, and every message carries that uid. Robolectric draws the app's own uid at random
 * from 10000-19999, so callers take uids of a second user (user 10), which it can never draw.
 */
final class CallingApp {
    final String name;
    final int uid;
    private final Messenger service;
    private final Messenger replies;
    private final LinkedBlockingQueue<Message> answers = new LinkedBlockingQueue<>();
    private int sequence;
    PendingIntent approval;

    CallingApp(String name, int uid) {
        this.name = name;
        this.uid = uid;
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = "翻译年糕";
        info.signingInfo = new SigningInfo();
        Shadows.shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3, (byte) uid})});
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, name);
        service = new Messenger(Robolectric.buildService(ChannelAccessService.class).create().get().onBind(new Intent()));
        HandlerThread thread = new HandlerThread("calling-app");
        thread.start();
        replies = new Messenger(new Handler(thread.getLooper(), message -> {
            answers.add(Message.obtain(message));
            return true;
        }));
    }

    JSONObject call(JSONObject request) throws Exception {
        return call(request, null);
    }

    /** Sends one request, with a file for results_deposit, and waits for the answer. */
    JSONObject call(JSONObject request, ParcelFileDescriptor input) throws Exception {
        Message message = Message.obtain(null, 1);
        message.arg1 = ++sequence;
        message.replyTo = replies;
        Bundle data = new Bundle();
        data.putString("json", request.toString());
        if (input != null) data.putParcelable("input", input);
        message.setData(data);
        // The service reads the caller's uid from the binder call, as Android sets it.
        org.robolectric.shadows.ShadowBinder.setCallingUid(uid);
        try {
            service.send(message);
        } finally {
            org.robolectric.shadows.ShadowBinder.reset();
        }
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            Ui.idle();
            Message answer = answers.poll(20, TimeUnit.MILLISECONDS);
            if (answer == null || answer.arg1 != sequence) continue;
            approval = answer.getData().getParcelable("approval");
            return new JSONObject(answer.getData().getString("json"));
        }
        throw new AssertionError("no answer to " + request);
    }

    /** Reads a content URI the service handed to this app, as this app. */
    byte[] read(android.net.Uri uri) throws Exception {
        org.robolectric.shadows.ShadowBinder.setCallingUid(uid);
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        } finally {
            org.robolectric.shadows.ShadowBinder.reset();
        }
    }

    /** The screen the approval PendingIntent opens. */
    Intent approvalIntent() {
        return Shadows.shadowOf(approval).getSavedIntent();
    }
}
