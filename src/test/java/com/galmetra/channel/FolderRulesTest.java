/*
 * Checks ProvidedFolders directly, without any screen: adding a folder, the grants for each folder
 * and their epoch, the global stop, and the peer requests handle answers. It also checks the name
 * and path rules. provide() makes a temporary folder and shows that add refuses it until read
 * permission is persisted. The tests then enable and grant that folder as needed. Peer requests go
 * through handle as JSON text, and every refused read gets the same OPAQUE body.
 */
package com.galmetra.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the folders this phone provides, in ProvidedFolders itself. */
@RunWith(RobolectricTestRunner.class)
public class FolderRulesTest {
    /**
     * Two 52-character peer ids. PEER is granted in the tests, while OTHER never is.
     */
    static final String PEER = "p".repeat(52), OTHER = "q".repeat(52);
    /**
     * One error body for every refusal, so a peer cannot tell a bad path from a stale revision, a
     * missing grant or an unknown folder.
     */
    static final String OPAQUE = "{\"error\":\"目录不可读取、文件已更新或授权已失效，请刷新后重试\"}";
    private String id;

    /**
     * Lets the lambdas below throw checked exceptions.
     */
    interface Work { void run() throws Exception; }

    /**
     * Passes only when work throws IOException; any other exception escapes and fails the test.
     */
    static void refused(Work work) throws Exception {
        try {
            work.run();
            fail("accepted");
        } catch (IOException expected) {}
    }

