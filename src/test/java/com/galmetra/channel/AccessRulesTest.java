/*
 * Robolectric tests for the access checks in ApplicationAccessStore, ResultsInbox,
 * ResultsRetryPolicy and ProgressAccess. Tests build a valid request, binding or record, change
 * one field or argument at a time, and check that each change is refused, either with a
 * SecurityException through denied or with a denial code from CallingApp.call. Each test uses its
 * own calling uid.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The checks that access for other apps, results and progress rest on, in the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }


    interface Check { void run() throws Exception; }

    /**
     * Passes only when work throws a SecurityException. Returning normally fails with "accepted",
     * and any other exception propagates and fails the test.
     */
    static void denied(Check work) throws Exception {
        try {
            work.run();
            fail("accepted");
        } catch (SecurityException expected) {}
    }

    @Test
    public void pathsStayInsideTheGrant() throws Exception {
        // An empty path, a single name and a nested path containing a space are returned
        // unchanged.
        for (String good : new String[] {"", "a", "a/b c/d.txt"}) assertEquals(good, ApplicationAccessStore.relative(good));
        // Refused: an absolute path, a backslash, a colon, a "..", a "." segment, an empty
        // segment, a trailing slash, ".channel-files-v1" at either end, a NUL character, and a
        // 1025-character path.
        for (String bad : new String[] {"/a", "a\\b", "c:d", "a/../b", "./a", "a//b", "a/", ".channel-files-v1/x", "x/.channel-files-v1", "a\0b", "a".repeat(1025)}) {
            denied(() -> ApplicationAccessStore.relative(bad));
        }
    }

    @Test
    public void bindingsBelongToOneCallerAndEpoch() throws Exception {
        CallingApp app = new CallingApp("com.galmetra.audiobox", 1010301);
        JSONObject caller = ApplicationAccessStore.caller(context(), app.uid);
        // Same package and uid, but a different signers value.
        JSONObject other = new JSONObject(caller.toString()).put("signers", "forged");
        // b1 is enabled with epoch e1; b2 is disabled with epoch e2.
        JSONArray rules = new JSONArray().put(new JSONObject().put("id", "b1").put("epoch", "e1").put("enabled", true).put("caller", caller))
                .put(new JSONObject().put("id", "b2").put("epoch", "e2").put("enabled", false).put("caller", caller));
        ApplicationAccessStore.save(context(), rules);
        // A binding is found only when the caller, id and epoch all match and the binding is
        // enabled; each of the next three calls breaks one of these.
        assertEquals("b1", ApplicationAccessStore.binding(context(), caller, "b1", "e1").getString("id"));
        denied(() -> ApplicationAccessStore.binding(context(), caller, "b1", "old"));
        denied(() -> ApplicationAccessStore.binding(context(), other, "b1", "e1"));
        denied(() -> ApplicationAccessStore.binding(context(), caller, "b2", "e2"));
        // caller refuses uid 1000 and uid 1010999.
        denied(() -> ApplicationAccessStore.caller(context(), 1000));
        denied(() -> ApplicationAccessStore.caller(context(), 1010999));
    }

    @Test
    public void theServiceAllowsOnlyKnownActionsAndKeys() throws Exception {
        CallingApp app = new CallingApp("com.galmetra.audiobox", 1010302);
        // An unknown action, an extra peer key and an unknown slot all give PERMISSION_DENIED,
        // while a bindings call with no slot gives INVALID_REQUEST.
        assertEquals("PERMISSION_DENIED", app.call(new JSONObject().put("action", "delete_everything")).getString("code"));
        assertEquals("PERMISSION_DENIED", app.call(new JSONObject().put("action", "bindings").put("slot", "files.read.v1").put("peer", "x")).getString("code"));
        assertEquals("PERMISSION_DENIED", app.call(new JSONObject().put("action", "prepare_access").put("slot", "everything.v1")).getString("code"));
        assertEquals("INVALID_REQUEST", app.call(new JSONObject().put("action", "bindings")).getString("code"));
        File file = Ui.file("x.bin", 3);
        // Attaching a file descriptor to a bindings call is itself refused.
        try (ParcelFileDescriptor input = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            assertEquals("PERMISSION_DENIED", app.call(new JSONObject().put("action", "bindings").put("slot", "files.read.v1"), input).getString("code"));
        }
        assertEquals("PERMISSION_DENIED", app.call(new JSONObject().put("action", "list").put("binding", "none")
                .put("epoch", "none").put("path", "")).getString("code"));
        // The well-formed call succeeds and returns an empty list, since no bindings were saved
        // for this caller.
        assertTrue(app.call(new JSONObject().put("action", "bindings").put("slot", "files.read.v1")).getJSONArray("bindings").length() == 0);
    }

    @Test
    public void depositsAreCheckedBeforeTheyAreTakenOver() throws Exception {
        CallingApp app = new CallingApp("com.galmetra.transcake", 1010303);
        JSONObject caller = ApplicationAccessStore.caller(context(), app.uid);
        JSONObject binding = new JSONObject().put("id", "b1").put("epoch", "e1").put("slot", "results.send.v1");
        File take = Ui.file("take.wav", 100);
        // The hash is taken over the exact 100 bytes, so good's size and hash match the file.
        String hash = ApplicationAccessStore.hash(Files.readAllBytes(take.toPath()));
        JSONObject good = new JSONObject().put("record", "r1").put("kind", "audio").put("hash", hash).put("status", "complete")
                .put("size", 100).put("created", System.currentTimeMillis()).put("name", "take.wav").put("mime", "audio/wav");
        // Each bad copy changes one field: an unknown kind, a malformed hash, an unknown status, a
        // creation time 259,200,000 ms (three days) ahead, a path in the name, a size of 99
        // against 100 bytes, or an empty record id.
        JSONObject[] bad = {
            new JSONObject(good.toString()).put("kind", "video"),
            new JSONObject(good.toString()).put("hash", "ABC"),
            new JSONObject(good.toString()).put("status", "maybe"),
            new JSONObject(good.toString()).put("created", System.currentTimeMillis() + 3L * 24 * 3600 * 1000),
            new JSONObject(good.toString()).put("name", "../take.wav"),
            new JSONObject(good.toString()).put("size", 99),
            new JSONObject(good.toString()).put("record", ""),
        };
        for (JSONObject head : bad) {
            // A fresh descriptor is opened for each attempt.
            try (ParcelFileDescriptor input = ParcelFileDescriptor.open(take, ParcelFileDescriptor.MODE_READ_ONLY)) {
                denied(() -> ResultsInbox.accept(context(), caller, binding, head, input));
            }
        }
        // Even the valid header is refused when no data descriptor is given.
        denied(() -> ResultsInbox.accept(context(), caller, binding, good, null));
        // No refused deposit is kept in the inbox.
        assertEquals(0, ResultsInbox.all(context()).size());
    }

    @Test
    public void retriesWaitExceptForAnOfflineSourceOnANewNetwork() {
        // "saved" and "needs_authorization" are not ready even with the last flag true.
        // VERSION_CONFLICT is ready at 10, 10 but not at 20, 10. SOURCE_OFFLINE at 20, 10 is ready
        // only when the last flag is true.
        assertFalse(ResultsRetryPolicy.ready("saved", "", 0, 10, true));
        assertFalse(ResultsRetryPolicy.ready("needs_authorization", "", 0, 10, true));
        assertTrue(ResultsRetryPolicy.ready("retry", "VERSION_CONFLICT", 10, 10, false));
        assertFalse(ResultsRetryPolicy.ready("retry", "VERSION_CONFLICT", 20, 10, true));
        assertTrue(ResultsRetryPolicy.ready("retry", "SOURCE_OFFLINE", 20, 10, true));
        assertFalse(ResultsRetryPolicy.ready("retry", "SOURCE_OFFLINE", 20, 10, false));
    }

    @Test
    public void progressNeedsItsSlotNamespaceAndKind() throws Exception {
        CallingApp app = new CallingApp("com.galmetra.reader", 1010304);
        JSONObject caller = ApplicationAccessStore.caller(context(), app.uid);
        String namespace = ProgressAccess.namespace(caller, "progress.reading.v1");
        // The namespace is 64 characters long and differs between slots for the same caller.
        assertEquals(64, namespace.length());
        assertFalse(namespace.equals(ProgressAccess.namespace(caller, "progress.audio.v1")));
        JSONObject binding = new JSONObject().put("id", "p1").put("epoch", "e1").put("slot", "progress.reading.v1").put("namespace", namespace)
                .put("peer", "c".repeat(52)).put("caller", caller);
        JSONObject put = new JSONObject().put("action", "progress_put").put("content", "book").put("kind", "audio").put("label", "")
                .put("state", new JSONObject()).put("parents", new JSONArray());
        // Kind "audio" does not fit the reading slot, so the put is refused.
        denied(() -> ProgressAccess.execute(context(), caller, binding, put));
        // put.put changes put itself, so from here on its kind is "reading"; this call is refused
        // only because of the all-zero namespace.
        denied(() -> ProgressAccess.execute(context(), caller, new JSONObject(binding.toString()).put("namespace", "0".repeat(64)), put.put("kind", "reading")));
        // The slot is changed to files.read.v1 while the namespace is left as computed for the
        // reading slot.
        denied(() -> ProgressAccess.execute(context(), caller, new JSONObject(binding.toString()).put("slot", "files.read.v1"), put));
        // command takes the kind "reading" from the binding's slot.
        assertEquals("reading", ProgressAccess.command(binding, "progress_get").getString("kind"));
    }
}
