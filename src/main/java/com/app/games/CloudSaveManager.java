/*
 * Stores one cloud save slot for the engine's GameSaver interface through Google Play Games
 * snapshots, always under the name Snapshot-0. load and update each run one AsyncTask. The task
 * takes a hold on the ServicesConnector in onPreExecute and releases it in onPostExecute, so the
 * connector's sign-out does not reach the client mid-operation, and then reports to native code on
 * the UI thread. A save is one array: a 4-byte header length, the header bytes, then the data
 * bytes, and load splits it back. setConnector must be called, and connect must have run on that
 * connector, before any other method, because each one reads the client.
 */
package com.app.games;

import android.os.AsyncTask;

import com.engine.GameSaver;
import com.engine.JniWrapper;
import com.engine.Log;
import com.google.android.gms.common.api.c;
import com.google.android.gms.games.d_2;
import com.google.android.gms.games.g.a_2;
import com.google.android.gms.games.g.i;
import com.google.android.gms.games.g.o;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CloudSaveManager implements GameSaver {

    /**
     * Set by setConnector; every public method dereferences it, so it must not be null when they
     * run.
     */
    private ServicesConnector connector;

    public void setConnector(ServicesConnector connector) {
        this.connector = connector;
    }

    @Override
    public void load() {
        // load always reads slot 0, the same name update writes.
        loadSnapshot(snapshotName(0));
    }

    private void loadSnapshot(final String name) {
        // The client is read on the calling thread before the task starts and is then used from
        // the background thread.
        final c client = connector.getClient();
        new AsyncTask<Void, Void, SnapshotData>() {
            @Override
            protected void onPreExecute() {
                connector.acquireHold();
            }

            @Override
            protected SnapshotData doInBackground(Void... params) {
                // Starts the conflict recursion with tryIndex 0. A null snapshot from it yields a
                // null result, which reaches native code as two null arrays.
                a_2 snapshot = loadSnapshot(d_2.s.a(client, name, false).a(), 0);
                if (snapshot == null) {
                    return null;
                }
                byte[] snapshotData = null;
                try {
                    snapshotData = snapshot.b().d();
                }
                catch (IOException ex) {
                    Log.Error("Could not read Snapshot data.");
                    return null;
                }

                // An empty save counts as no save.
                if (snapshotData.length <= 0) {
                    return null;
                }

                SnapshotData result = new SnapshotData();
                ByteBuffer readBuffer = ByteBuffer.wrap(snapshotData);
                // The first 4 bytes are the header length in ByteBuffer's default big-endian
                // order, matching putInt in update. The header must leave at least one byte of
                // data: with 12 bytes holding length 3, 8 remain and 3 < 8 passes, so the header
                // takes 3 bytes and the data takes 5. A length of 8 or more is rejected.
                int headerSize = readBuffer.getInt();
                if (headerSize < 0 || headerSize >= readBuffer.remaining()) {
                    return null;
                }

                result.header = new byte[headerSize];
                readBuffer.get(result.header);

                if (readBuffer.remaining() <= 0) {
                    return null;
                }

                result.data = new byte[readBuffer.remaining()];
                readBuffer.get(result.data);
                return result;
            }

            // tryIndex is bumped first, so starting from 0 the nested calls see 1, 2 and 3. A
            // resolve request is sent at each conflict, but only the first two results are
            // followed; a conflict at the third logs an error and returns null. Status 4002, and
            // any status other than 0 and 4004, also returns null.
            private a_2 loadSnapshot(o.c loadResult, int tryIndex) {
                ++tryIndex;
                a_2 result = null;
                int statusCode = loadResult.b().e();
                Log.Info("GameSave result status: " + statusCode);

                if (statusCode == 0) {
                    result = loadResult.c();
                } else if (statusCode == 4002) {
                    return null;
                } else if (statusCode == 4004) {

                    a_2 serverSnapshot = loadResult.c();
                    a_2 conflictSnapshot = loadResult.e();

                    long serverTime = serverSnapshot.a().i();
                    long conflictTime = conflictSnapshot.a().i();

                    // Keeps the snapshot whose a().i() value is larger, with serverSnapshot
                    // winning a tie, and sends it together with loadResult.d().
                    a_2 resolved = serverTime >= conflictTime ? serverSnapshot : conflictSnapshot;

                    o.c resolveResult =
                        d_2.s.a(client, loadResult.d(), resolved).a();

                    if (tryIndex < 3) {
                        return loadSnapshot(resolveResult, tryIndex);
                    }
                    else {
                        Log.Error("Could not resolve snapshot conflicts");
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(SnapshotData snapshotData) {
                // Releasing first means the hold is dropped whatever the native call does.
                connector.releaseHold();
                if (snapshotData != null) {
                    JniWrapper.nativeCloudSaveLoadResult(snapshotData.data, snapshotData.header);
                }
                else {
                    JniWrapper.nativeCloudSaveLoadResult(null, null);
                }
            }
        }.execute();
    }

    @Override
    public void update(final byte[] data, final byte[] header) {
        // Writes the same slot that load reads.
        final String name = snapshotName(0);
        final c client = connector.getClient();
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected void onPreExecute() {
                connector.acquireHold();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                o.c openResult = d_2.s.a(client, name, true).a();
                if (!openResult.b().d()) {
                    // Failed to open, cannot write.
                    Log.Error("Could not open Snapshot for update.");
                    return false;
                }

                int headerLen = header.length;
                // This is the layout load reads back: a 3-byte header and 5 bytes of data give a
                // 12-byte array holding the int 3, then the header, then the data. header and data
                // must be non-null, and a save with empty data is rejected by load.
                byte[] bytes = ByteBuffer.allocate(4 + headerLen + data.length)
                        .putInt(headerLen)
                        .put(header)
                        .put(data)
                        .array();

                a_2 snapshot = openResult.c();
                // Nothing is committed unless the open status check passed, and a failed commit
                // status also returns false.
                snapshot.b().a(bytes);

                o.a_2 commitResult = d_2.s.a(client, snapshot, i.a).a();
                if (!commitResult.b().d()) {
                    Log.Error("Failed to commit Snapshot.");
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                connector.releaseHold();
                // Native code gets true only when both the open and the commit status checks
                // passed.
                JniWrapper.nativeCloudSaveUpdateResult(success);
            }
        }.execute();
    }

    @Override
    public boolean isConnected() {
        // Reads the connector's client on each call, so connect must have run.
        return connector.getClient().d();
    }

    /**
     * Only level 0 is used, which gives the name Snapshot-0.
     */
    private String snapshotName(int level) {
        return "Snapshot-" + level;
    }

    /**
     * Carries the load result from doInBackground to onPostExecute; when built by load, data is
     * never empty and header may be empty.
     */
    private static class SnapshotData {
        byte[] data;
        byte[] header;
    }
}