    @Before
    public void provide() throws Exception {
        File folder = Files.createTempDirectory("provided").toFile();
        Files.write(new File(folder, "a.txt").toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // "trailing." ends in a dot, which safeName rejects, so listing marks it blocked.
        Files.write(new File(folder, "trailing.").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Uri tree = HostDocuments.serve(folder);
        // These add calls are refused: the tree before its permission is persisted, a single
        // document, and a tree from another provider.
        refused(() -> ProvidedFolders.add(tree));
        refused(() -> ProvidedFolders.add(HostDocuments.document("a.txt")));
        refused(() -> ProvidedFolders.add(Uri.parse("content://other.provider/tree/root%3A")));
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ProvidedFolders.add(tree);
        // The one added folder is the only key under "trees", so its id is the first key.
        id = ProvidedFolders.snapshot().getJSONObject("trees").keys().next();
    }

    static String handle(String peer, JSONObject request) {
        return ProvidedFolders.handle(peer, request.toString());
    }

    @Test
    public void grantsNeedAnEnabledFolderAndEachChangeMovesTheEpoch() throws Exception {
        // A grant is refused while the folder is disabled, and a malformed peer id is refused even
        // once it is enabled.
        refused(() -> ProvidedFolders.grant(id, PEER, true));
        ProvidedFolders.enabled(id, true);
        refused(() -> ProvidedFolders.grant(id, "not a node", true));
        String before = ProvidedFolders.snapshot().getJSONObject("trees").getJSONObject(id).getString("epoch");
        ProvidedFolders.grant(id, PEER, true);
        String after = ProvidedFolders.snapshot().getJSONObject("trees").getJSONObject(id).getString("epoch");
        // Each grant change gives the folder a new epoch.
        assertNotEquals(before, after);
        // An ungranted peer sees an empty catalog, not an error.
        assertEquals("[]", handle(OTHER, new JSONObject().put("action", "catalog")));
        assertEquals(id, new JSONArray(handle(PEER, new JSONObject().put("action", "catalog"))).getJSONObject(0).getString("id"));
        ProvidedFolders.enabled(id, false);
        // Disabling a folder drops all of its grants, so re-enabling alone does not give access
        // back.
        assertEquals("{}", ProvidedFolders.snapshot().getJSONObject("trees").getJSONObject(id).getJSONObject("peers").toString());
        assertEquals("[]", handle(PEER, new JSONObject().put("action", "catalog")));
    }

    @Test
    public void stoppingAllClosesTheGateUntilAFolderIsEnabledAgain() throws Exception {
        ProvidedFolders.enabled(id, true);
        ProvidedFolders.grant(id, PEER, true);
        // disableAll sets "paused", stops durably and refuses new grants. Enabling one folder
        // clears "paused", but the earlier grants stay removed.
        ProvidedFolders.disableAll();
        assertTrue(ProvidedFolders.snapshot().getBoolean("paused"));
        assertTrue(ProvidedFolders.stoppedDurably());
        assertEquals("[]", handle(PEER, new JSONObject().put("action", "catalog")));
        refused(() -> ProvidedFolders.grant(id, PEER, true));
        ProvidedFolders.enabled(id, true);
        assertFalse(ProvidedFolders.snapshot().getBoolean("paused"));
        assertEquals("{}", ProvidedFolders.snapshot().getJSONObject("trees").getJSONObject(id).getJSONObject("peers").toString());
    }

    @Test
    public void readsAreListStatAndChunkOnlyWithTheCurrentRevision() throws Exception {
        ProvidedFolders.enabled(id, true);
        ProvidedFolders.grant(id, PEER, true);
        JSONArray items = new JSONObject(handle(PEER, new JSONObject().put("action", "list").put("id", id).put("path", ""))).getJSONArray("items");
        JSONObject file = null, blocked = null;
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("name").equals("a.txt")) file = items.getJSONObject(i);
            else blocked = items.getJSONObject(i);
        }
        // The blocked item has an empty revision, so it can never be read by revision.
        assertTrue(blocked.getBoolean("blocked"));
        assertEquals("", blocked.getString("revision"));
        assertFalse(file.getBoolean("can_modify"));
        JSONObject stat = new JSONObject(handle(PEER, new JSONObject().put("action", "stat").put("id", id).put("path", "a.txt").put("expected", file.getString("revision"))));
        // stat with the current revision returns a manifest whose hash is SHA-256 of the content
        // "abc".
        assertEquals(NativeStandIn.sha256("abc"), stat.getJSONObject("manifest").getString("hash"));
        JSONObject chunk = new JSONObject(handle(PEER, new JSONObject().put("action", "chunk").put("id", id).put("path", "a.txt")
                .put("expected", file.getString("revision")).put("offset", 0)));
        // The chunk data is Base64, decoded here with flags 0, and offset 0 of a 3-byte file
        // returns all three bytes.
        assertEquals("abc", new String(android.util.Base64.decode(chunk.getString("data"), 0), StandardCharsets.UTF_8));
        String revision = file.getString("revision");
        // Refused cases: mkdir, a wrong expected revision, a chunk at offset 1, a ".." path and an
        // unknown folder id.
        for (JSONObject refused : new JSONObject[] {
            new JSONObject().put("action", "mkdir").put("id", id).put("path", "new"),
            new JSONObject().put("action", "stat").put("id", id).put("path", "a.txt").put("expected", "0".repeat(64)),
            new JSONObject().put("action", "chunk").put("id", id).put("path", "a.txt").put("expected", revision).put("offset", 1),
            new JSONObject().put("action", "list").put("id", id).put("path", ".."),
            new JSONObject().put("action", "list").put("id", "f".repeat(32)).put("path", ""),
        }) {
            assertEquals(refused.toString(), OPAQUE, handle(PEER, refused));
        }
        // An ungranted peer's list is refused with the same body.
        assertEquals(OPAQUE, handle(OTHER, new JSONObject().put("action", "list").put("id", id).put("path", "")));
        // A request text of over 70,000 characters is refused the same way.
        assertEquals(OPAQUE, ProvidedFolders.handle(PEER, "{\"action\":\"list\",\"pad\":\"" + "x".repeat(70_000) + "\"}"));
    }

    @Test
    public void namesAndPathsRefuseWhatOtherSystemsCannotHold() throws Exception {
        for (String good : new String[] {"a.txt", "照片", "a b"}) assertTrue(good, ProvidedFolders.safeName(good));
        // Rejected names: empty, ".", "..", names with ':', '/', '?' or a tab, names ending in a
        // dot or space, and a 256-character name.
        for (String bad : new String[] {"", ".", "..", "a:b", "a/b", "a?", "end.", "end ", "tab\t", "a".repeat(256)}) {
            assertFalse(bad, ProvidedFolders.safeName(bad));
        }
        // components splits on '/'; the empty path gives zero components.
        assertEquals(2, ProvidedFolders.components("a/b").length);
        assertEquals(0, ProvidedFolders.components("").length);
        // An empty component is refused, and so are 66 components ("a/" 65 times plus "a").
        refused(() -> ProvidedFolders.components("a//b"));
        refused(() -> ProvidedFolders.components("a/".repeat(65) + "a"));
    }
}
